/*
 * Logs a failed task under a tag and message chosen by _mode. Modes 0 to 6 each have a fixed
 * message, and any other value logs the room restore query failure. Modes 0 and 1 pass the
 * exception to Log.w, and most other modes hand it to ErrorLogger with a message prefix.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import util.ErrorLogger;

/** 按 _mode 记录失败日志的 OnFailureListener */
public final class LoggingFailureListener implements OnFailureListener {
    public final int _mode;

    public LoggingFailureListener(int mode) { _mode = mode; }

    @Override
    public final void onFailure(Exception e) {
        switch (_mode) {
            case 0:
                Log.w("Aika_Login", "FCM token write failed", e);
                break;
            case 1:
                Log.w("Aika_Core", "live_state write failed", e);
                break;
            case 2:
                ErrorLogger.logExceptionMessage(e, new StringBuilder("Version check failed: "), "Aika_Core");
                break;
            case 3:
                // This mode logs only a fixed message, and the exception is not passed on.
                Log.w("MembershipManager", "同步等级失败（非阻塞）");
                break;
            case 4:
                ErrorLogger.logExceptionMessage(e, new StringBuilder("Firestore 头像同步失败: "), "Aika_UserMgmt");
                break;
            case 5:
                ErrorLogger.logExceptionMessage(e, new StringBuilder("writeUidIndex fail: "), "UserManager");
                break;
            case 6:
                ErrorLogger.logExceptionMessage(e, new StringBuilder("saveLogin 写入失败: "), "UserManager");
                break;
            default: // case 7
                ErrorLogger.logExceptionMessage(e, new StringBuilder("Firestore 查询失败: "), "RoomCloudRestore");
                break;
        }
    }
}
