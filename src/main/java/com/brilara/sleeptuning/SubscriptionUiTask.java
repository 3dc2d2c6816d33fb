/*
 * Restores the subscription screen after a billing step and makes the card clickable again. Action
 * 0 shows the subscribe text. Any other action shows the active text and a thank-you toast, then
 * reloads membership. The adapter's target must be a SubscriptionActivity, or the cast throws.
 */
package com.brilara.sleeptuning;

import android.widget.Toast;

public final class SubscriptionUiTask
implements Runnable {
    public final int action;
    public final MultiCallbackAdapter target;

    public SubscriptionUiTask(MultiCallbackAdapter multiCallbackAdapter, int action) {
        this.action = action;
        this.target = multiCallbackAdapter;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                SubscriptionActivity activity = (SubscriptionActivity) this.target.target;
                activity.manageCard.setClickable(true);
                activity.footerText.setText(R.string.subscription_active);
                Toast.makeText(activity, R.string.subscription_thanks, Toast.LENGTH_SHORT).show();
                activity.loadMembership();
                return;
            }
            case 0: 
        }
        SubscriptionActivity activity = (SubscriptionActivity) this.target.target;
        activity.manageCard.setClickable(true);
        activity.footerText.setText(R.string.subscription_subscribe);
    }
}
