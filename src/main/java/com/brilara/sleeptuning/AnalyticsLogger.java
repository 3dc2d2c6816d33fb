/*
 * Gathers static helpers that the app's screens call directly, plus one abstract calibration hook.
 * A sleep report flows through reportToJson into exportReportJson as an indented JSON file. A
 * screen's scroll content flows through captureScrollView into savePngToGallery or savePdfReport.
 * EDF input is read in two calls on the same stream: readEdfHeader consumes exactly the header,
 * which leaves the stream at the first data record for readSignalSamples. Diagnostics and usage
 * counters live in two SharedPreferences files, and a process-wide busy state lives in four
 * volatile static fields that isBusy reads and releaseBusy lowers.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.ArousalStateDef;
import app.handlers.ReportSample;
import app.handlers.SleepReport;
import androidx.core.widget.ImageViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: window setup, report export, EDF reading, diagnostics preferences and bottom navigation.
 */
public abstract class AnalyticsLogger {

    /**
     * Number of holds still open; isBusy treats any value above zero as busy, and releaseBusy
     * never lets it drop below zero.
     */
    public static volatile int busyCount;
    /**
     * Wall-clock time of the latest release or forced release; isBusy keeps reporting busy for 500
     * ms after it.
     */
    public static volatile long lastReleaseMs;
    /**
     * Wall-clock deadline before which isBusy reports busy even with no open hold; a value of zero
     * is always already past, so it never keeps the state busy.
     */
    public static volatile long busyUntilMs;
    /**
     * Wall-clock start of the current hold; isBusy applies the 30-minute forced release only when
     * this is above zero.
     */
    public static volatile long busySinceMs;

    /** Sleep-onset feeling options: string resource id and category key. */
    public static final ArousalStateDef[] SLEEP_ONSET_FEELINGS = new ArousalStateDef[]{
            new ArousalStateDef(R.string.onset_restless, "restless"),
            new ArousalStateDef(R.string.onset_tired_but_wired, "tired_but_wired"),
            new ArousalStateDef(R.string.onset_agitated, "agitated"),
            new ArousalStateDef(R.string.onset_mind_quieted, "gradually_quiet"),
            new ArousalStateDef(R.string.onset_sudden_silence, "sudden_quiet"),
            new ArousalStateDef(R.string.onset_on_the_edge, "on_the_edge"),
            new ArousalStateDef(R.string.onset_drifting, "gradually_quiet"),
            new ArousalStateDef(R.string.onset_switched_off, "sudden_quiet"),
            new ArousalStateDef(R.string.onset_almost_asleep, "almost_asleep"),
            new ArousalStateDef(R.string.onset_fell_suddenly, "fell_suddenly"),
            new ArousalStateDef(R.string.onset_almost_then_woke, "almost_asleep"),
            new ArousalStateDef(R.string.onset_never_asleep, "never_entered"),
            new ArousalStateDef(R.string.onset_half_awake, "partial_feel"),
            new ArousalStateDef(R.string.onset_aware_of_room, "partial_feel"),
            new ArousalStateDef(R.string.onset_awake_all_night, "never_entered"),
            new ArousalStateDef(R.string.onset_thoughts_stopped, "sudden_quiet"),
            new ArousalStateDef(R.string.onset_dreamlike, "partial_feel"),
            new ArousalStateDef(R.string.onset_body_heavy, "gradually_quiet"),
            new ArousalStateDef(R.string.onset_breath_slowed, "gradually_quiet"),
            new ArousalStateDef(R.string.onset_hovering, "on_the_edge"),
    };

