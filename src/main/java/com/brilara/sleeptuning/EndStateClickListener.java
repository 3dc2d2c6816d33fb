/*
 * Handles clicks on the end screen's buttons, choosing the action by the id passed in at
 * construction and working directly on EndStateActivity's fields. Ids 0 and 1 mark the upgrade
 * hint as seen, fade out the root and pass control to EndStateRunnable when the animation ends.
 * Ids 2 and 3 open the guide or relax screen. Ids 4 and 5 advance the bubbleStep demo, and any
 * other id does nothing.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.Intent;

import app.handlers.SwitchRunnable;

/**
 * 结束页各按钮的点击监听器，按 id 区分动作
 */
public final
class EndStateClickListener implements android.view.View.OnClickListener { public final int id;
    public final EndStateActivity activity;
    public EndStateClickListener(EndStateActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }
    
    @Override
    public void onClick(android.view.View v) {
        switch (id) { case 0:
        activity.getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE).edit()
                .putBoolean("hasSeenUpgradeHint", true).apply();
        activity.upgradeHintVisible = false;
        // Slides the root up 200dp while fading it over 600ms; EndStateRunnable id 0 then opens
        // the main screen with the upgrade overlay.
        activity.rootView.animate()
                .translationY(-activity.dp(200))
                .alpha(0).setDuration(600)
                .withEndAction(new EndStateRunnable(activity, 0)).start(); break;
    
    case 1:
        activity.getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE).edit()
                .putBoolean("hasSeenUpgradeHint", true).apply();
        activity.upgradeHintVisible = false;
        activity.rootView.animate()
                .alpha(0).setDuration(400)
                .withEndAction(new EndStateRunnable(activity, 2)).start(); break;
    
    case 2:
        activity.startActivity(new Intent(activity, GuideFlowActivity.class));
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing after the start removes the end screen, so back does not return to it.
        activity.finish(); break;
    
    case 3:
        AnalyticsLogger.trackExperienceCount(activity, "choose_continue");
        android.content.Intent relaxIntent =
                new android.content.Intent(activity, RelaxSleepActivity.class);
        activity.startActivity(relaxIntent);
        // This screen is not finished here, so back from the relax screen returns to it.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out); break;
    
    case 4:
        // The step-0 guard makes the demo start once; taps after bubbleStep becomes 1 are ignored.
        if (activity.bubbleStep == 0) {
            activity.demoStarted = true;
            activity.bubbleStep = 1;
            
            // 呼吸式缩放动画
            if (activity.pulseView != null) {
                // Scales between 0.88 and 1.12 around the view's centre, 700ms each way and
                // reversing forever, so one full breath takes 1400ms.
                android.view.animation.Animation breath = new android.view.animation.ScaleAnimation(0.88f, 1.12f, 0.88f, 1.12f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
                breath.setDuration(700); breath.setRepeatMode(android.view.animation.Animation.REVERSE);
                breath.setRepeatCount(android.view.animation.Animation.INFINITE);
                activity.pulseView.startAnimation(breath);
            }
            
            // 1.5 秒后进入下一步
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.postDelayed(new SwitchRunnable(13, activity, handler), 1500L);
        }
        break;
    
    case 5:
        // Acts only once the teaser has set bubbleStep to 3 (EndStateRunnable id 1). Setting 4 at
        // once blocks a second tap while the 600ms exit animation runs.
        if (activity.bubbleStep >= 3 && activity.bubbleStep != 4) { activity.bubbleStep = 4;
        activity.rootView.animate()
                .translationY(-activity.dp(200))
                .alpha(0).setDuration(600)
                .withEndAction(new EndStateRunnable(activity, 3)).start(); } break;
    
    default:
        break; }
    }
}
