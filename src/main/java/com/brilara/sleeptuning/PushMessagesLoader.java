/*
 * Handles a successful Firestore query by rebuilding the activity's message list from the
 * documents that were sent and that target this user. Targeting compares each document's target
 * field with the user's tier number or uid. Each message kept is marked read in shared preferences
 * as it loads. Finally the activity's adapter is refreshed and its empty view toggled, so the
 * activity's messages list and adapter are shared state written here.
 */
package com.brilara.sleeptuning;

import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;

/** Firestore: tier 매칭 발송완료 메시지 로드 */
public final class PushMessagesLoader implements OnSuccessListener {
    public final MessagesActivity activity;
    public final String uid;
    public final int tier;
    public final SharedPreferences prefs;

    public PushMessagesLoader(MessagesActivity activity, String uid, int tier,
                       String prefKey, SharedPreferences prefs) {
        this.activity = activity;
        this.uid = uid;
        this.tier = tier;
        this.prefs = prefs;
    }

    @Override
    public final void onSuccess(Object result) {
        QuerySnapshot snap = (QuerySnapshot) result;
        // The list is cleared first, so each result replaces whatever an earlier load put there.
        activity.messages.clear();
        for (QueryDocumentSnapshot doc : snap) {
            // Documents whose status is not sent, or that have no target, are skipped.
            if (!"sent".equals(doc.getString("status"))) continue;
            String target = doc.getString("target");
            if (target == null) continue;
            // 대상 조건에 맞지 않는 메시지는 제외
            boolean matches;
            // Tiers 0 and 1 match free, 1 also matches tier_registered, 2 matches tier_member and
            // 3 matches tier_vip. custom needs the uid in custom_uids, and unknown targets are
            // dropped.
            switch (target) {
                case "custom": {
                    List<?> customUids = (List<?>) doc.get("custom_uids");
                    matches = customUids != null && customUids.contains(uid);
                    break;
                }
                case "tier_registered":
                    matches = tier == 1;
                    break;
                case "tier_member":
                    matches = tier == 2;
                    break;
                case "all":
                    matches = true;
                    break;
                case "free":
                    matches = tier == 0 || tier == 1;
                    break;
                case "tier_vip":
                    matches = tier == 3;
                    break;
                default:
                    matches = false;
                    break;
            }
            if (!matches) continue;
            String title = doc.getString("title");

            String body = doc.getString("body");

            java.util.Date createdAt = doc.getDate("created_at");
            String mid = doc.getId();
            // 푸시 읽음 상태
            String prefReadKey = "push_read_" + mid;
            // read is taken before marking, so a message appears unread on its first load and read
            // on every later load.
            boolean read = prefs.getBoolean(prefReadKey, false);
            MessagesActivity.PushMessage msg =
                    new MessagesActivity.PushMessage(title == null ? "" : title,
                            body == null ? "" : body, createdAt, read);
            activity.messages.add(msg);
            // 로드 자체가 곧 읽음
            if (!read) {
                // Only unread messages are written, so already-read ones cause no preference
                // write.
                prefs.edit().putBoolean(prefReadKey, true).apply();
            }
        }
        activity.adapter.notifyDataSetChanged();
        // The empty view is shown only when there are no messages.
        View emptyView = activity.findViewById(R.id.tv_empty);
        if (emptyView != null) {
            emptyView.setVisibility(activity.messages.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