    /**
     * Lets content draw behind the status and navigation bars by making both transparent; on API
     * 28 and newer it also lets the window extend into a display cutout on the short edges, an
     * attribute older releases lack.
     */
    public static void makeBarsTransparent(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= 28) {
            // The params are read, changed and passed back through setAttributes, which is what
            // applies the cutout mode to the window.
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);
        }
    }

    /**
     * The only abstract member: a subclass maps the given raw value to the returned one, and none
     * of the static helpers here call it.
     */
    public abstract double applyCalibration(double mdbsplRaw);

    /** Serializes a sleep report to JSON. */
    public static JSONObject reportToJson(SleepReport report) throws JSONException {
        JSONObject json = new JSONObject();
        // The report's identifier is stored under the key "date", and exportReportJson later
        // reduces the same identifier to its digits for the file name.
        json.put("date", report.reportId);
        json.put("totalScore", report.totalScore);
        json.put("sleepDuration", report.sleepDuration);
        json.put("startTime", report.startTime);
        json.put("endTime", report.endTime);
        json.put("sleepLatencyMin", report.sleepLatencyMin);
        json.put("arousalCount", report.arousalCount);
        json.put("arousalTotalMinutes", report.arousalTotalMinutes);
        json.put("turnoverCount", report.turnoverCount);
        json.put("ahiIndex", report.ahiIndex);
        json.put("apneaSeverity", report.apneaSeverity);
        json.put("apneaTotalMin", report.apneaTotalMin);
        json.put("aiSummary", report.aiSummary);
        json.put("snoreMaxDb", report.snoreMaxDb);
        json.put("snoreAvgDb", report.snoreAvgDb);
        json.put("snoreDurationMin", report.snoreDurationMin);
        json.put("snoreFreqPerHour", report.snoreFreqPerHour);
        json.put("sleepEfficiencyPct", report.sleepEfficiencyPct);
        json.put("ageYears", report.ageYears);
        String gender = report.gender;
        // Null strings are written as placeholders rather than left out: gender and clasProductId
        // become empty strings and stagingSource becomes "UNKNOWN", so each of these keys is
        // always present in the output.
        json.put("gender", gender == null ? "" : gender);
        json.put("microArousalCount", report.microArousalCount);
        String stagingSource = report.stagingSource;
        json.put("stagingSource", stagingSource == null ? "UNKNOWN" : stagingSource);
        String clasProductId = report.clasProductId;
        json.put("clasProductId", clasProductId != null ? clasProductId : "");
        json.put("isEegBreathing", report.isEegBreathing);
        json.put("breathingRateAvg", report.breathingRateAvg);
        json.put("isMicSnore", report.isMicSnore);

        // A null timeline becomes an empty array, but each element is unboxed with intValue, so a
        // list holding a null element throws NullPointerException.
        JSONArray hypnogram = new JSONArray();
        if (report.hypnogramTimeline != null) {
            for (Integer stage : report.hypnogramTimeline) {
                hypnogram.put(stage.intValue());
            }
        }
        json.put("hypnogramTimeline", hypnogram);

        JSONObject stageMinutes = new JSONObject();
        // Unlike the timelines, the four maps are iterated without a null check, so stageMinutes,
        // postureRatios, snoreLoudnessDist and apneaDistribution must be non-null; their values
        // are put into the JSON unchanged.
        for (Map.Entry<String, ?> entry : report.stageMinutes.entrySet()) {
            stageMinutes.put(entry.getKey(), entry.getValue());
        }
        json.put("stageMinutes", stageMinutes);

        JSONArray posture = new JSONArray();
        if (report.postureTimeline != null) {
            for (Integer value : report.postureTimeline) {
                posture.put(value.intValue());
            }
        }
        json.put("postureTimeline", posture);

        JSONObject postureRatios = new JSONObject();
        for (Map.Entry<String, ?> entry : report.postureRatios.entrySet()) {
            postureRatios.put(entry.getKey(), entry.getValue());
        }
        json.put("postureRatios", postureRatios);

        JSONArray snoreTimeline = new JSONArray();
        if (report.snoreTimelineDb != null) {
            for (Integer value : report.snoreTimelineDb) {
                snoreTimeline.put(value.intValue());
            }
        }
        json.put("snoreTimelineDb", snoreTimeline);

        JSONObject loudness = new JSONObject();
        for (Map.Entry<String, ?> entry : report.snoreLoudnessDist.entrySet()) {
            loudness.put(entry.getKey(), entry.getValue());
        }
        json.put("snoreLoudnessDist", loudness);

        JSONObject apnea = new JSONObject();
        for (Map.Entry<String, ?> entry : report.apneaDistribution.entrySet()) {
            apnea.put(entry.getKey(), entry.getValue());
        }
        json.put("apneaDistribution", apnea);

        // Each event's fields are renamed on the way out: index becomes stimIndex, value becomes
        // volumeDb and label becomes phase.
        JSONArray events = new JSONArray();
        if (report.clasEvents != null) {
            for (ReportSample event : report.clasEvents) {
                JSONObject eventJson = new JSONObject();
                eventJson.put("timestampMs", event.timestampMs);
                eventJson.put("stimIndex", event.index);
                eventJson.put("volumeDb", event.value);
                eventJson.put("phase", event.label);
                events.put(eventJson);
            }
        }
        json.put("clasEvents", events);
        return json;
    }

    // ── EDF (European Data Format) ───────────────────────────────────────────

    /**
     * Reads an EDF header. Numeric fields that cannot be parsed become 0.
     */
    public static SleepRecord readEdfHeader(InputStream is) throws IOException {
        // The header is a run of fixed-width ASCII fields read in file order, because the stream
        // cannot seek; a numeric field that fails to parse becomes 0 here instead of throwing, and
        // a record count of 0 then makes readSignalSamples return an empty array.
        SleepRecord edfHeader = new SleepRecord();
        edfHeader.entries = new ArrayList<>();

        // Version, patient and recording fields and the start date are discarded; the next 8-byte
        // field, the start time, is what ends up in label.
        readAsciiField(8, is);
        readAsciiField(80, is);
        readAsciiField(80, is);
        readAsciiField(8, is);
        edfHeader.label = readAsciiField(8, is).trim();
        // The header-size field is parsed and its value discarded; the reads below consume exactly
        // 256 + 256 × signals bytes, the EDF header size, whatever this field says.
        String headerBytes = readAsciiField(8, is);
        try {
            Integer.parseInt(headerBytes.trim());
        } catch (NumberFormatException ignored) {
        }
        // Skips the 44 reserved bytes of the main header.
        skipFully(is, 44);
        String recordCountField = readAsciiField(8, is);
        // An unparseable record count stays 0, while a count of -1, which EDF uses when the number
        // of records is unknown, is kept and sends readSignalSamples into its read-until-end
        // branch.
        int recordCount = 0;
        try {
            recordCount = Integer.parseInt(recordCountField.trim());
        } catch (NumberFormatException ignored) {
        }
        edfHeader.count = recordCount;
        // ratio receives the data record duration in seconds, parsed as a double because EDF
        // allows fractional durations such as 0.5.
        edfHeader.ratio = parseDoubleOrZero(readAsciiField(8, is));
        String signalCountField = readAsciiField(4, is);
        int nSignals = 0;
        try {
            nSignals = Integer.parseInt(signalCountField.trim());
        } catch (NumberFormatException ignored) {
        }
        // The signal count is stored in durationMin, and readSignalSamples reads it back from
        // there as the number of signals per data record.
        edfHeader.durationMin = nSignals;

        // Each per-signal field is read for all signals before the next field starts, matching the
        // EDF layout, which lists every signal's label, then every signal's transducer, and so on.
        for (int i = 0; i < nSignals; i++) edfHeader.entries.add(new SleepMetrics());

        for (int i = 0; i < nSignals; i++) edfHeader.entries.get(i).name = readAsciiField(16, is).trim();
        // Transducer type and physical dimension are not kept
        for (int i = 0; i < nSignals; i++) readAsciiField(80, is);
        for (int i = 0; i < nSignals; i++) readAsciiField(8, is);
        // value1 and value2 take the physical minimum and maximum, value3 and value4 the digital
        // minimum and maximum; readSignalSamples combines all four into its linear scaling.
        for (int i = 0; i < nSignals; i++) edfHeader.entries.get(i).value1 = parseDoubleOrZero(readAsciiField(8, is));
        for (int i = 0; i < nSignals; i++) edfHeader.entries.get(i).value2 = parseDoubleOrZero(readAsciiField(8, is));
        for (int i = 0; i < nSignals; i++) edfHeader.entries.get(i).value3 = parseDoubleOrZero(readAsciiField(8, is));
        for (int i = 0; i < nSignals; i++) edfHeader.entries.get(i).value4 = parseDoubleOrZero(readAsciiField(8, is));
        // Prefiltering is not kept
        for (int i = 0; i < nSignals; i++) readAsciiField(80, is);
        // Samples per data record for each signal; at 2 bytes per sample these counts fix where
        // each signal's block sits inside a record.
        for (int i = 0; i < nSignals; i++) {
            String samplesField = readAsciiField(8, is);
            int samples = 0;
            try {
                samples = Integer.parseInt(samplesField.trim());
            } catch (NumberFormatException ignored) {
            }
            edfHeader.entries.get(i).sampleCount = samples;
        }
        // Skipping the 32 reserved bytes per signal leaves the stream at the first data record,
        // which is where readSignalSamples must start.
        for (int i = 0; i < nSignals; i++) skipFully(is, 32);

        return edfHeader;
    }

    /**
     * Obtains all EDF data for a specified signal.
     */
    public static float[] readSignalSamples(InputStream is, SleepRecord header, int signalIdx) throws IOException {
        // Returns the chosen signal in physical units, in order across all records; is must be the
        // stream readEdfHeader just consumed, with nothing read in between.
        int nSignals = header.durationMin;
        int nRecords = header.count;
        // Rejects an index outside the parsed entries, and a signal count larger than the entry
        // list, which would make the per-record loops index past the list.
        if (signalIdx < 0 || signalIdx >= header.entries.size() || nSignals > header.entries.size()) {
            throw new IOException("Invalid EDF signal index");
        }
        // Each sample is a 2-byte integer, so a record's size is the sum of sampleCount × 2 over
        // all signals; with three signals of 256, 256 and 1 samples that is 1026 bytes, and signal
        // 1's block starts at offset 512.
        long bytesPerRecord = 0;
        for (SleepMetrics entry : header.entries) {
            if (entry.sampleCount < 0) throw new IOException("Invalid EDF sample count");
            bytesPerRecord += (long) entry.sampleCount * 2;
        }
        if (bytesPerRecord > Integer.MAX_VALUE) throw new IOException("EDF data record too large");
        int targetSampleCount = header.entries.get(signalIdx).sampleCount;
        float[] result;

        // EDF marks an unknown record count as -1; this branch reads one whole record at a time
        // into rawData and picks out the target block, collecting values in a list because the
        // final length is not known.
        if (nRecords < 0) {
            // Unknown record count: read whole data records until EOF.
            int totalBytesPerRecord = (int) bytesPerRecord;
            // With a zero-size record the inner read loop would never advance, so an empty result
            // is returned at once.
            if (totalBytesPerRecord == 0) return new float[0];
            java.util.ArrayList<Float> dynamicList = new java.util.ArrayList<>(256 * 1024);
            byte[] rawData = new byte[totalBytesPerRecord];
            while (true) {
                int totalRead = 0;
                while (totalRead < totalBytesPerRecord) {
                    int read = is.read(rawData, totalRead, totalBytesPerRecord - totalRead);
                    if (read < 0) break;
                    totalRead += read;
                }
                // A trailing partial record ends the loop and its bytes are dropped; end of stream
                // exactly at a record boundary ends it the same way.
                if (totalRead < totalBytesPerRecord) break;

                int offset = 0;
                for (int i = 0; i < nSignals; i++) {
                    int sc = header.entries.get(i).sampleCount;
                    if (i == signalIdx) {
                        for (int s = 0; s < sc; s++) {
                            byte b1 = rawData[offset + s * 2];
                            byte b2 = rawData[offset + s * 2 + 1];
                            byte[] bytes = new byte[]{b1, b2};
                            // Samples are little-endian 16-bit two's complement values, as EDF
                            // specifies.
                            short raw = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort();
                            // Linear map from the digital range to the physical range: with
                            // digital −32768..32767 and physical −500..500, a raw 0 gives (0 +
                            // 32768) × 1000 / 65535 − 500 ≈ 0.0076.
                            double physical = (raw - header.entries.get(signalIdx).value3) *
                                    ((header.entries.get(signalIdx).value2 - header.entries.get(signalIdx).value1) /
                                     (header.entries.get(signalIdx).value4 - header.entries.get(signalIdx).value3)) +
                                    header.entries.get(signalIdx).value1;
                            dynamicList.add((float) physical);
                        }
                    }
                    // The offset advances past every signal's block, so the target block is found
                    // at the same position in each record.
                    offset += sc * 2;
                }
            }
            result = new float[dynamicList.size()];
            for (int i = 0; i < dynamicList.size(); i++) result[i] = dynamicList.get(i);
            dynamicList.size();
            dynamicList.size();
            return result;
        }

        // With a known count the output holds samples per record × records, for example 256 × 3600
        // = 921600 floats, and a count of 0 gives an empty array; the product is taken as a long
        // and checked before the int cast so it cannot wrap.
        long totalSamples = (long) targetSampleCount * nRecords;
        if (totalSamples > Integer.MAX_VALUE) throw new IOException("EDF signal too large");
        result = new float[(int) totalSamples];
        int pos = 0;

        // The target signal is read two bytes at a time straight into the result while other
        // signals' blocks are skipped, so no whole record is buffered; an early end of stream
        // throws rather than returning a short array.
        byte[] s16Buf = new byte[2];
        for (int r = 0; r < nRecords; r++) {
            for (int i = 0; i < nSignals; i++) {
                int sc = header.entries.get(i).sampleCount;
                if (i == signalIdx) {
                    for (int s = 0; s < sc; s++) {
                        int totalRead = 0;
                        while (totalRead < 2) {
                            int read = is.read(s16Buf, totalRead, 2 - totalRead);
                            if (read < 0) throw new IOException("Unexpected EOF in EDF");
                            totalRead += read;
                        }
                        short raw = java.nio.ByteBuffer.wrap(s16Buf).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort();
                        double physical = (raw - header.entries.get(signalIdx).value3) *
                                ((header.entries.get(signalIdx).value2 - header.entries.get(signalIdx).value1) /
                                 (header.entries.get(signalIdx).value4 - header.entries.get(signalIdx).value3)) +
                                header.entries.get(signalIdx).value1;
                        result[pos++] = (float) physical;
                    }
                } else {
                    // skipFully also throws on end of stream, so a file truncated inside another
                    // signal's block fails here too.
                    skipFully(is, (long) sc * 2);
                }
            }
        }
        return result;
    }

    // ── Date Formatting Utilities ─────────────────────────────────────────────

    /** Convert a raw recording identifier (timestamp[.edf[.data]] or already-formatted) to a pretty date. */
    public static String formatRecordingDate(String rawTitle) {
        // Produces "yyyy-MM-dd HH:mm" text when a timestamp can be recognized; null gives an empty
        // string.
        if (rawTitle == null) return "";
        // Strip the directory path
        int sep = rawTitle.lastIndexOf('/');
        if (sep >= 0) rawTitle = rawTitle.substring(sep + 1);
        // Drop the 'tmp_' prefix
        if (rawTitle.startsWith("tmp_")) rawTitle = rawTitle.substring(4);

        try {
            // Prefixed legacy names carry a parseable timestamp after the prefix
            if (rawTitle.startsWith("Aika_")) {
                // The part after the five-character prefix goes through parseRecordingDate, which
                // strips EDF extensions and accepts two timestamp layouts; a null result falls
                // through to the next check.
                String tsPart = rawTitle.substring(5);
                Date parsed = parseRecordingDate(tsPart);
                if (parsed != null) {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(parsed);
                }
            }
            // Names starting with 'yyyy_MM_dd_HHmm'
            if (rawTitle.matches("\\d{4}_\\d{2}_\\d{2}_\\d{4}.*")) {
                String ts = rawTitle.substring(0, 15);
                Date parsed = new java.text.SimpleDateFormat("yyyy_MM_dd_HHmm", java.util.Locale.US).parse(ts);
                if (parsed != null) {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(parsed);
                }
            }
        } catch (Exception ignored) {}

        // Fallback: return the first 10 characters
        return rawTitle.substring(0, Math.min(10, rawTitle.length()));
    }

    // ── Diagnostics preferences ──────────────────────────────────────────────

    /** Increments a diagnostics counter and records when it last changed. */
    public static void incrementDiagCounter(Context context, String key) {
        // A null context makes the call do nothing; key must be non-null, because its companion
        // timestamp key is built with concat.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("clas_diag", Context.MODE_PRIVATE);
            // A missing counter starts from 0, so the first call stores 1; every call also writes
            // key + "_ts" with the current time, and apply writes to disk in the background while
            // later reads in this process already see the new values.
            int count = prefs.getInt(key, 0);
            prefs.edit().putInt(key, count + 1).putLong(key.concat("_ts"), System.currentTimeMillis()).apply();
        }
    }

    /** Sets a diagnostics value to 1 and records when it was set. */
    public static void markDiagEvent(Context context, String key) {
        // Unlike incrementDiagCounter this overwrites any earlier count with 1, so repeated calls
        // change only the timestamp.
        if (context != null) {
            context.getSharedPreferences("clas_diag", Context.MODE_PRIVATE).edit().putInt(key, 1)
                    .putLong(key.concat("_ts"), System.currentTimeMillis()).apply();
        }
    }

    /**
     * Stores a flag plus its key + "_ts" time; a null context or key makes the call do nothing.
     */
    public static void putDiagBoolean(Context context, String key, boolean value) {
        if (context != null && key != null) {
            context.getSharedPreferences("clas_diag", Context.MODE_PRIVATE).edit().putBoolean(key, value)
                    .putLong(key.concat("_ts"), System.currentTimeMillis()).apply();
        }
    }

    public static void putDiagString(Context context, String key, String value) {
        if (context != null && key != null) {
            // A null value is stored as an empty string, so a key written here never reads back as
            // null.
            context.getSharedPreferences("clas_diag", Context.MODE_PRIVATE).edit().putString(key, value == null ? "" : value)
                    .putLong(key.concat("_ts"), System.currentTimeMillis()).apply();
        }
    }

    // ── Busy state ───────────────────────────────────────────────────────────

    /**
     * True while a hold is active, within 500 ms after the last release, or before busyUntilMs.
     * A hold older than 30 minutes is force-released.
     */
    public static boolean isBusy() {
        long now = System.currentTimeMillis();
        // An open hold reports busy unless it began over 30 minutes (1800000 ms) ago; then the
        // count is cleared and the release time set to now, so this call returns false but calls
        // in the next 500 ms report busy again.
        if (busyCount > 0) {
            if (busySinceMs > 0L && now - busySinceMs > 1800000L) {
                busyCount = 0;
                lastReleaseMs = now;
                return false;
            }
            return true;
        }
        // For 500 ms after a release busy is still reported, so a hold released and taken again
        // within that gap never reads as idle.
        if (now - lastReleaseMs < 500L) {
            return true;
        }
        // With no hold and no recent release, busyUntilMs acts as a timed hold: set 2000 ms ahead,
        // it keeps the result true for those 2 seconds.
        return now < busyUntilMs;
    }

    public static void releaseBusy() {
        // Extra releases cannot push the count below zero, and each release, even with no open
        // hold, restarts the 500 ms grace period in isBusy.
        busyCount = Math.max(0, busyCount - 1);
        lastReleaseMs = System.currentTimeMillis();
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    /** Brings the target activity to the front without a transition animation. */
    public static void openActivity(BaseActivity activity, Class<?> target) {
        Intent intent = new Intent(activity, target);
        // REORDER_TO_FRONT brings an existing instance of the target in this task to the front
        // instead of creating another; if none exists a new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        // Passing 0 for both animations right after startActivity suppresses the transition for
        // this launch.
        activity.overridePendingTransition(0, 0);
    }

    /** Colors a bottom-navigation item's icon and labels as selected or unselected. */
    public static void styleNavItem(View root, int itemId, int iconId, boolean selected) {
        // Selected and unselected items get one of two fixed colors, applied both to the icon tint
        // and to the label text.
        int color = Color.parseColor(selected ? "#03DAC5" : "#808B96");
        // The item view must be a LinearLayout, or the cast throws ClassCastException; if it is
        // missing, nothing is styled, not even the icon.
        ViewGroup item = (LinearLayout) root.findViewById(itemId);
        if (item == null) {
            return;
        }
        // The icon is looked up from root rather than from the item, so it may sit anywhere inside
        // the navigation view.
        ImageView icon = (ImageView) root.findViewById(iconId);
        if (icon != null) {
            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color));
        }
        // Only direct TextView children of the item are recolored; text nested deeper keeps its
        // color.
        for (int i = 0; i < item.getChildCount(); i++) {
            View child = item.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    /**
     * Marks home as the selected item and gives each of the three items a click listener; a layout
     * without bottom_nav is left untouched.
     */
    public static void setupBottomNav(BaseActivity activity) {
        View nav = activity.findViewById(R.id.bottom_nav);
        if (nav == null) {
            return;
        }
        styleNavItem(nav, R.id.nav_home, R.id.nav_home_icon, true);
        styleNavItem(nav, R.id.nav_feed, R.id.nav_feed_icon, false);
        styleNavItem(nav, R.id.nav_profile, R.id.nav_profile_icon, false);
        // Once bottom_nav exists, all three item ids must be inside it, because each findViewById
        // result is used without a null check; feed and profile get NavClickListener with 0 and 1
        // respectively.
        nav.findViewById(R.id.nav_home).setOnClickListener(new NoOpClickListener());
        nav.findViewById(R.id.nav_feed).setOnClickListener(new NavClickListener(activity, 0));
        nav.findViewById(R.id.nav_profile).setOnClickListener(new NavClickListener(activity, 1));
    }

    /** Records that a screen was opened, as a usage count keyed by the screen's class name. */
    public static void log(Activity activity) {
        // The key is "screen_" followed by the activity's simple class name, so each screen class
        // gets its own counter in trackExperienceCount.
        trackExperienceCount(activity, "screen_" + activity.getClass().getSimpleName());
    }

    /**
     * Increments the usage count for a feature and records its first and last use timestamps.
     */
    public static void trackExperienceCount(Context context, String featureKey) {
        if (context == null) return;
        android.content.SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE);
        // Three keys per feature: count_ holds the total, last_ts_ the latest call time and
        // first_ts_ the time of the first call.
        long count = prefs.getLong("count_".concat(featureKey), 0);
        long now = System.currentTimeMillis();
        
        android.content.SharedPreferences.Editor editor = prefs.edit()
                .putLong("count_".concat(featureKey), count + 1)
                .putLong("last_ts_".concat(featureKey), now);
        
        // first_ts_ is written only when absent, so later calls keep the original first-use time
        // while count_ and last_ts_ change on every call.
        if (!prefs.contains("first_ts_".concat(featureKey))) {
            editor.putLong("first_ts_".concat(featureKey), now);
        }
        editor.apply();
    }

    // ── Export ───────────────────────────────────────────────────────────────

    /** Capture the inner view of a NestedScrollView into a Bitmap. */
    public static Bitmap captureScrollView(androidx.core.widget.NestedScrollView scrollView) {
        // Returns null when the scroll view has no child or the child has not been laid out yet,
        // so callers must check before exporting.
        if (scrollView.getChildCount() == 0) return null;
        android.view.View content = scrollView.getChildAt(0);
        // The child's full size is used, not the visible viewport, so the bitmap holds the whole
        // scrollable content; at 4 bytes per pixel a 1080 × 5000 child needs about 21.6 MB.
        int width = content.getWidth();
        int height = content.getHeight();
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is filled with an opaque color first, so transparent parts of the layout do
        // not come out transparent in PNG or PDF output.
        canvas.drawColor(0xFF050714);
        content.draw(canvas);
        return bitmap;
    }

    /** Export SleepReport to a JSON file and return the output file. */
    public static java.io.File exportReportJson(Context context, SleepReport report) throws java.io.IOException, JSONException {
        JSONObject json = reportToJson(report);
        // Only the digits of reportId go into the file name, and without an id today's date in
        // yyyyMMdd form is used; two exports with the same name share one file, because FileWriter
        // truncates an existing file.
        String dateStr = report.reportId != null ? report.reportId.replaceAll("[^0-9]", "") :
                new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault()).format(new java.util.Date());
        // Files go to a "reports" folder in app-specific external storage; the result of mkdirs is
        // not checked, so a folder that cannot be created surfaces as an IOException from
        // FileWriter.
        java.io.File dir = new java.io.File(context.getExternalFilesDir(null), "reports");
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, "Somnio_" + dateStr + ".json");
        try (java.io.FileWriter fw = new java.io.FileWriter(file)) {
            // Indented by two spaces per level; try-with-resources closes the writer even when
            // writing fails.
            fw.write(json.toString(2));
        }
        return file;
    }

    /** Save bitmap to Pictures dir; throws on failure. */
    public static void savePngToGallery(Context context, Bitmap bitmap, String dateSlug) throws Exception {
        // The current time in milliseconds is added, so repeated saves with the same dateSlug get
        // distinct names.
        String fileName = "Somnio_" + dateSlug + "_" + System.currentTimeMillis() + ".png";
        // On API 29 and newer the image goes into the shared Pictures collection through
        // MediaStore; IS_PENDING 1 hides the entry until the bytes are written, and the update
        // back to 0 afterwards makes it visible.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SomnioStudio");
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("Failed to create image file");
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new Exception("Output stream is null");
                // PNG is lossless, so the quality value 95 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, cv, null, null);
        } else {
            // Older releases write into the app-specific Pictures folder instead, which is outside
            // the shared gallery and is removed with the app.
            java.io.File dir = new java.io.File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SomnioStudio");
            dir.mkdirs();
            java.io.File outFile = new java.io.File(dir, fileName);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(outFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
            }
            Uri.fromFile(outFile);
        }
    }

    /** Save bitmap as a one-page PDF to Downloads (API 29+) or to the app-specific PDF dir. */
    public static void savePdfReport(Context context, Bitmap bitmap, String fileName) throws Exception {
        // The page is 595 points wide, the width of an A4 page, and its height follows the
        // bitmap's aspect ratio on a single tall page: a 1080 × 5000 bitmap gives a scale of about
        // 0.551 and a height of 2754 points.
        int pdfWidth = 595;
        float scale = (float) pdfWidth / bitmap.getWidth();
        int pdfHeight = (int) (bitmap.getHeight() * scale);
        PdfDocument pdfDocument = new PdfDocument();
        try {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfWidth, pdfHeight, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas pdfCanvas = page.getCanvas();
        // Scaling the canvas rather than the bitmap draws the full-resolution image into the
        // smaller page coordinates.
        pdfCanvas.scale(scale, scale);
        pdfCanvas.drawBitmap(bitmap, 0, 0, null);
        pdfDocument.finishPage(page);

        // Unlike the PNG name, no time is added here, so the caller's fileName alone decides the
        // name.
        String fn = "Somnio_" + fileName + ".pdf";
        // The same pending-then-visible sequence as savePngToGallery, but in the shared Download
        // collection.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fn);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/SomnioStudio");
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("Failed to create PDF file");
            try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                if (os == null) throw new Exception("Output stream is null");
                pdfDocument.writeTo(os);
            }
            cv.clear();
            cv.put(MediaStore.Downloads.IS_PENDING, 0);
            context.getContentResolver().update(uri, cv, null, null);
        } else {
            // Before API 29 the PDF goes to a "PDF" folder in app-specific external storage.
            java.io.File pdfDir = new java.io.File(context.getExternalFilesDir(null), "PDF");
            pdfDir.mkdirs();
            java.io.File targetFile = new java.io.File(pdfDir, fn);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(targetFile)) {
                pdfDocument.writeTo(fos);
            }
            Uri.fromFile(targetFile);
        }
        } finally {
            // The document is closed after writeTo on either path, and also when a step fails.
            pdfDocument.close();
        }
    }



    // ── Helpers ──────────────────────────────────────────────────────────────

    public static double parseDoubleOrZero(String token) {
        try {
            // Text that is not a number, including an all-space field, gives 0; a null token
            // throws NullPointerException from trim, which is not caught.
            return Double.parseDouble(token.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String readAsciiField(int len, InputStream is) throws IOException {
        byte[] buf = new byte[len];
        int totalRead = 0;
        // read may return fewer bytes than asked, so it loops until len bytes arrive; an early end
        // throws instead of returning a partial field, and the bytes are decoded as US-ASCII, as
        // EDF header fields are.
        while (totalRead < len) {
            int read = is.read(buf, totalRead, len - totalRead);
            if (read < 0) throw new IOException("Unexpected EOF in EDF");
            totalRead += read;
        }
        return new String(buf, StandardCharsets.US_ASCII);
    }

    public static void skipFully(InputStream is, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long skipped = is.skip(remaining);
            // skip may return 0 without being at the end, so a single read decides: a byte read
            // counts as one skipped, and end of stream throws.
            if (skipped <= 0) {
                if (is.read() < 0) throw new IOException("Unexpected EOF while skipping");
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    // Pure Helpers

    public static Date parseRecordingDate(String filename) {
        // The EDF extensions are removed wherever they occur in the name, the double extension
        // first so that ".edf.data" does not leave ".data" behind.
        String baseName = filename.replace(".edf.data", "").replace(".edf", "");

        // The dashed "yyyy-MM-dd_HHmmss" layout takes exactly 17 characters; if it fails to parse,
        // the compact 15-character "yyyyMMdd_HHmmss" layout is tried next.
        if (baseName.length() >= 17) {
            try {
                SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
                return sdfb.parse(baseName.substring(0, 17));
            } catch (Exception ignored) {
            }
        }

        if (baseName.length() >= 15) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                return sdf.parse(baseName.substring(0, 15));
            } catch (Exception e) {
                // A failure of the compact layout returns null, as does a name shorter than 15
                // characters.
                return null;
            }
        }

        return null;
    }

}
