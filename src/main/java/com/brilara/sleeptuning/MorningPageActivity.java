/*
 * Full-screen morning page whose whole view tree is built in code. onCreate records in preferences
 * that the page was shown and counts it through AnalyticsLogger. It then decides whether to add an
 * upgrade hint and builds the layout: a centred 220dp circle holding a glow and a label, behind a
 * full-height vertical text stack. The title, subtitle, body, hint, continue and upgrade texts are
 * all created with alpha 0, so they stay invisible until something raises their colours. onResume
 * sets the resumed flag and posts the shared FrameAnimator to the Choreographer. onPause only
 * clears the flag and doesn't remove the callback.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * MorningPageActivity — Full-screen morning page built from programmatic views,
 * animated through a Choreographer frame callback while resumed.
 */
public class MorningPageActivity extends BaseActivity {

    // No intent flags: the page's navigation starts plain activities.
    public static final int defaultFlags = 0;

    // ── Views ──────────────────────────────────────────────────────
    public FrameLayout rootLayout;
    /**
     * Fixed 220dp square centred in the root; it holds the glow circle and the centre label.
     */
    public FrameLayout circleContainer;
    public View glowCircle;
    public TextView centerLabel;
    public TextView titleView;
    public TextView subtitleView;
    public TextView bodyView;
    public TextView hintView;
    public TextView continueButton;
    public TextView upgradeHintView;

    // ── Animation state ────────────────────────────────────────────
    public boolean showUpgradeHint = false;
    /**
     * This file never assigns lastFrameTime, started, animating or startTime, so their values come
     * from whatever else updates these public fields.
     */
    public long lastFrameTime = 0;
    public boolean resumed = false;
    public boolean animating = false;
    public boolean started = false;
    public long startTime = 0;
    /**
     * One callback instance per activity, built with mode 5, and posted again on each resume.
     */
    public final FrameAnimator frameCallback = new FrameAnimator(this, 5);

    // ── Linear progress of t between edge0 and edge1, clamped to 0..1 ──
    public static float smoothStep(float t, float edge0, float edge1) {
        // Checking t <= edge0 first means equal edges return 0 or 1 without dividing by zero. For
        // example, t = 0.5 with edges 0 and 2 gives 0.25.
        if (t <= edge0) return 0f;
        if (t >= edge1) return 1f;
        return (t - edge0) / (edge1 - edge0);
    }

    // ── dp helper ──────────────────────────────────────────────────
    public final int dp(int dp) {
        // The density comes from the current resources, so the result follows the device. At a
        // density of 2.75, dp(150) is 412.5, which rounds to 413 pixels.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // ── Helper: create a centered label ────────────────────────────
    public final TextView createLabel(String text, int color, float textSizeSp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        // Sizes are in sp, so the labels also scale with the user's font-size setting.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    // ── onCreate ───────────────────────────────────────────────────
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mark as shown
        SharedPreferences prefs = getSharedPreferences("aika_session_v1", Context.MODE_PRIVATE);
        // apply() writes in the background. The flag is set again whenever onCreate runs,
        // including on recreation.
        prefs.edit().putBoolean("morning_shown", true).apply();
        AnalyticsLogger.trackExperienceCount(this, "morning_page_shown");

        // Upgrade hint: after 3+ completed guides, unless already seen
        SharedPreferences expPrefs = getApplicationContext().getSharedPreferences(
                "aika_experience_track", Context.MODE_PRIVATE);
        // The application context and the activity context open the same named preferences file,
        // so both reads see the same data. A missing count reads as 0.
        long guideCompleted = expPrefs.getLong("count_guide_completed", 0);
        boolean hasShownHint = getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE)
                .getBoolean("hasSeenUpgradeHint", false);
        // For example, a count of 3 with no seen flag shows the hint, while a count of 2 or a seen
        // flag hides it. This file only reads the flag and never sets it.
        showUpgradeHint = (guideCompleted >= 3) && !hasShownHint;

        // ── Build layout ───────────────────────────────────────────

        // Root container (programmatic)
        rootLayout = new FrameLayout(this);
        // Turning off clipping on the root and the circle container lets children that are drawn
        // or scaled past their bounds stay visible.
        rootLayout.setBackgroundColor(0xFF0B1A2E);

        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);

        // ── Circle container (centered) ────────────────────────────
        circleContainer = new FrameLayout(this);
        circleContainer.setClipChildren(false);
        circleContainer.setClipToPadding(false);

        // At a density of 2 this is a 440-pixel square. The glow inside is 150dp and the label
        // 90dp, both centred.
        FrameLayout.LayoutParams circleLp = new FrameLayout.LayoutParams(dp(220), dp(220));
        circleLp.gravity = Gravity.CENTER;
        circleContainer.setLayoutParams(circleLp);

