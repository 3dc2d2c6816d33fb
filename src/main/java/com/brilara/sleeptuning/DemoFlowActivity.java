/*
 * Shows a full-screen WaveView with a skip button in the top-end corner and drives its animation
 * from Choreographer frame callbacks. onResume marks the screen as running, resets lastFrameTime
 * and posts the FrameAnimator, while onPause only clears running. Taps on the wave, on the
 * background and on the skip button go to DemoFlowClickListener instances with modes 0, 1 and 2.
 */
package com.brilara.sleeptuning;

import android.util.TypedValue;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DemoFlowActivity extends BaseActivity {

    public WaveView waveView;
    public long lastFrameTime = 0;
    public boolean running = false;
    public boolean ready = false;

    public final FrameAnimator frameCallback = new FrameAnimator(this, 2);

    // The fraction t is clamped to [0, 1]
    public static float lerp(float a, float b, float t) {
        // For example, lerp(a, b, 1.7f) hands blend a t of 1, and a t of -0.2f is passed on as 0.
        return MathHelper.blend(b, a, Math.max(0f, Math.min(1f, t)), a);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.makeBarsTransparent(this);

        FrameLayout root = new FrameLayout(this);

        // Wave view fills screen
        waveView = new WaveView(this);
        root.addView(waveView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Skip button
        TextView skipBtn = new TextView(this);
        skipBtn.setText(R.string.disclaimer_onboarding_demo_skip);
        skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        skipBtn.setTextColor(Color.argb(200, 180, 210, 230));
        // Padding is 20dp across and 14dp down, converted to pixels by truncation; at density
        // 2.625 that gives 52 and 36 px.
        int hP = (int) (20 * getResources().getDisplayMetrics().density);
        int vP = (int) (14 * getResources().getDisplayMetrics().density);
        skipBtn.setPadding(hP, vP, hP, vP);
        skipBtn.setOnClickListener(new DemoFlowClickListener(this, 2));

        FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        skipLp.gravity = Gravity.TOP | Gravity.END;
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, and the
        // button then sits 24dp from the top instead.
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        skipLp.topMargin = statusBarId > 0
                ? getResources().getDimensionPixelSize(statusBarId)
                : (int) (24 * getResources().getDisplayMetrics().density);
        skipBtn.setLayoutParams(skipLp);

        root.addView(skipBtn);

        setContentView(root);

        // Taps on the wave or the background
        waveView.setOnClickListener(new DemoFlowClickListener(this, 0));
        root.setOnClickListener(new DemoFlowClickListener(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        running = true;
        lastFrameTime = 0;
        // A Choreographer callback fires once per post, so this single post starts the loop;
        // lastFrameTime is zeroed on every resume just before it.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public final void onPause() {
        super.onPause();
        running = false;
    }
}
