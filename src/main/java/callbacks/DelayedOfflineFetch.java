package callbacks;

import android.app.Activity;

import com.brilara.sleeptuning.SubscriptionActivity;

/**
 * Hands the tier read from users/{uid}.tier to the subscription screen on its UI thread (kind 3).
 */
public final class DelayedOfflineFetch implements Runnable {

    public final Activity activity;
    public final int level;
    public final int kind;

    public DelayedOfflineFetch(Activity activity, int level, int kind) {
        this.activity = activity;
        this.level = level;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SubscriptionActivity screen = (SubscriptionActivity) this.activity;
        screen.billingManager.manager.refreshState();
        screen.refreshViews();
    }
}
