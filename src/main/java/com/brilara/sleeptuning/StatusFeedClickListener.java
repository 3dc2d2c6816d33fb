/*
 * Handles clicks on StatusFeedActivity buttons. Kind 0 only closes the feed; any other kind opens
 * RecordActivity and then closes the feed, so back does not return to it.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.view.View;

import okhttp3.OkHttpClient;

public final class StatusFeedClickListener implements View.OnClickListener {
    public final int kind;
    public final StatusFeedActivity activity;

    public StatusFeedClickListener(StatusFeedActivity statusFeedActivity, int n) {
        this.kind = n;
        this.activity = statusFeedActivity;
    }

    @Override
    public final void onClick(View view) {
        StatusFeedActivity activity = this.activity;
        switch (this.kind) {
            default: {
                OkHttpClient client = StatusFeedActivity.httpClient;
                // RecordActivity is launched before finish, so it takes the feed's place on the
                // back stack.
                activity.startActivity(new Intent(activity, RecordActivity.class));
                activity.finish();
                break;
            }
            case 0: {
                OkHttpClient client = StatusFeedActivity.httpClient;
                activity.finish();
            }
        }
    }
}
