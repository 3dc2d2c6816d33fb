/*
 * Routes the app at startup. onCreate shows only a plain background. onStart checks a stored
 * onboarding flag and the runtime permissions the device's API level needs. If both pass, it opens
 * MorningPageActivity or GuideFlowActivity depending on the saved setup state, then finishes.
 * Otherwise it requests permissions once, and the result callback sets the flag and moves on to
 * NotificationBridgeActivity whatever the user chose.
 */
package com.brilara.sleeptuning;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import app.compat.ActivityPermissions;
import policy.SleepPolicy;
import app.support.CompatActivityBase;

/**
 * SleepTuning: 起動時の振り分け
 * 1. オンボーディング完了かつ必要な権限が揃っていれば MorningPage または GuideFlow へ遷移
 * 2. それ以外は権限を要求し、結果を受けて NotificationBridgeActivity へ遷移
 */
public class SleepTuningActivity extends BaseActivity {

    /**
     * Set before the request, so later onStart calls on this instance skip both the routing and
     * the request; moving on then happens only in onRequestPermissionsResult.
     */
    public boolean permissionRequested = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs milliseconds elapsed since the timestamp the application class recorded.
        Log.w("STARTUP", "T3 SleepTuning.onCreate +" + (SystemClock.elapsedRealtime() - BrilaRaApplication.startElapsedRealtime) + "ms");
        android.view.View bg = new android.view.View(this);
        bg.setBackgroundColor(0xFF060D1A);
        setContentView(bg);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (permissionRequested) return;
        Log.w("STARTUP", "T4 SleepTuning.onStart +" + (SystemClock.elapsedRealtime() - BrilaRaApplication.startElapsedRealtime) + "ms");

        android.content.SharedPreferences hasPerm = getSharedPreferences("aika_onboarding_v2", MODE_PRIVATE);
        // In the shown code the flag is written only in the permission result callback below.
        boolean allGranted = hasPerm.getBoolean("done", false);
        if (allGranted) {
            boolean hasLocation;
            // Below API 31 Bluetooth discovery depends on fine location; from 31 on, the Bluetooth
            // scan and connect permissions are checked instead.
            if (android.os.Build.VERSION.SDK_INT < 31) {
                hasLocation = CompatActivityBase.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasLocation = CompatActivityBase.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && CompatActivityBase.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            }
            // Below API 33 there is no runtime notification permission, so this counts as granted.
            boolean hasNotify = android.os.Build.VERSION.SDK_INT < 33
                || CompatActivityBase.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            if (hasLocation && hasNotify) {
                // Both paths finish this activity so it does not stay in the back stack and
                // run this routing again.
                if (SleepPolicy.isSetupComplete(SleepPolicy.loadSetupState(this))) {
                    startActivity(new Intent(this, MorningPageActivity.class));
                    overridePendingTransition(R.anim.zoom_in_enter, R.anim.fade_out_exit);
                    finish();
                } else {
                    // 未設定：ガイドフローから始める
                    Intent guide = new Intent(this, GuideFlowActivity.class);
                    startActivity(guide);
                    overridePendingTransition(0, 0);
                    finish();
                }
                return;
            }
        }

        permissionRequested = true;
        AnalyticsLogger.log(this);
        // The list holds location, the two Bluetooth permissions on API 31+, and audio.
        // Notifications are not requested here even though the routing above checks them.
        java.util.ArrayList<String> initialPerms = new java.util.ArrayList<>();
        initialPerms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            initialPerms.add(Manifest.permission.BLUETOOTH_SCAN);
            initialPerms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        initialPerms.add(Manifest.permission.RECORD_AUDIO);
        initialPerms.toString();
        // Request code 1001 is matched in onRequestPermissionsResult; results with other codes are
        // ignored there.
        ActivityPermissions.requestPermissions(this, initialPerms.toArray(new String[0]), 1001);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // 取得成否にかかわらず、次アクティビティへ遷移
            getSharedPreferences("aika_onboarding_v2", MODE_PRIVATE)
                .edit().putBoolean("done", true).apply();
            startActivity(new Intent(this, NotificationBridgeActivity.class));
            
            // 遷移アニメーション
            overridePendingTransition(R.anim.zoom_in_enter, R.anim.fade_out_exit);
            
            finish();
        }
    }
}
