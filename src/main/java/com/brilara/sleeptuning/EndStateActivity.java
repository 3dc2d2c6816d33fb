/*
 * Builds the closing screen in code and picks one of two layouts from stored progress. When the
 * guide has been completed at least three times and the upgrade hint has not been seen, it shows
 * the full flow with a start-plan button and a later button. Otherwise it shows the minimal flow:
 * playback, history and search buttons, plus the hidden views that the search steps reveal. Every
 * button routes to EndStateClickListener with a numeric code. Most texts start fully transparent,
 * and onResume posts a frame callback to Choreographer. onPause clears resumed and, if one was
 * attached, the BleReconnectManager connection listener.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import app.ui.AppHelper;

import java.util.Random;

/**
 * EndStateActivity — Post-guide celebration page or Search AirPods navigation.
 */
public class EndStateActivity extends com.brilara.sleeptuning.BaseActivity {
    public static final int DEFAULT_MODE = 0;

    public FrameLayout rootView, ringContainer;
    public View ringView, glowView;
    public TextView ringLabel, titleView, subtitleView;
    public TextView primaryButton, secondaryButton, tertiaryButton;
    public LinearLayout bluetoothRow;
    public ImageView bluetoothIcon;
    public TextView bluetoothText;
    public TextView hintText, skipButton;
    public TextView startButton, laterButton;

