/*
 * Sends app log events to a remote log service through one shared LogProducerClient. getInstance
 * always returns the single instance held by the nested Holder class. initLogSDK must succeed
 * before anything is sent, because both sendLog overloads drop events while the client is null.
 * initLogSDK builds the client once under the instance lock, records the user's phone number or
 * user id, and sets up a buffer file under DefaultData.LOG_PATH. Each event becomes one record
 * holding the event name as a key, a time and the user.
 */
package com.cyteria.net.oss;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.cyteria.common.DefaultData;
import com.cyteria.common.util.MMKVUtil;
import com.cyteria.common.util.TimeUtil;

import java.io.File;
import java.util.Date;

public class SDKLogManager {
    private static final String TAG = "SDKLogManager";

    /**
     * Null until initLogSDK succeeds; sendLog checks it to decide whether to drop an event, and
     * initLogSDK checks it so the client is built only once.
     */
    private LogProducerClient client;
    /**
     * Assigned only inside initLogSDK, so a phone number or user id stored in MMKV after
     * initialization is not picked up.
     */
    private String user;

    private SDKLogManager() {

    }

    /**
     * Holder is loaded on the first call, so the instance is created lazily, and JVM class
     * initialization creates it exactly once.
     */
    public static SDKLogManager getInstance() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        private static final SDKLogManager INSTANCE = new SDKLogManager();

        private Holder() {}
    }


    public void initLogSDK(Context context) {
        synchronized(this) {
            // A null context or an existing client returns with no change; after a failed init the
            // client stays null, so a later call tries again.
            if(context == null || client != null) return;

            user = MMKVUtil.getPhoneNo();
            // Example: with no stored phone number and user id 42, user becomes "42".
            if(TextUtils.isEmpty(user)) user = String.valueOf(MMKVUtil.getUserId());

            try{
                // The directory must exist before the client is built, because the persistent
                // buffer file configured below sits inside it.
                File file = new File(DefaultData.LOG_PATH);
                if (!file.exists()) {
                    file.mkdirs();
                }

                LogProducerConfig config = new LogProducerConfig(
                        context.getApplicationContext(),
                        "https://cn-guangzhou.log.aliyuncs.com",
                        "rl-test-log",
                        "rl_android_release",
                        "YOUR_ACCESS_KEY_ID",
                        "YOUR_ACCESS_KEY_SECRET");


                // The packet limits are 1024 * 1024 = 1,048,576 bytes and 1024 logs, with a
                // timeout value of 3000; the buffer limit below is 64 * 1024 * 1024 = 67,108,864
                // bytes.
                config.setTopic("android_log");
                config.setPacketLogBytes(1024 * 1024);
                config.setPacketLogCount(1024);
                config.setPacketTimeout(3000);
                config.setMaxBufferLimit(64 * 1024 * 1024);
                config.setSendThreadCount(1);
                config.setConnectTimeoutSec(10);
                config.setSendTimeoutSec(10);
                config.setDestroyFlusherWaitSec(2);
                config.setDestroySenderWaitSec(2);
                config.setCompressType(1);
                config.setNtpTimeOffset(3);
                // 7 * 24 * 3600 = 604,800, the number of seconds in seven days.
                config.setMaxLogDelayTime(7 * 24 * 3600);
                config.setDropDelayLog(0);
                config.setDropUnauthorizedLog(0);
                // Persistence writes log_data.dat under LOG_PATH, with limits of 10 files,
                // 1,048,576 bytes per file and 65,536 logs.
                config.setPersistent(1);
                config.setPersistentFilePath(DefaultData.LOG_PATH + File.separator + "log_data.dat");
                config.setPersistentForceFlush(0);
                config.setPersistentMaxFileCount(10);
                config.setPersistentMaxFileSize(1024 * 1024);
                config.setPersistentMaxLogCount(65536);
                // Send results reach this callback, which takes no action on them.
                LogProducerCallback callback = (resultCode, requestId, errorMessage, logBytes, compressedBytes) ->{

                };
                client = new LogProducerClient(config, callback);


                // Runs after client is assigned, so this startup event passes the null check in
                // sendLog.
                sendLog("APP", "startRun");
            }catch (LogProducerException e){
                // On failure the error is logged and client stays null, so every later event is
                // dropped until a retry succeeds.
                android.util.Log.e(TAG, "initLogSDK failed", e);
            }
        }
    }

    /**
     * Builds one record: the event name maps to the content (null becomes empty), "time" to the
     * current time from TimeUtil, and "user" to the stored user or an empty string. For example,
     * sendLog("APP", "startRun") yields APP=startRun plus time and user.
     */
    public void sendLog(final String event, final String content){
        if(client == null) return;

        Log log = new Log();
        log.putContent(event, content == null? "": content);
        log.putContent("time", TimeUtil.getCurrentTimeS());
        log.putContent("user", (TextUtils.isEmpty(user)? "": user));
        client.addLog(log);
    }

    /**
     * Builds the same record as the two-argument form, except that the time field comes from
     * formatting the given Date instead of the current time.
     */
    public void sendLog(final String event, final String content, Date time){
        if(client == null) return;

        Log log = new Log();
        log.putContent(event, content == null? "": content);
        log.putContent("time", TimeUtil.formatTimeS(time));
        log.putContent("user", (TextUtils.isEmpty(user)? "": user));
        client.addLog(log);
    }

}
