package com.brilara.sleeptuning;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

/**
 * Headband intro screen built in code: a wave background, title and subtitle, a status row that
 * connects the headband when tapped, and a text that skips to the guide. Texts start transparent
 * and FrameAnimator screen 1 fades them in. While this screen is resumed, the connection manager
 * reports to it through a UserManager in its BciListener role.
 */
public class BciIntroActivity extends BaseActivity {

    public WaveView waveView;
    public TextView titleView, subtitleView, statusText, startButton;
    public ImageView statusIcon;

    public BleReconnectManager bciManager;
    public UserManager bciListener;
    // Frame origin in ms; zero until the first frame after a resume.
    public long idleSince = 0;
    public boolean visible = false;
    // Set once the status row has a colour of its own (connect tapped, or the fade finished), so
    // the frame loop stops fading it.
    public boolean reconnecting = false;

    public final FrameAnimator frameCallback = new FrameAnimator(this, 1);

    // Maps value linearly onto 0..1 between start and end, clamped at both ends.
    public static float rampProgress(float value, float start, float end) {
        if (value <= start) return 0f;
        if (value >= end) return 1f;
        return (value - start) / (end - start);
    }

    // Shows a status line in the given colour and tints the Bluetooth icon to match.
    public final void setStatus(int color, String text) {
        if (statusText == null || statusIcon == null) return;
        statusText.setText(text);
        statusText.setTextColor(color);
        ImageViewCompat.setImageTintList(statusIcon, ColorStateList.valueOf(color));
    }

    // Leaves the intro for the main screen once the headband is connected.
    public final void proceed() {
        if (isFinishing() || isDestroyed()) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.makeBarsTransparent(this);
        bciManager = BleReconnectManager.getInstance(this);
        bciListener = new UserManager((Object) this, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF060D1A);

        waveView = new WaveView(this);
        root.addView(waveView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(spacer(1f));

        titleView = new TextView(this);
        titleView.setText(R.string.bci_intro_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        titleView.setTextColor(Color.argb(0, 184, 212, 232));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(32), 0, dp(32), dp(14));
        column.addView(titleView);

        subtitleView = new TextView(this);
        subtitleView.setText(R.string.bci_intro_subtitle);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        subtitleView.setTextColor(Color.argb(0, 138, 175, 204));
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setPadding(dp(40), 0, dp(40), 0);
        column.addView(subtitleView);

        column.addView(spacer(1f));

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER);
        statusRow.setPadding(dp(40), dp(22), dp(40), dp(22));

        statusIcon = new ImageView(this);
        statusIcon.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
        statusIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(18), dp(18)));
        ImageViewCompat.setImageTintList(statusIcon, ColorStateList.valueOf(Color.argb(0, 255, 220, 0)));
        statusRow.addView(statusIcon);

        statusText = new TextView(this);
        statusText.setText(R.string.bci_intro_connect);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        statusText.setTextColor(Color.argb(0, 255, 255, 255));
        statusText.setPadding(dp(10), 0, 0, 0);
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.addView(statusText);
        column.addView(statusRow);

        View divider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(dp(40), 0, dp(40), 0);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.argb(38, 255, 255, 255));
        column.addView(divider);

        startButton = new TextView(this);
        startButton.setText(R.string.bci_intro_skip);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        startButton.setTextColor(Color.argb(0, 110, 110, 110));
        startButton.setGravity(Gravity.CENTER);
        startButton.setPadding(dp(40), dp(18), dp(40), dp(18));
        column.addView(startButton);

        column.addView(spacer(2.5f));

        statusRow.setOnClickListener(new IntroClickListener(this, 0));
        startButton.setOnClickListener(new IntroClickListener(this, 1));

        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    public final Space spacer(float weight) {
        Space space = new Space(this);
        space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight));
        return space;
    }

    @Override
    public final void onResume() {
        super.onResume();
        visible = true;
        idleSince = 0;
        // As on the main screen: the manager scans only once the Bluetooth permissions are held.
        bciManager.permissionsReady = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        bciManager.connectionListener = bciListener;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public final void onPause() {
        super.onPause();
        visible = false;
        // Only this screen's own listener is detached; one set by another screen is left alone.
        if (bciManager.connectionListener == bciListener) bciManager.connectionListener = null;
    }
}
