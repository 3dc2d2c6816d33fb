/*
 * Holds the shared networking and identity state for one NeuralForegroundService, and signs
 * parameter maps. The constructor reads the private "aika_prefs" preferences and the device's
 * ANDROID_ID. It prefers a stored "firebase_uid" as the user id and stamps a session id from the
 * current time. Requests can run through a shared OkHttp client on either of two single-worker
 * executors. signParams is static and uses none of this state.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class ApiSession {
    public final SharedPreferences prefs;
    public final String androidId;
    public final String userId;
    /**
     * Volatile so a value assigned on one thread is seen by the others. It starts as "SID_" plus
     * the local time in yyyyMMdd_HHmm form, so sessions created within the same minute get the
     * same id.
     */
    public volatile String sessionId;

    /**
     * Connects time out after 5 s, reads after 10 s and writes after 30 s, so slow uploads get
     * more room than slow responses.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * One worker with a 20-slot queue. When the worker is busy and the queue is full,
     * DiscardOldestPolicy drops the oldest waiting task to admit the new one, so older queued
     * requests can be lost without notice.
     */
    public final ThreadPoolExecutor requestExecutor = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(20),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    public ApiSession(NeuralForegroundService service) {
        service.getApplicationContext();
        prefs = service.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(service.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String firebaseUid = prefs.getString("firebase_uid", null);
        // An absent uid falls back to the device id, so a user who has no stored uid is keyed per
        // device.
        userId = firebaseUid != null ? firebaseUid : androidId;
        sessionId = "SID_" + new SimpleDateFormat(
                "yyyyMMdd_HHmm",
                Locale.getDefault()).format(new Date());
    }

    // キーをソートした順にキーと値を連結し、SHA-256 の16進文字列を返す
    public static String signParams(LinkedHashMap<String, ?> params) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The TreeSet sorts the keys in natural String order and removes duplicates, so the
            // map's insertion order has no effect on the digest.
            List<String> keys = new ArrayList<>(new TreeSet<>(params.keySet()));
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                digest.update(key.getBytes("UTF-8"));
                // String.valueOf turns a null value into the text "null" before hashing, so a null
                // value does not throw.
                digest.update(String.valueOf(params.get(key))
                        .getBytes("UTF-8"));
            }
            byte[] hashBytes = digest.digest();
            StringBuilder hexBuilder = new StringBuilder();
            int length = hashBytes.length;
            for (int i = 0; i < length; i++) {
                // "%02x" writes each byte as two lowercase hex digits, treating negative bytes as
                // unsigned, so the 32-byte digest becomes 64 characters.
                hexBuilder.append(String.format("%02x", hashBytes[i]));
            }
            return hexBuilder.toString();
        } catch (Exception error) {
            // Any exception, including a null key rejected by the TreeSet, returns an empty string
            // instead of a digest.
            return "";
        }
    }
}
