package com.brilara.sleeptuning;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Result of the home screen's query for the newest published article (kind 1): its title is shown
 * in the article row, and a tap opens ArticleActivity with its article_id. No article hides the row.
 */
public final class ArticleQueryListener implements OnSuccessListener<QuerySnapshot> {
    public final HomeActivity activity;
    public final int kind;

    public ArticleQueryListener(HomeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(QuerySnapshot snapshot) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        TextView title = activity.findViewById(R.id.tv_latest_article);
        if (title == null) return;
        if (snapshot == null || snapshot.isEmpty()) {
            title.setVisibility(View.GONE);
            return;
        }
        DocumentSnapshot doc = snapshot.getDocuments().get(0);
        String text = doc.getString("title");
        final String articleId = doc.getId();
        title.setText(text != null ? text : "");
        title.setVisibility(View.VISIBLE);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ArticleActivity.class);
                intent.putExtra("article_id", articleId);
                activity.startActivity(intent);
            }
        });
    }
}
