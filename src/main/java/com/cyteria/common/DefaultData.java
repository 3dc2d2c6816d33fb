package com.cyteria.common;

import android.content.Context;

import com.cyteria.common.base.BaseApplication;

import java.io.File;

/**
 * Fixed locations of the SDK. LOG_PATH is the folder of MyLog's day files and of the remote log's
 * persistent buffer: "sdk_log" in the app's files folder once BaseApplication.init has run (it sets
 * it again then), before that in the system temporary folder.
 */
public final class DefaultData {

    public static String LOG_PATH = logPath(BaseApplication.getContext());

    private DefaultData() {
    }

    static String logPath(Context context) {
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "sdk_log").getAbsolutePath();
    }

    /** Points LOG_PATH into the app's files folder. */
    public static void init(Context context) {
        if (context != null) {
            LOG_PATH = logPath(context);
        }
    }
}