    /**
     * Zeroed in each onResume just before the frame callback is posted.
     */
    public long frameStartNanos = 0;
    /**
     * True only between onResume and onPause.
     */
    public boolean resumed = false;
    /**
     * When set, onPause removes the connection listener from the BleReconnectManager instance.
     */
    public boolean listenerAttached = false;
    public int frameCount = 0;
    /**
     * Posted to Choreographer on every resume.
     */
    public final FrameAnimator frameAnimator = new FrameAnimator(this, 3);
    public boolean showFullFlow = false;
    // Cleared once the start/later choice is made (the choice is also stored as hasSeenUpgradeHint).
    public boolean upgradeHintVisible = false;
    // Set once "search AirPods" is tapped; the frame loop then stops fading that button.
    public boolean demoStarted = false;
    // AirPods search: 0 idle, 1 searching, 2 result shown, 3 teaser shown (skip allowed), 4 leaving.
    public int bubbleStep = 0;
    public int phase = 0;
    // The search flow's views, set in the minimal branch of onCreate: pulseView pulses while
    // searching, loadingView gives way to resultView, and teaserView fades in last.
    public View pulseView, loadingView, resultView, teaserView;
    // Optional slide/scale container and footer read by the frame loop; this layout has neither.
    public View contentView, footerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The completed-guide count and the hint flag come from the same preferences file, once
        // through the application context and once through the activity.
        long count = getApplicationContext().getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE)
                .getLong("count_guide_completed", 0);
        SharedPreferences prefs = getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE);
        boolean hasSeenUpgradeHint = prefs.getBoolean("hasSeenUpgradeHint", false);
        // A count of 3 with no stored hint gives the full flow; a count below 3, or the hint
        // already seen, gives the minimal one.
        showFullFlow = (count >= 3 && !hasSeenUpgradeHint);
        upgradeHintVisible = showFullFlow;

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(0xFF060D1A);
        // Clipping is off on the root and on the ring container, so children drawn past their
        // bounds are not cut off.
        rootView.setClipChildren(false);
        rootView.setClipToPadding(false);

        // Background ring container
        ringContainer = new FrameLayout(this);
        ringContainer.setClipChildren(false);
        ringContainer.setClipToPadding(false);
        // A 220 dp square centred on screen stacks the 150 dp ring, the 180 dp glow and the 90 dp
        // label, each centred within it.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                dp(220), dp(220));
        containerParams.gravity = Gravity.CENTER;
        ringContainer.setLayoutParams(containerParams);

        ringView = new View(this);
        ringView.setBackgroundResource(R.drawable.bg_ring_breathing);
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(dp(150), dp(150));
        ringParams.gravity = Gravity.CENTER;
        ringContainer.addView(ringView, ringParams);

        glowView = new View(this);

        GradientDrawable glowDrawable = new GradientDrawable();
        glowDrawable.setShape(GradientDrawable.OVAL);
        glowDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glowDrawable.setGradientRadius(dp(120));
        // The glow runs from a mostly opaque cyan centre to a transparent edge, and the view
        // itself starts at alpha 0.
        glowDrawable.setColors(new int[]{0xCC00FBFF, 0x3300FBFF, 0x0000FBFF});
        glowView.setBackground(glowDrawable);
        glowView.setAlpha(0f);
        FrameLayout.LayoutParams glowParams = new FrameLayout.LayoutParams(dp(180), dp(180));
        glowParams.gravity = Gravity.CENTER;
        ringContainer.addView(glowView, glowParams);

        ringLabel = new TextView(this);
        ringLabel.setText(R.string.end_state_ring_label);
        ringLabel.setTextColor(Color.WHITE);
        ringLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ringLabel.setTypeface(null, Typeface.BOLD);
        ringLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(dp(90), dp(90));
        labelParams.gravity = Gravity.CENTER;
        ringContainer.addView(ringLabel, labelParams);

        rootView.addView(ringContainer);

        // Content
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        // Spacers weighted 1, 1 and 2.5 share the free height, so the gap below the buttons is two
        // and a half times each gap above.
        wrapper.addView(createSpacer(1f));

        String titleStr = showFullFlow ? getString(R.string.end_state_title_full) : getString(R.string.end_state_title_minimal);
        String subtitleStr = showFullFlow ? getString(R.string.end_state_subtitle_full) : getString(R.string.end_state_subtitle_minimal);
        float titleSize = showFullFlow ? 22 : 17;

        // Alpha 0 makes the title invisible when first drawn; the same holds for the subtitle and
        // for the buttons built with alpha 0 below.
        titleView = createText(titleStr, Color.argb(0, 184, 212, 232), titleSize);
        titleView.setSingleLine(true);
        titleView.setPadding(dp(32), dp(121), dp(32), dp(18));
        wrapper.addView(titleView);

        subtitleView = createText(subtitleStr, Color.argb(0, 138, 175, 204), 17);
        subtitleView.setPadding(dp(32), 0, dp(32), 0);
        wrapper.addView(subtitleView);

        wrapper.addView(createSpacer(1f));

        // Only this branch creates startButton and laterButton, so the minimal-flow fields stay
        // null, and the reverse holds in the else branch.
        if (showFullFlow) {
            startButton = createText(getString(R.string.end_state_btn_start_plan), Color.argb(0, 255, 255, 255), 18);
            startButton.setPadding(dp(48), dp(18), dp(48), dp(18));
            startButton.setBackground(createCardBackground());
            LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            startParams.gravity = Gravity.CENTER_HORIZONTAL;
            startParams.topMargin = dp(8);
            startButton.setLayoutParams(startParams);
            wrapper.addView(startButton);

            laterButton = createText(getString(R.string.end_state_btn_later), Color.argb(0, 150, 150, 150), 14);
            laterButton.setPadding(dp(40), dp(16), dp(40), dp(16));
            LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            laterParams.gravity = Gravity.CENTER_HORIZONTAL;
            laterParams.topMargin = dp(18);
            laterButton.setLayoutParams(laterParams);
            wrapper.addView(laterButton);

            // Codes 0 and 1 tell EndStateClickListener which of the two full-flow buttons was
            // tapped.
            startButton.setOnClickListener(new EndStateClickListener(this, 0));
            laterButton.setOnClickListener(new EndStateClickListener(this, 1));
        } else {
            primaryButton = createText(getString(R.string.end_state_btn_start_playback), Color.argb(0, 255, 255, 255), 18);
            secondaryButton = createText(getString(R.string.end_state_btn_history), Color.argb(0, 0, 251, 255), 18);
            tertiaryButton = createText(getString(R.string.end_state_btn_search_airpods), Color.argb(0, 150, 150, 150), 18);
            for(TextView tv : new TextView[]{primaryButton, secondaryButton, tertiaryButton}){
                tv.setPadding(dp(40), dp(20), dp(40), dp(20));
                tv.setGravity(Gravity.CENTER);
            }
            wrapper.addView(primaryButton);
            wrapper.addView(createDivider());
            wrapper.addView(secondaryButton);
            wrapper.addView(createDivider());
            wrapper.addView(tertiaryButton);

            bluetoothRow = new LinearLayout(this);
            bluetoothRow.setOrientation(LinearLayout.HORIZONTAL);
            bluetoothRow.setGravity(Gravity.CENTER);
            bluetoothRow.setPadding(dp(40), dp(20), dp(40), dp(20));
            // The Bluetooth row, the hint and the skip button all start gone and are revealed by
            // the search steps.
            bluetoothRow.setVisibility(View.GONE);

            bluetoothIcon = new ImageView(this);
            bluetoothIcon.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
            bluetoothIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(18), dp(18)));
            ImageViewCompat.setImageTintList(bluetoothIcon, ColorStateList.valueOf(Color.argb(80, 255, 220, 0)));
            bluetoothRow.addView(bluetoothIcon);

            bluetoothText = new TextView(this);
            bluetoothText.setText(R.string.airpods_not_connected);
            bluetoothText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            bluetoothText.setTypeface(null, Typeface.BOLD);
            bluetoothText.setTextColor(Color.argb(80, 255, 220, 0));
            bluetoothText.setPadding(dp(6), 0, 0, 0);
            bluetoothText.setGravity(Gravity.CENTER_VERTICAL);
            bluetoothRow.addView(bluetoothText);

            // Code 6 is the Bluetooth row; codes 2 to 5 below are playback, history, search and
            // skip.
            bluetoothRow.setOnClickListener(new EndStateClickListener(this, 6));
            wrapper.addView(bluetoothRow);

            hintText = createText(getString(R.string.no_airpods_hint), Color.argb(180, 138, 175, 204), 16);
            hintText.setPadding(dp(40), dp(24), dp(40), dp(8));
            hintText.setVisibility(View.GONE);
            wrapper.addView(hintText);

            skipButton = createText(getString(R.string.skip_search), Color.WHITE, 18);
            skipButton.setPadding(dp(48), dp(18), dp(48), dp(18));
            skipButton.setBackground(createCardBackground());
            skipButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            skipParams.gravity = Gravity.CENTER_HORIZONTAL;
            skipParams.topMargin = dp(16);
            skipButton.setLayoutParams(skipParams);
            wrapper.addView(skipButton);

            primaryButton.setOnClickListener(new EndStateClickListener(this, 2));
            secondaryButton.setOnClickListener(new EndStateClickListener(this, 3));
            tertiaryButton.setOnClickListener(new EndStateClickListener(this, 4));
            skipButton.setOnClickListener(new EndStateClickListener(this, 5));

            // The search flow works through these aliases: the ring pulses, the search button is
            // the loading view, the Bluetooth row is the result and the skip button is the teaser.
            pulseView = ringView;
            loadingView = tertiaryButton;
            resultView = bluetoothRow;
            teaserView = skipButton;
        }

        wrapper.addView(createSpacer(2.5f));
        rootView.addView(wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootView);
        Random random = new Random();
        AppHelper.startPulseAnimation(ringLabel);
        AppHelper.startFadeScaleAnimation(ringView);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        frameStartNanos = 0;
        // A posted frame callback runs once, on the next frame, so the animation continues only if
        // FrameAnimator posts itself again.
        Choreographer.getInstance().postFrameCallback(frameAnimator);
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        // Checking listenerAttached keeps a pause from clearing a listener this screen never set.
        if (listenerAttached) BleReconnectManager.getInstance(this).connectionListener = null;
    }

    public final int dp(int value) {
        // Rounds dp times density to whole pixels: at density 2.75, dp(18) is 49.5 and rounds to
        // 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final Space createSpacer(float weight) {
        Space space = new Space(this);
        // In a vertical layout, a weight shares out the leftover height; with no weight, the
        // spacer is full width and zero tall.
        if (weight > 0) space.setLayoutParams(new LinearLayout.LayoutParams(0, 0, weight));
        else space.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(0)));
        return space;
    }

    public final TextView createText(String text, int color, float size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public final View createDivider() {
        View divider = new View(this);
        // The divider is one pixel tall, not one dp, and is inset 40 dp on both sides.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(dp(40), 0, dp(40), 0);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.argb(38, 255, 255, 255));
        return divider;
    }

    public final GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A pill-shaped card with 28 dp corners, a faint white fill and a stronger white 1 dp
        // outline.
        drawable.setCornerRadius(dp(28));
        drawable.setColor(Color.argb(30, 255, 255, 255));
        drawable.setStroke(dp(1), Color.argb(120, 255, 255, 255));
        return drawable;
    }

    /**
     * Maps start onto 0..1 between from and to, clamped: 1.5 between 1 and 3 gives 0.25. When from
     * equals to, the first two checks always return, so the division never divides by zero.
     */
    public static float progressBetween(float start, float from, float to) {
        if (start <= from) return 0f;
        if (start >= to) return 1f;
        return (start - from) / (to - from);
    }
}
