/*
 * Shows one article in a WebView. onCreate wires the back button and configures the WebView with
 * JavaScript and DOM storage off and a fixed 100% text zoom. It attaches a ProgressChromeClient,
 * and if the intent carries an article_id it fetches that document from the Firestore "articles"
 * collection. The result is passed to FirestoreSuccessListener.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

public class ArticleActivity extends BaseActivity {
    /** Read by click handlers to make sure this class is initialised; carries no state. */
    public static final int DEFAULT_FLAG = 0;

    public static final int INITIAL_STATE = 0;

    public WebView webView;
    public ProgressBar progressBar;

    @Override
    public final void onBackPressed() {
        // The back key first steps back through the WebView history. It leaves the screen only
        // when there is no history or no WebView.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        
        TextView btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new ActionClickListener(this, 5));
        }
        
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        if (webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setDomStorageEnabled(false);
            settings.setTextZoom(100);
            // With overview mode and a wide viewport, the page is laid out at its own width and
            // zoomed out to fit the screen.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            // Colour 0 makes the WebView transparent, so the layout background shows behind the
            // page.
            webView.setBackgroundColor(0);
            webView.setWebChromeClient(new ProgressChromeClient(this, 0));
        }

        String articleId = getIntent().getStringExtra("article_id");
        // Without an article_id no request is made and the WebView stays empty.
        if (articleId != null) {
            FirebaseFirestore.getInstance().collection("articles").document(articleId).get()
                    .addOnSuccessListener(new FirestoreSuccessListener(this, 0));
        }
    }
}
