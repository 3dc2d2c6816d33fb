/*
 * Deferred action for StatusFeedActivity. Kind 0 moves on to GuideFlowActivity with a fade; any
 * other kind shows a short load-failed toast.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.widget.Toast;

import okhttp3.OkHttpClient;

public final class StatusFeedTask implements Runnable {
    public final int kind;
    public final StatusFeedActivity activity;

    public StatusFeedTask(StatusFeedActivity statusFeedActivity, int n) {
        this.kind = n;
        this.activity = statusFeedActivity;
    }

    @Override
    public final void run() {
        StatusFeedActivity statusFeedActivity = this.activity;
        switch (this.kind) {
            default: {
                OkHttpClient client = StatusFeedActivity.httpClient;
                Toast.makeText(statusFeedActivity, R.string.feed_load_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            case 0: {
                OkHttpClient client = StatusFeedActivity.httpClient;
                // The task may run after the user has left. If the activity is finishing or
                // destroyed, nothing is started and it does not finish again.
                if (statusFeedActivity.isFinishing() || statusFeedActivity.isDestroyed()) break;
                statusFeedActivity.startActivity(new Intent(statusFeedActivity, GuideFlowActivity.class));
                // The fade pair applies to this switch because it is set right after
                // startActivity.
                statusFeedActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                statusFeedActivity.finish();
            }
        }
    }
}
