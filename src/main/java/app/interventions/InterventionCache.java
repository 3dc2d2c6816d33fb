package app.interventions;

import android.content.Context;
import android.util.TypedValue;

import app.handlers.ReportSample;
import app.handlers.SleepReport;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Intervention (CLAS) files and the few schedule/theme helpers that share this name. An EDF's
 * interventions are exported as JSON ({session_id, product_id, event_count, events:[{ts,
 * stim_index, volume_db, phase}]}) to the ".clas" sidecar next to it.
 */
public final class InterventionCache {
    private InterventionCache() {
    }

    /** The interventions JSON next to a recording: "/x/a.edf" gives "/x/a.clas". */
    public static String toInterventionPath(String edfPath) {
        String base = recording.EdfRecorder.basePath(edfPath);
        return base == null ? null : base + ".clas";
    }

    /** Where the exporter writes the interventions JSON of a recording (same rule). */
    public static String resolvePath(String edfPath) {
        return toInterventionPath(edfPath);
    }

    /**
     * Reads an interventions JSON into the report: every event becomes a CLAS event (and an entry
     * of interventions); product_id becomes clasProductId. Events already present are replaced.
     */
    public static void parseInto(JSONObject json, SleepReport report) {
        JSONArray events = json.optJSONArray("events");
        ArrayList<ReportSample> clas = new ArrayList<>();
        report.interventions.clear();
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                if (e == null) continue;
                ReportSample sample = new ReportSample(e.optLong("ts", e.optLong("timestampMs", 0L)),
                        e.optInt("stim_index", e.optInt("stimIndex", 0)),
                        (float) e.optDouble("volume_db", e.optDouble("volumeDb", 0.0)),
                        e.optString("phase", ""));
                clas.add(sample);
                report.interventions.add(sample);
            }
        }
        report.clasEvents = clas;
        String product = json.optString("product_id", "");
        if (!product.isEmpty()) {
            report.clasProductId = product;
        }
    }

    /**
     * The bedtime that leaves sleepMinutes before the wake time "HH:mm", wrapped past midnight:
     * 420 minutes before "07:00" is "00:00". An unreadable wake time counts as 07:00.
     */
    public static String computeBedtime(int sleepMinutes, String wakeTime) {
        int wake;
        try {
            String[] parts = wakeTime.split(":");
            wake = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            wake = 7 * 60;
        }
        int bed = ((wake - sleepMinutes) % 1440 + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", bed / 60, bed % 60);
    }

    /** Same as computeBedtime. */
    public static String bedtimeFor(int sleepMinutes, String wakeTime) {
        return computeBedtime(sleepMinutes, wakeTime);
    }

    /** A boolean theme attribute of the context, or def when the theme does not set it. */
    public static boolean getBooleanAttr(Context context, int attr, boolean def) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return def;
    }
}
