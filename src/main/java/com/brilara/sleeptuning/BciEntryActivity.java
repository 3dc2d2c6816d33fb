/*
 * Entry screen shown while the headband link is pending. It is built entirely in code: a
 * full-screen WaveView behind a column holding a title, a status row (Bluetooth icon and text), a
 * divider and an action text, all created transparent. onResume posts a Choreographer frame
 * callback and the update task; onPause clears resumed and removes only the update task. When the
 * link exists, whether already at create time or later through handleConnected, the status
 * switches to the live look and TaskRunnable kind 14 is posted 800 ms later. launchMainActivity
 * opens MainActivity with startDeepSleep set and finishes this screen.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.billing.DispatchRunnable;
import app.task.TaskRunnable;
import androidx.core.widget.ImageViewCompat;

public class BciEntryActivity extends BaseActivity {

    public static final int INITIAL_STATE = 0;

    public WaveView waveView;
    public TextView titleText, statusText, actionText;
    public ImageView iconView;

    /**
     * The shared instance, fetched from BleReconnectManager.getInstance in onCreate.
     */
    public BleReconnectManager reconnectManager;
    public long lastTimeMs = 0;
    /**
     * True from onResume until onPause.
     */
    public boolean resumed = false;
    /**
     * Once true, handleConnected returns at once, so the ready state and delayed task are
     * scheduled at most once. onCreate also sets it directly when a link already exists.
     */
    public boolean connected = false;
    // When true the frame loop leaves the texts' colours alone and only drives the wave.
    public boolean fadeDisabled = false;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchRunnable updateTask = new DispatchRunnable(this, 21);
    public final FrameAnimator frameCallback = new FrameAnimator(this, 0);

    // Maps value linearly onto 0..1 between start and end, clamped at both ends.
    public static float progressBetween(float value, float start, float end) {
        // Example: value 1500 between 1000 and 2000 gives 0.5. When start equals end, one of the
        // two checks always returns, so the division never runs with a zero divisor.
        if (value <= start) return 0f;
        if (value >= end) return 1f;
        return (value - start) / (end - start);
    }

    public final void setReadyState() {
        // The views exist only after onCreate builds them; an earlier call does nothing.
        if (statusText == null || iconView == null) return;
        int green = Color.parseColor("#00FBFF");
        statusText.setText(R.string.status_live);
        statusText.setTextColor(green);
        // The same colour tints the icon, so the text and icon change together.
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(green));
    }

    public final void showStatus(String text) {
        if (statusText == null || iconView == null) return;
        statusText.setText(text);
        // Opaque yellow is used for both the text and the icon tint.
        statusText.setTextColor(0xFFFFFF00);
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(0xFFFFFF00));
    }

    // The headband is linked: show the ready state and open the main screen after 800 ms, once.
    public final void handleConnected() {
        if (connected) return;
        connected = true;
        setReadyState();
        handler.postDelayed(new TaskRunnable(this, 14), 800);
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel. Example: at density 2.75, 40 dp gives 110 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void launchMainActivity() {
        // Skips the launch when a delayed call arrives after the screen is already finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("startDeepSleep", true);
        // If a MainActivity is already in the task, the activities above it are cleared and that
        // instance receives the intent in onNewIntent instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Called right after startActivity so the fade replaces the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reconnectManager = BleReconnectManager.getInstance(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF060D1A);

        waveView = new WaveView(this);
        root.addView(waveView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        Space topSpace = new Space(this);
        // The top, middle and bottom spaces have weights 1, 1 and 2.5 and share the free height
        // 4.5 ways. The title sits after 1 share and the status row after 2.
        topSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(topSpace);

        String title = getString(R.string.nhphn_gn_thit_b_ca_bn_nhm_gip_ta_on_nh);
        // Texts start fully transparent and are faded in later.
        int baseAlpha = 0;
        int baseColor = Color.rgb(0x8a, 0xaf, 0xcc);
        titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        // Alpha 0 keeps the RGB parts, so a later fade changes only the alpha.
        titleText.setTextColor(Color.argb(baseAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(dpToPx(40), 0, dpToPx(40), 0);
        column.addView(titleText);

        Space midSpace = new Space(this);
        midSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(midSpace);

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER);
        statusRow.setPadding(dpToPx(40), dpToPx(22), dpToPx(40), dpToPx(22));

        iconView = new ImageView(this);
        iconView.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18));
        iconView.setLayoutParams(iconParams);
        // The icon tint starts at alpha 0, so the icon is invisible at first, like the texts.
        int yellow = Color.argb(0, 255, 220, 0);
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(yellow));
        statusRow.addView(iconView);

        statusText = new TextView(this);
        statusText.setText(R.string.ban_ang_kt_ni_thit_b);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        statusText.setTextColor(Color.argb(0, 255, 255, 255));
        statusText.setPadding(dpToPx(10), 0, 0, 0);
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.addView(statusText);

        column.addView(statusRow);

        View divider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(dpToPx(40), 0, dpToPx(40), 0);
        divider.setLayoutParams(dividerParams);
        // The divider is 1 px high (not dp) and white at alpha 38 of 255.
        divider.setBackgroundColor(Color.argb(38, 255, 255, 255));
        column.addView(divider);

        String actionTextValue = getString(R.string.nhn_kt_ni_b_qua_mn_hnh_chnh);
        int actionAlpha = 0;
        int actionColor = Color.rgb(0x6e, 0x6e, 0x6e);
        actionText = new TextView(this);
        actionText.setText(actionTextValue);
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        actionText.setTextColor(Color.argb(actionAlpha, Color.red(actionColor), Color.green(actionColor), Color.blue(actionColor)));
        actionText.setGravity(Gravity.CENTER);
        actionText.setPadding(dpToPx(40), dpToPx(18), dpToPx(40), dpToPx(18));
        actionText.setGravity(Gravity.CENTER);
        column.addView(actionText);

        Space bottomSpace = new Space(this);
        bottomSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.5f));
        column.addView(bottomSpace);

        // The whole status row and the action text each get a SwitchingClickListener, with kinds 0
        // and 1.
        statusRow.setOnClickListener(new SwitchingClickListener(this, 0));
        actionText.setOnClickListener(new SwitchingClickListener(this, 1));

        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // This path does what handleConnected does, but it sets the flag directly and posts
        // through a new main-looper Handler.
        if (BleReconnectManager.isConnected2()) {
            connected = true;
            setReadyState();
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(this, 14), 800);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Reset on each resume before the frame callback is posted again.
        lastTimeMs = 0;
        // A Choreographer callback runs once per post, so frames after the first need the callback
        // to post itself again.
        Choreographer.getInstance().postFrameCallback(frameCallback);
        handler.post(updateTask);
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        // Only the update task is removed; the frame callback and any pending 800 ms task are left
        // as they are.
        handler.removeCallbacks(updateTask);
    }
}
