/*
 * A Runnable posted on MainActivity whose mode selects one of three jobs. Mode 0 checks how long
 * the BLE connect attempt has run and either resets the UI or scans again. Mode 1 hides the dim
 * overlay and, if present, the hint text. Any other mode builds a full-screen prompt overlay once,
 * attaches it to root_layout, dims the activity's buttons and fades the overlay in over 500 ms.
 */
package com.brilara.sleeptuning;

import android.view.Gravity;
import android.util.TypedValue;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BleConnectCallback implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public BleConnectCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // 0: keep scanning until the 40 s connect window runs out; 1: hide the dim overlay; else: show the overlay prompt.
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                BleReconnectManager bleReconnectManager = activity.bleConnector;
                // The window applies only once connectStartTime is above 0. Example: 41000 ms
                // after the start exceeds 40000, so the UI is reset and no scan starts; at exactly
                // 40000 it still scans.
                if (bleReconnectManager.connectStartTime > 0 && System.currentTimeMillis() - bleReconnectManager.connectStartTime > 40000) {
                    activity.resetUi();
                    return;
                } else {
                    activity.bleConnector.startScan(activity);
                    return;
                }
            case 1:
                activity.dimOverlay.setVisibility(View.INVISIBLE);
                // hintText may be null, so it is checked before being hidden; dimOverlay is hidden
                // without a check.
                View view = activity.hintText;
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            default:
                // A non-null overlayView means the overlay is already attached, so repeated runs
                // build nothing.
                if (activity.overlayView == null) {
                    ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.root_layout);
                    // If root_layout is missing, nothing is built and the buttons keep their
                    // alpha.
                    if (viewGroup != null) {
                        // Dims the activity's buttons to 35% alpha while the overlay is up.
                        activity.setButtonsAlpha(0.35f);
                        FrameLayout frameLayout = new FrameLayout(activity);
                        frameLayout.setBackgroundColor(-1291516140);
                        // A clickable view consumes touches, so taps on the overlay don't reach
                        // the views beneath it.
                        frameLayout.setClickable(true);
                        // Starts fully transparent; the fade to 1 runs after the overlay is
                        // attached.
                        frameLayout.setAlpha(0.0f);
                        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        LinearLayout linearLayout = new LinearLayout(activity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = 81;
                        // Places the text column 140 dp above the overlay's bottom edge.
                        layoutParams.bottomMargin = activity.dpToPx(140);
                        linearLayout.setLayoutParams(layoutParams);
                        TextView textView = new TextView(activity);
                        textView.setText(R.string.local_text_input_failure);
                        textView.setTextColor(Color.argb(230, 220, 235, 245));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(activity.dpToPx(32), 0, activity.dpToPx(32), activity.dpToPx(10));
                        linearLayout.addView(textView);
                        TextView textView2 = new TextView(activity);
                        textView2.setText(R.string.module_disabled);
                        textView2.setTextColor(Color.argb(200, 180, 205, 225));
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(activity.dpToPx(32), 0, activity.dpToPx(32), activity.dpToPx(24));
                        linearLayout.addView(textView2);
                        TextView textView3 = new TextView(activity);
                        textView3.setText(R.string.feedback_nickname);
                        textView3.setTextColor(Color.argb(140, 150, 175, 195));
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                        textView3.setGravity(Gravity.CENTER);
                        // Adds 3 dp of extra spacing between lines on the smallest text.
                        textView3.setLineSpacing(activity.dpToPx(3), 1.0f);
                        textView3.setPadding(activity.dpToPx(32), 0, activity.dpToPx(32), activity.dpToPx(28));
                        linearLayout.addView(textView3);
                        TextView textView4 = new TextView(activity);
                        textView4.setText(R.string.timer_left);
                        textView4.setTextColor(-1);
                        textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        textView4.setGravity(Gravity.CENTER);
                        textView4.setPadding(activity.dpToPx(40), activity.dpToPx(14), activity.dpToPx(40), activity.dpToPx(14));
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setShape(0);
                        // The 24 dp corners, faint fill and 1 dp translucent stroke draw a
                        // pill-shaped button around this text.
                        gradientDrawable.setCornerRadius(activity.dpToPx(24));
                        gradientDrawable.setColor(Color.argb(30, 255, 255, 255));
                        gradientDrawable.setStroke(activity.dpToPx(1), Color.argb(110, 255, 255, 255));
                        textView4.setBackground(gradientDrawable);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.gravity = 1;
                        textView4.setLayoutParams(layoutParams2);
                        // This text and the next are the overlay's two tap targets, using
                        // MainActivityClickListener kinds 2 and 3.
                        textView4.setOnClickListener(new MainActivityClickListener(activity, 2));
                        linearLayout.addView(textView4);
                        TextView textView5 = new TextView(activity);
                        textView5.setText(R.string.nick_tb);
                        textView5.setTextColor(Color.argb(130, 200, 210, 220));
                        textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        textView5.setGravity(Gravity.CENTER);
                        textView5.setPadding(activity.dpToPx(40), activity.dpToPx(18), activity.dpToPx(40), activity.dpToPx(14));
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams3.gravity = 1;
                        layoutParams3.topMargin = activity.dpToPx(12);
                        textView5.setLayoutParams(layoutParams3);
                        textView5.setOnClickListener(new MainActivityClickListener(activity, 3));
                        linearLayout.addView(textView5);
                        frameLayout.addView(linearLayout);
                        viewGroup.addView(frameLayout);
                        // The reference is stored before the fade starts, so a new run during the
                        // animation already sees the overlay and skips.
                        activity.overlayView = frameLayout;
                        frameLayout.animate().alpha(1.0f).setDuration(500L).start();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
