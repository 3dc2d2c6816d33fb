package policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilara.sleeptuning.JsonResultCallback;
import com.brilara.sleeptuning.JsonResultHolder;

import org.json.JSONObject;

import app.akp.SegmentsCallback;
import app.launch.ActivityHelper;
import epoch.Segment;

import session.SleepSessionRecord;

/**
 * Where the app keeps the state of the last sleep session ("aika_session_v1": mode, started_at,
 * ended_at, played_sec, morning_shown) and decides whether the user has been through set-up and
 * whether the morning page is due.
 */
public final class SleepPolicy {

    public static final String SESSION_PREFS = "aika_session_v1";
    /** Completed guides are counted here by the experience tracker (count_guide_completed). */
    public static final String EXPERIENCE_PREFS = "aika_experience_track";

    private SleepPolicy() {}

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    /** The last session as stored; fields are 0/false/null when none was stored. */
    public static SleepSessionRecord loadSession(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SleepSessionRecord record = new SleepSessionRecord();
        record.mode = prefs.getString("mode", null);
        record.startedAt = prefs.getLong("started_at", 0L);
        record.endedAt = prefs.getLong("ended_at", 0L);
        record.playedSec = prefs.getLong("played_sec", 0L);
        record.morningShown = prefs.getBoolean("morning_shown", false);
        return record;
    }

    /** Due after a session was started and the morning page has not been shown for it yet. */
    public static boolean shouldShowMorningPage(SharedPreferences sessionPrefs) {
        return sessionPrefs.getLong("started_at", 0L) > 0L
                && !sessionPrefs.getBoolean("morning_shown", false);
    }

    /** The set-up state: how many guided intros the user has completed. */
    public static long loadSetupState(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(EXPERIENCE_PREFS, Context.MODE_PRIVATE)
                .getLong("count_guide_completed", 0L);
    }

    /** Set up once the guided intro has been completed at least once. */
    public static boolean isSetupComplete(long completedGuides) {
        return completedGuides > 0L;
    }

    // ── Programme scripts ────────────────────────────────────────────────────

    /**
     * Loads the programme script named key (akp/&lt;key&gt;.akp: a product id or a session programme
     * such as "night_owl_sleep") on a worker thread and hands it to
     * the callback on the main thread; null when the programme has no script, so the screen
     * falls back to its segment session (fetchSession). Nothing is delivered to a destroyed screen.
     */
    public static void startMode(Activity activity, String key, JsonResultCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject[] result = {null};
            ActivityHelper.fetchJson(activity, key, new JsonResultHolder(result, 0));
            main.post(() -> {
                // A screen closed meanwhile must not start playing.
                if (!activity.isDestroyed()) {
                    callback.onResult(result[0]);
                }
            });
        }, "ProgrammeScript").start();
    }

    /**
     * Loads the synthesis segments of the programme key ("segments" of akp/&lt;key&gt;.akp) and
     * passes them to the callback on the main thread, then reports completion. Without segments
     * only the completion is reported, and the engine plays its built-in profile.
     */
    public static void fetchSession(Activity activity, String key, SegmentsCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject[] result = {null};
            ActivityHelper.fetchJson(activity, key, new JsonResultHolder(result, 0));
            Segment[] segments = null;
            if (result[0] != null) {
                try {
                    segments = ActivityHelper.parseSegments(result[0].optJSONArray("segments"));
                } catch (Exception e) {
                    Log.w("SleepPolicy", "segments of " + key + " unreadable: " + e.getMessage());
                }
            }
            final Segment[] found = segments;
            main.post(() -> {
                if (activity.isDestroyed()) return;
                if (found != null && found.length > 0) {
                    callback.onSegments(found);
                }
                callback.onComplete();
            });
        }, "ProgrammeSegments").start();
    }
}
