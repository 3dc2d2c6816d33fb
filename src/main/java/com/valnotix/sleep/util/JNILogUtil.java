/*
 * Forwards log lines to MyLog and to SDKLogManager, filling in a missing tag or missing text, and
 * returns a fixed string literal from getString.
 */
package com.valnotix.sleep.util;

import com.cyteria.common.util.MyLog;
import com.cyteria.net.oss.SDKLogManager;

public final class JNILogUtil {
    private static final String TAG = "JNILogUtil";

    private JNILogUtil(){}

    public static String getString(){
        String s = "airdream_sdk";
        return s;
    }



    public static void printLog(String tag, String log) {
        // The tag becomes the event key in the remote record, so a null or empty tag falls back to
        // JNILogUtil, and a null log becomes an empty string.
        if(tag == null || tag.isEmpty()) tag = TAG;
        if(log == null) log = "";
        MyLog.d(tag, log);
        SDKLogManager.getInstance().sendLog(tag, log);
    }




}