        // Background glow circle
        glowCircle = new View(this);
        glowCircle.setBackgroundResource(R.drawable.circle_morning_glow);
        FrameLayout.LayoutParams glowLp = new FrameLayout.LayoutParams(dp(150), dp(150));
        glowLp.gravity = Gravity.CENTER;
        circleContainer.addView(glowCircle, glowLp);

        // Center label
        centerLabel = new TextView(this);
        centerLabel.setText(R.string.morning_circle_label);
        centerLabel.setTextColor(0xFFFFFFFF);
        centerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        centerLabel.setTypeface(null, Typeface.BOLD);
        centerLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(dp(90), dp(90));
        centerLp.gravity = Gravity.CENTER;
        circleContainer.addView(centerLabel, centerLp);

        // The circle is added first, so the full-size text stack added later draws on top of it.
        rootLayout.addView(circleContainer);

        // ── Text stack (title, subtitle, body, hint, button) ───────

        LinearLayout textStack = new LinearLayout(this);
        // The stack is MATCH_PARENT in both directions, so the weighted spacers below share the
        // height the labels leave free.
        textStack.setOrientation(LinearLayout.VERTICAL);
        textStack.setGravity(Gravity.CENTER_HORIZONTAL);

        // Spacer (pushes text to lower area)
        View spacer60 = new android.widget.Space(this);
        // The spacer weights are 1, 0.8 and 0.4, out of 2.2 in total. This first spacer takes
        // about 45 percent of the free height, which pushes the texts toward the lower part of the
        // screen.
        LinearLayout.LayoutParams sp60 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        spacer60.setLayoutParams(sp60);
        textStack.addView(spacer60);

        // Title (starts fully transparent)
        titleView = createLabel(getString(R.string.morning_title), 0x00C0DCEE, 22);
        titleView.setPadding(dp(32), 0, dp(32), dp(12));
        textStack.addView(titleView);

        // Subtitle
        subtitleView = createLabel(getString(R.string.morning_subtitle), 0x0094BCD7, 16);
        subtitleView.setPadding(dp(32), 0, dp(32), 0);
        textStack.addView(subtitleView);

        // Spacer
        View spacer40 = new android.widget.Space(this);
        LinearLayout.LayoutParams sp4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f);
        spacer40.setLayoutParams(sp4);
        textStack.addView(spacer40);

        // Body
        bodyView = createLabel(getString(R.string.morning_body), 0x00FFFFFF, 18);
        bodyView.setPadding(dp(40), dp(20), dp(40), dp(20));
        bodyView.setGravity(Gravity.CENTER);
        textStack.addView(bodyView);

        // Hint
        hintView = createLabel(getString(R.string.morning_hint), 0x0096AAB9, 15);
        hintView.setPadding(dp(40), dp(14), dp(40), dp(14));
        hintView.setGravity(Gravity.CENTER);
        textStack.addView(hintView);

        // Spacer (shorter)
        View spacer20 = new android.widget.Space(this);
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4f);
        spacer20.setLayoutParams(sp2);
        textStack.addView(spacer20);

        // Continue button
        continueButton = createLabel(getString(R.string.morning_continue), 0x00AABED2, 13);
        continueButton.setPadding(dp(40), dp(10), dp(40), dp(22));
        continueButton.setGravity(Gravity.CENTER);
        textStack.addView(continueButton);

        // Set click listeners
        continueButton.setOnClickListener(new MorningPageClickListener(this, 0));

        // Upgrade hint (only when showUpgradeHint is set)
        if (showUpgradeHint) {
            // upgradeHintView is assigned only in this branch and stays null otherwise, so any
            // code touching it must check for null.
            upgradeHintView = createLabel(getString(R.string.morning_upgrade_hint), 0x008296AA, 12);
            upgradeHintView.setPadding(dp(40), dp(10), dp(40), dp(28));
            upgradeHintView.setGravity(Gravity.CENTER);
            textStack.addView(upgradeHintView);
            upgradeHintView.setOnClickListener(new MorningPageClickListener(this, 1));
        }

        // Also make text views tappable
        bodyView.setOnClickListener(new MorningPageClickListener(this, 2));
        // Each tappable text gets its own mode: continue is 0, the upgrade hint 1, the body 2 and
        // the hint 3.
        hintView.setOnClickListener(new MorningPageClickListener(this, 3));

        // The text stack fills the root, so its spacers are measured against the full screen
        // height.
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(textStack, textLp);

        // The content view is set only once the whole tree is built.
        setContentView(rootLayout);
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A Choreographer frame callback fires once for the next frame, so continued animation
        // depends on the callback posting itself again. Each resume adds a new post.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The posted callback stays queued after pause; only this flag changes.
        resumed = false;
    }

}
