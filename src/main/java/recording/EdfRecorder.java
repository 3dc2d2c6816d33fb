package recording;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The per-recording stage log (".stage" sidecar of an EDF: "ts_ms,event,v1,v2" lines such as
 * "ts,STAGE,code," and "ts,STIM_VOL,db,") and the path rules that tie the sidecars to their EDF.
 * RecordEventHandler opens the writer when a recording (or auto-segment) starts; stop() closes it.
 */
public final class EdfRecorder {
    public volatile Object writer;
    public final Object running = new AtomicBoolean(false);
    public volatile String path;

    public EdfRecorder() {
    }

    /** Flushes and closes the stage log; safe to call when it is not running. */
    public final synchronized void stop() {
        ((AtomicBoolean) running).set(false);
        Object w = writer;
        writer = null;
        if (w instanceof PrintWriter) {
            try {
                ((PrintWriter) w).flush();
                ((PrintWriter) w).close();
            } catch (Exception e) {
                Log.w("Aika_StageLogger", "stop: " + e.getMessage());
            }
        }
    }

    /**
     * The base of a recording path without its EDF suffix: "/x/a.edf", "/x/a.edf.data" and
     * "/x/a.edf.aika" give "/x/a"; null for null.
     */
    public static String basePath(String edfPath) {
        if (edfPath == null) return null;
        if (edfPath.endsWith(".edf.aika") || edfPath.endsWith(".edf.data")) {
            return edfPath.substring(0, edfPath.length() - 9);
        }
        if (edfPath.endsWith(".edf")) return edfPath.substring(0, edfPath.length() - 4);
        return edfPath;
    }

    /** Where the stage log of this recording is written: "/x/a.edf" gives "/x/a.stage". */
    public static String toStagePath(String edfPath) {
        String base = basePath(edfPath);
        return base == null ? null : base + ".stage";
    }

    /** The stage log of this recording if it exists on disk, else null. */
    public static String findStagePath(String edfPath) {
        String stage = toStagePath(edfPath);
        return stage != null && new File(stage).exists() ? stage : null;
    }

    /**
     * The companion file that makes a recording analysable (its stage log); null when the path
     * is null.
     */
    public static String companionPath(String edfPath) {
        return toStagePath(edfPath);
    }
}
