/*
 * Routes a tap through AnalyticsLogger.openActivity using the activity given at construction.
 * Because the choice is index 0 versus everything else, negative and unexpected indexes open the
 * profile screen.
 */
package com.brilara.sleeptuning;

import android.view.View;

/**
 * Click listener that opens StatusFeedActivity for index 0 and ProfileActivity otherwise.
 */
public final class NavClickListener implements View.OnClickListener {

    public final BaseActivity activity;
    public final int index;

    public NavClickListener(BaseActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0: AnalyticsLogger.openActivity(activity, StatusFeedActivity.class); break;
            default: AnalyticsLogger.openActivity(activity, ProfileActivity.class); break;
        }
    }
}
