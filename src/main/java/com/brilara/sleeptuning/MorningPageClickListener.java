/*
 * One click handler shared by several MorningPageActivity buttons, with the integer mode choosing
 * the action. Every mode first checks and then sets the activity's animating flag, which is not
 * cleared here, so only the first tap on any of these buttons is acted on. Mode 0 opens
 * RecordActivity at once. Mode 1 and the default mode slide and fade the root layout, then pass
 * navigation to MorningPageNavRunnable modes 1 and 2. Mode 2 marks the session started and posts
 * MorningPageNavRunnable mode 0 after 800 ms.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class MorningPageClickListener implements View.OnClickListener {

    public final int field;
    public final MorningPageActivity activityRef;

    public MorningPageClickListener(MorningPageActivity activity, int i) {
        field = i;
        activityRef = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (field) {
            case 0:
                MorningPageActivity activity = activityRef;
                if (!activity.animating) {
                    activity.animating = true;
                    activity.startActivity(new Intent(activity, RecordActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out_fast);
                    activity.finish();
                }
                return;
            case 1:
                MorningPageActivity activity1 = activityRef;
                if (!activity1.animating) {
                    activity1.animating = true;
                    // Moves the root up by toDp(120) while fading it out over 600 ms; navigation
                    // runs in the end action, so it waits for the animation to finish.
                    activity1.rootLayout.animate()
                            .translationY(-activity1.dp(120))
                            .alpha(0f)
                            .setDuration(600L)
                            .withEndAction(new MorningPageNavRunnable(activity1, 1))
                            .start();
                }
                return;
            case 2:
                MorningPageActivity activity2 = activityRef;
                if (!activity2.animating) {
                    activity2.animating = true;
                    activity2.started = true;
                    // startTime records the moment of the tap, before the 800 ms delay.
                    activity2.startTime = System.currentTimeMillis();
                    // Posting to the main looper keeps navigation on the UI thread, and the
                    // runnable checks again that the activity is still alive.
                    new Handler(Looper.getMainLooper()).postDelayed(new MorningPageNavRunnable(activity2, 0), 800L);
                }
                return;
            default:
                MorningPageActivity activity3 = activityRef;
                if (!activity3.animating) {
                    activity3.animating = true;
                    activity3.rootLayout.animate()
                            .translationY(-activity3.dp(120))
                            .alpha(0f)
                            .setDuration(600L)
                            .withEndAction(new MorningPageNavRunnable(activity3, 2))
                            .start();
                }
        }
    }
}
