/*
 * Reports deep-test events both to local MyLog output and, under the event name DeepTestUtil, to
 * SDKLogManager, which drops them until it has been initialized.
 */
package com.valnotix.sleep.util;

import com.cyteria.common.util.MyLog;
import com.cyteria.net.oss.SDKLogManager;

/**
 * 深度测试相关的一些工具类
 */
public final class DeepTestUtil {
    private static final String TAG = "DeepTestUtil";

    private DeepTestUtil(){}

    public static void addDeepTestData(float[] arr){
        // A null array counts as length 0, so the message reads length=0 instead of failing.
        int length = (arr == null? 0: arr.length);
        MyLog.d(TAG, "addDeepTestData length="+ length);
        SDKLogManager.getInstance().sendLog(TAG, "addDeepTestData length="+ length);
    }

    public static void addDeepTestTag(String tag){
        MyLog.d(TAG, "addDeepTestTag: "+ (tag == null? "": tag));
        SDKLogManager.getInstance().sendLog(TAG, "addDeepTestTag="+ (tag == null? "": tag));
    }

}
