/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv), whose AAR holds only Android native code that cannot
 * load on the JVM. A small working key-value store with the members the app uses: each MMKV id is
 * kept in memory and saved as a properties file "<id>.properties" in the "mmkv" folder under the
 * app's files folder (the root initialize returns). Several objects for one id share one store.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds each id's values in memory as strings tagged by type ("s:", "l:", "i:", "b:") and rewrites
 * the whole file on every write; reading a key with a decode method for another type returns the
 * default.
 */
public class MMKV {

    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignored) {
            }
        }
    }

    /** Sets the storage folder; returns it. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    /**
     * The mode argument is ignored here, so MULTI_PROCESS_MODE gives no sharing between processes,
     * unlike MMKV, which locks the store across processes in that mode.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID + ".properties"));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default", SINGLE_PROCESS_MODE);
    }

    public boolean encode(String key, String value) {
        return put(key, value == null ? null : "s:" + value);
    }

    public boolean encode(String key, long value) {
        return put(key, "l:" + value);
    }

    public boolean encode(String key, int value) {
        return put(key, "i:" + value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, "b:" + value);
    }

    public String decodeString(String key, String defaultValue) {
        String v = get(key);
        return v != null && v.startsWith("s:") ? v.substring(2) : defaultValue;
    }

    public long decodeLong(String key, long defaultValue) {
        String v = get(key);
        try {
            return v != null && (v.startsWith("l:") || v.startsWith("i:")) ? Long.parseLong(v.substring(2)) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int decodeInt(String key, int defaultValue) {
        return (int) decodeLong(key, defaultValue);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = get(key);
        return v != null && v.startsWith("b:") ? Boolean.parseBoolean(v.substring(2)) : defaultValue;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public void removeValueForKey(String key) {
        put(key, null);
    }

    private synchronized String get(String key) {
        return values.getProperty(key);
    }

    private synchronized boolean put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, "MMKV");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
