/*
 * Runs the follow-up step after an end-screen animation, chosen by id. Each branch first checks
 * that the activity is neither finishing nor destroyed, because the animation can end after the
 * screen has gone. Id 0 returns to MainActivity with the upgrade overlay flag. Id 1 fades in the
 * teaser and sets bubbleStep to 3, which enables the click listener's id 5. Id 2 and any other id
 * return to MainActivity plainly.
 */
package com.brilara.sleeptuning;

import android.content.Intent;

/**
 * 结束页动画结束后的后续动作，按 id 区分
 */
public final
class EndStateRunnable implements Runnable { public final int id;
    public final EndStateActivity activity;
    public EndStateRunnable(EndStateActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }
    
    @Override
    public void run() {
        switch (id) { case 0:
        // 回到主界面并显示升级弹窗
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Intent iMain = new Intent(activity, MainActivity.class);
            iMain.putExtra("showUpgradeOverlay", true);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the back stack,
            // delivering the intent to it instead of creating a second copy.
            iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(iMain);
            // The transition animation is turned off because the page has already faded out.
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
        break;
    
    case 1:
        // 淡入预告视图
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.bubbleStep = 3;
        activity.teaserView.setVisibility(android.view.View.VISIBLE);
        // Alpha is reset to zero so the fade always starts from invisible, whatever alpha the view
        // had before.
        activity.teaserView.setAlpha(0f);
        activity.teaserView.animate().alpha(1f).setDuration(700).start(); break;
    
    case 2:
        // 回到主界面
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Intent i = new Intent(activity, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
        break;
    
    default:
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Intent i = new Intent(activity, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
        
        break; }
    }
}
