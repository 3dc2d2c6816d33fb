package com.brilara.sleeptuning;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.handlers.SleepTask;
import com.cyteria.net.oss.SDKLogManager;
import valnotix.sdk.core.AppSDK;

/**
 * The app's process: records the start time that the start-up checkpoints are measured from, keeps
 * the flags that screens and the session service share, installs the chat button callbacks, asks
 * the headband SDK for its licence and restores the local sleep records from the cloud once a day.
 */
public class BrilaRaApplication extends Application {

    public static BrilaRaApplication instance;
    /** elapsedRealtime at process start; T3/T4 in SleepTuningActivity are measured from here. */
    public static long startElapsedRealtime;
    /** A sleep session (main screen / neural service) is running. */
    public static volatile boolean sleepSessionActive;
    /** A night-owl programme is playing. */
    public static volatile boolean sleepActive;
    /** A quick-sleep or relax programme is playing. */
    public static volatile boolean d;
    public static boolean debugEnabled;
    /** While true the morning page is not opened on return to the foreground. */
    public static volatile boolean suppressMorningPage;

    /** Updated by ChatFabLifecycleCallbacks. */
    public int startedActivityCount;
    public long lastBackgroundTime;

    @Override
    public void onCreate() {
        startElapsedRealtime = SystemClock.elapsedRealtime();
        super.onCreate();
        instance = this;
        Log.w("STARTUP", "T1 Application.onCreate +0ms");
        registerActivityLifecycleCallbacks(new ChatFabLifecycleCallbacks(this));
        // The remote diagnostics log; until it is started every sendLog is dropped.
        SDKLogManager.getInstance().initLogSDK(this);
        // The SDK is initialised by UserManager.onAuthSuccess once its licence is granted.
        AppSDK.getInstance().getAuth(this, new UserManager(this, 0));
        restoreSleepRecordsOncePerDay();
        Log.w("STARTUP", "T2 Application ready +" + (SystemClock.elapsedRealtime() - startElapsedRealtime) + "ms");
    }

    /** SleepTask's default case restores sleep_records from the cloud when the local table is empty. */
    private void restoreSleepRecordsOncePerDay() {
        SharedPreferences prefs = getSharedPreferences("aika_prefs", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(prefs.getString("room_restore_done_date", null))) {
            return;
        }
        new Thread(new SleepTask(this, prefs, today, -1), "RoomCloudRestore").start();
    }
}
