/*
 * Runs one step of the automatic recording restart on the exporter's main handler. A restart step
 * starts SDK recording if no EDF path is set yet and posts a check step 2 seconds later with the
 * same attempt number. The check step asks the exporter to schedule the next attempt if recording
 * has still not started.
 */
package com.brilara.sleeptuning;

import android.util.Log;

/**
 * 自动分段：variant 0 检查录制是否已开始，否则重启录制并在 2 秒后检查。
 */
public final class RecordingRetryTask implements Runnable {
    public final OfflineEdfExporter controller;
    public final int attempt;
    public final int variant;
    public RecordingRetryTask(OfflineEdfExporter c, int attempt, int action) { this.variant = action; this.controller = c; this.attempt = attempt; }
    @Override public final void run() {
        OfflineEdfExporter c = controller;
        int attempt = this.attempt;
        switch (variant) {
            case 0:
                if (c.currentEdfPath == null) {
                    Log.w("Tuning_EdfCtrl", "auto-segment attempt=" + attempt
                            + " startSdkRecording 调用成功但 SDK 未回调 onStartRecord，进入下一次 retry");
                    c.scheduleRestart(attempt + 1);
                }
                return;
            default:
                if (c.currentEdfPath == null) {
                    try {
                        c.startSdkRecording(false);
                        // Posted with OfflineEdfExporter.LOCK as the token, so it can be removed
                        // along with other callbacks tagged the same way.
                        c.mainHandler.postAtTime(new RecordingRetryTask(c, attempt, 0), OfflineEdfExporter.LOCK,
                                android.os.SystemClock.uptimeMillis() + 2000L);
                    } catch (Exception e) {
                        Log.e("Tuning_EdfCtrl", "auto-segment 重启异常 attempt=" + attempt + ": " + e.getMessage());
                        c.scheduleRestart(attempt + 1);
                    }
                }
                return;
        }
    }
}
