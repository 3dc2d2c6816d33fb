package trace;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The closed-loop (CLAS) trace of a recording: the ".trace" sidecar of an EDF, one
 * "ts_ms,event,fields" line per event (SESSION_START, SO_CANDIDATE, POSTURE_CHANGE ...).
 * RecordEventHandler opens the writer and makes the instance {@link #active}; {@link #log} writes to
 * it from any thread. The same object also carries a pending closed-loop session start through the
 * EEG quality check (ProgressDialogFragment.listener): controller, item and extra are the
 * arguments of SleepSessionController.startSession.
 */
public final class ClasTraceLogger {
    /** The trace that log() writes to; null when no recording is running. */
    public static volatile ClasTraceLogger active;

    public volatile Object writer;
    public final Object running = new AtomicBoolean(false);
    public int eventCount;

    public final Object controller;
    public final Object item;
    public final int extra;

    public ClasTraceLogger() {
        this(null, null, 0);
    }

    public ClasTraceLogger(Object controller, Object item, int extra) {
        this.controller = controller;
        this.item = item;
        this.extra = extra;
    }

    /** Writes one event line to the active trace; without an active, running trace it only logs. */
    public static void log(String event, Object fields) {
        ClasTraceLogger trace = active;
        String text = fields == null ? "" : String.valueOf(fields);
        if (trace == null) {
            Log.d("Aika_ClasTrace", event + " " + text);
            return;
        }
        synchronized (trace) {
            if (!((AtomicBoolean) trace.running).get() || !(trace.writer instanceof PrintWriter)) {
                return;
            }
            PrintWriter w = (PrintWriter) trace.writer;
            // Commas inside the fields would split the CSV column, so they become semicolons.
            w.println(System.currentTimeMillis() + "," + event + "," + text.replace(',', ';'));
            trace.eventCount++;
            // The writer has no autoFlush; every 20 events reach the disk together.
            if (trace.eventCount % 20 == 0) {
                w.flush();
            }
        }
    }

    /** Flushes and closes the trace file. */
    public final synchronized void stop() {
        ((AtomicBoolean) running).set(false);
        Object w = writer;
        writer = null;
        if (w instanceof PrintWriter) {
            try {
                ((PrintWriter) w).flush();
                ((PrintWriter) w).close();
            } catch (Exception e) {
                Log.w("Aika_ClasTrace", "stop: " + e.getMessage());
            }
        }
        if (active == this) {
            active = null;
        }
    }

    /** The EEG quality check before a closed-loop session was cancelled: the session is not started. */
    public final void onCancelled() {
        Log.i("Aika_ClasTrace", "EEG quality check cancelled; closed-loop session not started (minutes=" + extra + ")");
        log("EEG_CHECK_CANCELLED", "minutes=" + extra);
    }

    /** Where the trace of this recording is written: "/x/a.edf" gives "/x/a.trace". */
    public static String toTracePath(String edfPath) {
        String base = recording.EdfRecorder.basePath(edfPath);
        return base == null ? null : base + ".trace";
    }

    /** The trace of this recording if it exists on disk, else null. */
    public static String findTracePath(String edfPath) {
        String trace = toTracePath(edfPath);
        return trace != null && new File(trace).exists() ? trace : null;
    }
}
