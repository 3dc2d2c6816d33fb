/*
 * Adds a round gradient chat button to every resumed activity except the guide, tuning, login,
 * onboarding and morning-page screens. It also uses the shared application object to notice when
 * the app comes back from the background. onActivityStopped and onActivityStarted share
 * app.startedActivityCount and app.lastBackgroundTime: when the count drops to zero the background
 * time is stamped, and the next start from a zero count measures the gap. Each such return uploads
 * pending files. If the gap is at least 15 seconds, suppression is off, the activity is not
 * excluded and SleepPolicy agrees, the task is replaced by the morning page.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import policy.SleepPolicy;

/**
 * 全局 Aika 聊天悬浮按钮（引导、调参、登录、新手引导与晨间页不显示）；
 * 应用从后台回到前台且间隔足够长时打开晨间页。
 */
public final
class ChatFabLifecycleCallbacks implements Application.ActivityLifecycleCallbacks { public final BrilaRaApplication app;
    
    public ChatFabLifecycleCallbacks(BrilaRaApplication app) {
        this.app = app;
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != null) {
            if (!(activity instanceof GuideFlowActivity) && !(activity instanceof SleepTuningActivity) && !(activity instanceof LoginActivity) && !(activity instanceof com.brilara.sleeptuning.OnboardingActivity) && !(activity instanceof com.brilara.sleeptuning.MorningPageActivity)) {
             if (!activity.isFinishing()) {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                // The tag lookup keeps one button per content root. onActivityResumed runs on
                // every resume, so without this check each return to the same activity would stack
                // another button.
                if (rootView != null && rootView.findViewWithTag("aika_chat_fab_root") == null) {
                   ImageView fab = new ImageView(activity);
                   fab.setTag("aika_chat_fab_root");
                   
                   int size = UiHelpers.dpToPx(activity, 48);
                   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                   params.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
                   params.bottomMargin = UiHelpers.dpToPx(activity, 80);
                   params.rightMargin = UiHelpers.dpToPx(activity, 16);
                   fab.setLayoutParams(params);
                   
                   GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                           new int[]{Color.parseColor("#00FBFF"), Color.parseColor("#6366f1")});
                   shape.setShape(GradientDrawable.OVAL);
                   fab.setBackground(shape);
                   
                   fab.setImageResource(R.drawable.ic_chat);
                   fab.setColorFilter(Color.parseColor("#020810"));
                   // 12dp of padding on each side of the 48dp button leaves a 24dp area for the
                   // chat icon.
                   fab.setPadding(UiHelpers.dpToPx(activity, 12), UiHelpers.dpToPx(activity, 12), UiHelpers.dpToPx(activity, 12), UiHelpers.dpToPx(activity, 12));
                   fab.setElevation(UiHelpers.dpToPx(activity, 4));
                   
                   fab.setOnClickListener(new ActionClickListener(activity, 1));
                   
                   // android.R.id.content is normally a FrameLayout, which is why
                   // FrameLayout.LayoutParams with bottom-end gravity place the button in the
                   // lower corner.
                   rootView.addView(fab);
                }
            }
            }
        }
    }
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {
        app.startedActivityCount--;
        // The count is clamped back to zero when it goes negative, for example after a stop with
        // no matching start. The time is stamped whenever no started activity remains.
        if (app.startedActivityCount <= 0) {
            app.lastBackgroundTime = SystemClock.elapsedRealtime();
            app.startedActivityCount = 0;
        }
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}
    @Override
    public void onActivityStarted(Activity activity) {
        // Only a start from a zero count with a positive background time counts as a return to the
        // foreground. The background time is recorded only by onActivityStopped.
        if (app.startedActivityCount == 0 && app.lastBackgroundTime > 0) {
            // elapsedRealtime keeps counting during device sleep and is not affected by clock
            // changes. For example, a stop at 100000 ms and a start at 118000 ms gives 18000,
            // which opens the morning page; 9000 would only trigger the upload.
            long elapsed = SystemClock.elapsedRealtime() - app.lastBackgroundTime;
            JobLauncher.uploadPendingFiles(activity.getApplicationContext());
            if (elapsed >= 15000L) {
                if (! com.brilara.sleeptuning.BrilaRaApplication.suppressMorningPage && !(activity instanceof GuideFlowActivity) && !(activity instanceof SleepTuningActivity) && !(activity instanceof LoginActivity) && !(activity instanceof com.brilara.sleeptuning.OnboardingActivity) && !(activity instanceof com.brilara.sleeptuning.MorningPageActivity)) {
                    if (SleepPolicy.shouldShowMorningPage(SleepPolicy.getPreferences(activity))) {
                        android.content.Intent intent = new android.content.Intent(activity, com.brilara.sleeptuning.MorningPageActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the current task, so the morning page
                        // becomes its only activity and the activity being started is dropped.
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                }
            }
        }
        // The increment comes after the check so the check sees the count as it was before this
        // activity started.
        app.startedActivityCount++;
    }
}
