package com.cyteria.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class MMKVUtil {

    /**
     * Stays null until init. Until then every save is dropped silently and every getter returns
     * its default (0, "" or "default").
     */
    private static MMKV mmkv = null;

    private final static String KEY_IMU_OFFSET = "imu_offset";

    public static void savePhoneNo(String phoneNo) {
        if (null != mmkv) {
            if (!TextUtils.isEmpty(phoneNo)) {
                // Only non-empty input is trimmed. Null is stored as "".
                phoneNo = phoneNo.trim();                        //防护开发人员有时写法为np null.trim()
            }
            mmkv.encode("phoneNo", null == phoneNo ? "" : phoneNo);
        }
    }

    public static void saveLanguage(String language) {
        if (null != mmkv) {
            // Null is stored as "default", the same value getLanguage returns when nothing is
            // stored.
            mmkv.encode("language", null == language ? "default" : language);
        }
    }

    /**
     * before call getUserId, you should call init() first.
     *
     * @return user id
     */
    public static long getUserId() {
        if (null != mmkv) {
            return mmkv.decodeLong("userid", 0);
        }
        return 0;
    }

    public static void saveUserId(long uid) {
        if (null != mmkv) {
            mmkv.encode("userid", uid);
        }
    }

    public static String getPhoneNo() {
        if (null != mmkv) {
            return mmkv.decodeString("phoneNo", "");
        }
        return "";
    }

    public static String getLanguage() {
        if (null != mmkv) {
            return mmkv.decodeString("language", "default");
        }
        return "default";
    }


    /**
     * A null context leaves the store unset. The application context is used when present, with
     * the given context as fallback. Calling init again reassigns the store.
     */
    public static void init(Context context) {
        if (null == context) return;
        Context appContext = context.getApplicationContext();
        MMKV.initialize(null == appContext ? context : appContext);
        // Multi-process mode lets other processes of the app read and write the same "CommonParam"
        // store.
        mmkv = MMKV.mmkvWithID("CommonParam", MMKV.MULTI_PROCESS_MODE);
    }

    public static void saveIMUOffset(String imuOffset) {
        if (null != mmkv) {
            mmkv.encode(KEY_IMU_OFFSET, null == imuOffset ? "" : imuOffset);
        }
    }

    public static String getIMUOffset() {
        if (null != mmkv) {
            return mmkv.decodeString(KEY_IMU_OFFSET, "");
        }
        return "";
    }
}
