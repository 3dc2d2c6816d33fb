/*
 * Navigation for MorningPageActivity that runs at the end of a transition. Mode 0 opens
 * GuideFlowActivity, mode 1 returns to MainActivity and asks it to show the upgrade overlay, and
 * any other mode returns to MainActivity with a slide-down transition. Each mode first checks that
 * the activity is neither finishing nor destroyed, because the runnable runs after a delay or an
 * animation and the user may have left by then; in that case nothing happens. Every path that
 * navigates finishes this activity after starting the next one.
 */
package com.brilara.sleeptuning;

import android.content.Intent;

public final class MorningPageNavRunnable implements Runnable {

    public final int field;
    public final MorningPageActivity activityRef;

    public MorningPageNavRunnable(MorningPageActivity activity, int i) {
        field = i;
        activityRef = activity;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0:
                MorningPageActivity activity = activityRef;
                int i = MorningPageActivity.defaultFlags;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.startActivity(new Intent(activity, GuideFlowActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out_fast);
                    activity.finish();
                    return;
                }
                return;
            case 1:
                MorningPageActivity activity1 = activityRef;
                int i1 = MorningPageActivity.defaultFlags;
                if (!activity1.isFinishing() && !activity1.isDestroyed()) {
                    Intent intent = new Intent(activity1, MainActivity.class);
                    intent.putExtra("showUpgradeOverlay", true);
                    // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity in the task is
                    // reused and gets this intent, with its showUpgradeOverlay extra, through
                    // onNewIntent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity1.startActivity(intent);
                    // Zero animation ids turn the transition off, so the screen changes without a
                    // slide.
                    activity1.overridePendingTransition(0, 0);
                    activity1.finish();
                    return;
                }
                return;
            default:
                MorningPageActivity activity2 = activityRef;
                int i2 = MorningPageActivity.defaultFlags;
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    activity2.startActivity(new Intent(activity2, MainActivity.class));
                    activity2.overridePendingTransition(R.anim.slide_in_down, R.anim.fade_out_fast);
                    activity2.finish();
                }
        }
    }
}
