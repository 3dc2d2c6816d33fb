/*
 * Builds a SleepReport for one night from a recording file and the log files kept beside it.
 * parseEdfFile reads the EDF header and its first channel and stages that channel spectrally;
 * parseDataFile has no header to read and relies on the stage log. Both go through analyse, which
 * prefers the stage log's STAGE lines over EEG staging, rejects nights under 10 epochs, then fills
 * staging metrics, snore data and posture data into the same report. Errors do not throw: failed
 * marks the report invalid and puts the reason in advice. Epochs are 30 s, so epoch counts are
 * halved to give minutes.
 */
package app.handlers;

import android.content.res.Resources;

import com.brilara.sleeptuning.AnalyticsLogger;
import com.brilara.sleeptuning.EegBandPowerAnalyzer;
import com.brilara.sleeptuning.ProductDrawerController;
import com.brilara.sleeptuning.SleepMetrics;
import com.brilara.sleeptuning.SleepRecord;
import com.brilara.sleeptuning.report.SleepReportActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import trace.ClasTraceLogger;

/**
 * The report parser: turns a night's recording into a SleepReport. Staging comes from the
 * recording's ".stage" log (SDK online staging, one STAGE line per change) when it has one, else
 * from the EEG itself (band powers per 30 s epoch). The ".snore" log gives the snore metrics, the
 * ".trace" log the posture timeline, and STIM_VOL lines of the stage log the CLAS events.
 * count/notes are the user's age and gender (the score's norms use the age).
 */
public final class EdfReader {
    /**
     * Epoch length shared by both stagers, the stage-log resampling and the posture timeline; two
     * epochs make one minute, which is why counts are divided by 2 below.
     */
    public static final int EPOCH_MS = 30000;
    /** Hypnogram codes, as SleepHypnogramView draws them (row 0 at the top). */
    public static final int WAKE = 0, REM = 1, LIGHT = 2, DEEP = 3;

    /**
     * Only used to find the cache directory for a downloaded stage log; when null, only the stage
     * log beside the recording is looked for.
     */
    public SleepReportActivity activity;
    public Resources resources;
    /**
     * Passed to computeMetrics as the age; -1 is scored with the under-30 deep-sleep norm.
     */
    public int count = -1;
    /**
     * Passed to computeMetrics as the gender, which stores "" in place of null.
     */
    public String notes = "";

    public EdfReader() {
    }

    /** Parses a finished EDF file and its sidecars. */
    public final SleepReport parseEdfFile(File file) {
        SleepReport report = new SleepReport();
        report.source = file.getAbsolutePath();
        long startMs;
        double durationSec;
        ArrayList<Integer> eegStages = null;
        // The same buffered stream is handed to the header read and then to the sample read.
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            SleepRecord header = AnalyticsLogger.readEdfHeader(is);
            // The start comes from a separate read of the file's first bytes, not from the parsed
            // header object.
            startMs = headerStart(file);
            int records = header.count;
            if (records <= 0) {
                // Unknown count (-1), or a file whose writer never filled it in (0): estimate it
                // from the file size (records follow the header).
                long bytesPerRecord = 0;
                for (SleepMetrics m : header.entries) bytesPerRecord += 2L * m.sampleCount;
                long headerBytes = 256L + 256L * header.entries.size();
                // Example: one channel with 256 samples per record gives 512 bytes per record and
                // a 512-byte header, so a 1,049,088-byte file yields (1,049,088 - 512) / 512 =
                // 2048 records; a file shorter than its header gives 0.
                records = bytesPerRecord > 0 ? (int) Math.max(0L, (file.length() - headerBytes) / bytesPerRecord) : 0;
                // The estimate is written back into the header object that readSignalSamples is
                // then given.
                header.count = records;
            }
            // Example: 2048 records with a ratio of 1.0 give 2048 s.
            durationSec = records * header.ratio;
            if (!header.entries.isEmpty() && header.ratio > 0 && header.entries.get(0).sampleCount > 0) {
                float[] samples = AnalyticsLogger.readSignalSamples(is, header, 0);
                // Samples per record divided by ratio gives samples per second, e.g. 256 / 1.0 =
                // 256 Hz.
                double rate = header.entries.get(0).sampleCount / header.ratio;
                // Only channel 0 is staged, and the result is used only when no usable stage log
                // is found.
                eegStages = stageFromEeg(samples, rate);
            }
        } catch (Exception e) {
            // Any read or parse error, an unreadable header included, becomes an invalid report
            // rather than an exception.
            return failed(report, "EDF: " + e.getMessage());
        }
        return analyse(report, file, startMs, (long) (durationSec * 1000.0), eegStages);
    }

    /**
     * Parses the SDK's raw ".edf.data" file (no EDF header): the start comes from the file name and
     * the length and staging from the stage log.
     */
    public final SleepReport parseDataFile(File file) {
        SleepReport report = new SleepReport();
        report.source = file.getAbsolutePath();
        Date named = nameDate(file);
        // Falls back to the file's modification time when the name holds no date.
        long startMs = named != null ? named.getTime() : file.lastModified();
        // A -1 duration and no EEG staging leave analyse with the stage log alone; without one the
        // report fails.
        return analyse(report, file, startMs, -1L, null);
    }

    private SleepReport analyse(SleepReport report, File file, long startMs, long durationMs, ArrayList<Integer> eegStages) {
        ArrayList<long[]> stageLog = new ArrayList<>();
        ArrayList<ReportSample> stims = new ArrayList<>();
        File stage = stageFileFor(file);
        // STIM_VOL events read here reach the report even when EEG staging ends up being used.
        boolean stageUsed = stage != null && readStageLog(stage, stageLog, stims);
        ArrayList<Integer> epochs;
        if (stageUsed && !stageLog.isEmpty()) {
            long first = stageLog.get(0)[0];
            // The log may begin before the recorded start, and the earlier time wins; e.g. a start
            // of 22:00:00 with a first STAGE line at 21:59:30 starts the night at 21:59:30. A
            // start of 0 or less is ignored.
            long start = startMs > 0 ? Math.min(startMs, first) : first;
            // With a known duration the end is start plus duration; otherwise it is one epoch past
            // the last STAGE line, never before start.
            long end = durationMs > 0 ? start + durationMs : Math.max(stageLog.get(stageLog.size() - 1)[0] + EPOCH_MS, start);
            epochs = epochsFromLog(stageLog, start, end);
            // startMs is replaced so that times, date and posture line up with the resampled
            // epochs.
            startMs = start;
            report.stagingSource = "SDK_FSM";
        } else if (eegStages != null && !eegStages.isEmpty()) {
            epochs = eegStages;
            report.stagingSource = "EEG_SPECTRAL";
        } else {
            return failed(report, "no sleep staging data in " + file.getName());
        }
        // Ten epochs is five minutes; the message's integer division rounds down, e.g. 9 epochs
        // reports 4 min.
        if (epochs.size() < 10) {
            return failed(report, "recording too short (" + epochs.size() / 2 + " min)");
        }
        report.clasEvents = stims;
        computeMetrics(report, epochs, startMs, count, notes);
        // Snore and posture each read their own log file and leave their report fields untouched
        // when that file is missing or empty.
        readSnore(report, file, epochs.size());
        readPosture(report, file, startMs, epochs.size());
        return report;
    }

    private static SleepReport failed(SleepReport report, String why) {
        // A totalMinutes of -1 together with valid false marks the failed report.
        report.totalMinutes = -1;
        report.valid = false;
        report.advice = why;
        return report;
    }

    /** The EDF's start: "dd.MM.yy HH.mm.ss" from the header, else the Aika_ file name. */
    private static long headerStart(File file) {
        try (InputStream is = new FileInputStream(file)) {
            // 184 bytes reach the end of the EDF header's start date (bytes 168-175) and start
            // time (bytes 176-183).
            byte[] h = new byte[184];
            // A short read skips the header and falls back to the file name.
            if (is.read(h) == 184) {
                String date = new String(h, 168, 8, "US-ASCII").trim();
                String time = new String(h, 176, 8, "US-ASCII").trim();
                // The two-digit year follows SimpleDateFormat's "yy" rule, and parsing uses the
                // default time zone.
                Date d = new SimpleDateFormat("dd.MM.yy HH.mm.ss", Locale.US).parse(date + " " + time);
                if (d != null) return d.getTime();
            }
        } catch (Exception ignored) {
        }
        // Reached after any header failure: the name's date first, then the file's modification
        // time.
        Date named = nameDate(file);
        return named != null ? named.getTime() : file.lastModified();
    }

    /** The start written in a recording's name ("Aika_yyyyMMdd_HHmmss…", "tmp_…"), or null. */
    private static Date nameDate(File file) {
        String name = file.getName();
        // "tmp_" is stripped before the second prefix, so a name that carries both prefixes still
        // parses.
        if (name.startsWith("tmp_")) name = name.substring(4);
        if (name.startsWith("Aika_")) name = name.substring(5);
        return AnalyticsLogger.parseRecordingDate(name);
    }

    /** The stage log of a recording: next to it, or the cached download tmp_<base>.stage. */
    private File stageFileFor(File file) {
        String p = recording.EdfRecorder.toStagePath(file.getAbsolutePath());
        // length() is 0 both for a missing file and for an empty one, so either counts as absent.
        if (p != null && new File(p).length() > 0) return new File(p);
        if (activity != null) {
            String base = SleepReportActivity.baseName(file.getName());
            if (base.startsWith("tmp_")) base = base.substring(4);
            // tmp_ is dropped from the base and added back once, so both "x" and "tmp_x" map to
            // tmp_x.stage.
            File cached = new File(activity.getCacheDir(), "tmp_" + base + ".stage");
            if (cached.length() > 0) return cached;
        }
        return null;
    }

    /** Reads "ts_ms,STAGE,code," and "ts_ms,STIM_VOL,db," lines; false when unreadable. */
    public static boolean readStageLog(File stage, ArrayList<long[]> stageLog, ArrayList<ReportSample> stims) {
        // Any read failure, a missing file included, returns false; entries added before the
        // failure stay in the lists.
        try (BufferedReader r = new BufferedReader(new FileReader(stage))) {
            readStageLines(r, stageLog, stims);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The stage log's lines: STAGE rows go to stageLog as {ts_ms, hypnogram code}, STIM_VOL rows to
     * stims; the header and malformed rows are skipped.
     */
    public static void readStageLines(BufferedReader r, ArrayList<long[]> stageLog, ArrayList<ReportSample> stims)
            throws IOException {
        String line;
        int stimIndex = 0;
        while ((line = r.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so "ts,STAGE,2," splits into four fields.
            String[] f = line.split(",", -1);
            if (f.length < 3) continue;
            long ts;
            try {
                ts = Long.parseLong(f[0].trim());
            } catch (NumberFormatException e) {
                continue; // header line
            }
            try {
                if ("STAGE".equals(f[1].trim())) {
                    // Example: "120000,STAGE,1," adds {120000, LIGHT}.
                    stageLog.add(new long[]{ts, sdkToHypnogram(Integer.parseInt(f[2].trim()))});
                } else if ("STIM_VOL".equals(f[1].trim())) {
                    // stimIndex is incremented before the value is parsed, so a STIM_VOL line with
                    // a bad number still uses up an index; every event is tagged "SO_UP".
                    stims.add(new ReportSample(ts, stimIndex++, Float.parseFloat(f[2].trim()), "SO_UP"));
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /** SDK stage codes (0 N3, 1 N2, 2 REM, 3 wake) to hypnogram codes. */
    public static int sdkToHypnogram(int sdkStage) {
        // Any code outside 0-2, negatives included, maps to WAKE.
        switch (sdkStage) {
            case 0: return DEEP;
            case 1: return LIGHT;
            case 2: return REM;
            default: return WAKE;
        }
    }

    /** One code per 30 s epoch: each epoch takes the last stage reported before its end. */
    public static ArrayList<Integer> epochsFromLog(ArrayList<long[]> log, long start, long end) {
        ArrayList<Integer> epochs = new ArrayList<>();
        int idx = 0;
        // Epochs before the first STAGE line count as WAKE.
        int current = WAKE;
        // Epochs are emitted while t + 30 s <= end + 15 s, so a final partial epoch is kept when
        // at least half of it lies before end; e.g. start 0 and end 75000 give epochs at 0, 30000
        // and 60000.
        for (long t = start; t + EPOCH_MS <= end + EPOCH_MS / 2; t += EPOCH_MS) {
            // A change timestamped inside an epoch applies to that whole epoch; when one epoch
            // holds several changes, the last one wins.
            while (idx < log.size() && log.get(idx)[0] < t + EPOCH_MS) {
                current = (int) log.get(idx)[1];
                idx++;
            }
            epochs.add(current);
        }
        return epochs;
    }

    /**
     * Spectral staging of one EEG channel, per 30 s epoch, from relative band powers: strong delta
     * is deep sleep, strong alpha/beta is wake, theta with little delta is REM, the rest light.
     */
    public static ArrayList<Integer> stageFromEeg(float[] samples, double rate) {
        ArrayList<Integer> epochs = new ArrayList<>();
        // Example: 256 Hz gives 7680 samples per epoch, or 30 windows of 256.
        int perEpoch = (int) Math.round(rate * 30.0);
        // Below about 8.5 Hz an epoch cannot hold one 256-sample window, so no epochs are returned
        // and analyse needs the stage log.
        if (perEpoch < 256) return epochs;
        float[] window = new float[256];
        // Trailing samples that do not fill a whole epoch are dropped.
        for (int start = 0; start + perEpoch <= samples.length; start += perEpoch) {
            double delta = 0, theta = 0, alpha = 0, beta = 0;
            // Leftover samples at an epoch's end are skipped; e.g. 250 Hz gives 7500 per epoch, 29
            // windows and 76 unused samples.
            for (int w = start; w + 256 <= start + perEpoch; w += 256) {
                System.arraycopy(samples, w, window, 0, 256);
                // Windows for which the analyser returns null add nothing to the sums.
                HashMap p = new EegBandPowerAnalyzer().computeBandPowers(window);
                if (p == null) continue;
                delta += ((Number) p.get("delta_power")).doubleValue();
                theta += ((Number) p.get("theta_power")).doubleValue();
                alpha += ((Number) p.get("alpha_power")).doubleValue();
                beta += ((Number) p.get("beta_power")).doubleValue();
            }
            double total = delta + theta + alpha + beta;
            int stage;
            // The rules are tried in order: zero total power is WAKE. Example: delta 30%, theta
            // 45%, alpha+beta 20% is REM; the same theta with delta 40% is LIGHT.
            if (total <= 0) stage = WAKE;
            else if (delta / total >= 0.6) stage = DEEP;
            else if ((alpha + beta) / total >= 0.5) stage = WAKE;
            else if (theta / total >= 0.4 && delta / total < 0.35) stage = REM;
            else stage = LIGHT;
            epochs.add(stage);
        }
        return epochs;
    }

    /**
     * Fills the report's staging metrics from the epoch codes: stage minutes, latency, WASO,
     * arousals, efficiency, cycles and the 0-100 score, plus dates and times.
     */
    public static void computeMetrics(SleepReport report, ArrayList<Integer> epochs, long startMs, int age, String gender) {
        int n = epochs.size();
        int[] counts = new int[4];
        int firstSleep = -1, lastSleep = -1;
        for (int i = 0; i < n; i++) {
            int s = epochs.get(i);
            // Codes index counts directly, so they must be 0-3; both stagers produce only these
            // codes.
            counts[s]++;
            if (s != WAKE) {
                if (firstSleep < 0) firstSleep = i;
                lastSleep = i;
            }
        }
        // Only the span from the first to the last sleep epoch is scanned, so wake before sleep
        // onset and after the final waking is not WASO.
        int wasoEpochs = 0, arousals = 0, micro = 0, cycles = 0;
        if (firstSleep >= 0) {
            int run = 0;
            boolean nremSeen = false;
            for (int i = firstSleep; i <= lastSleep; i++) {
                int s = epochs.get(i);
                if (s == WAKE) {
                    wasoEpochs++;
                    run++;
                } else {
                    // A wake run is counted when sleep resumes, and a run of one epoch (30 s) also
                    // counts as a micro-arousal; the scan ends on a sleep epoch, so every run
                    // inside it gets closed.
                    if (run > 0) {
                        arousals++;
                        if (run == 1) micro++;
                    }
                    run = 0;
                }
                if (s == DEEP || s == LIGHT) nremSeen = true;
                // A cycle is counted at each entry into REM that follows some NREM since the last
                // counted cycle; e.g. LIGHT, DEEP, REM, REM, LIGHT, REM gives 2.
                if (s == REM && nremSeen && epochs.get(i - 1) != REM) {
                    cycles++;
                    nremSeen = false;
                }
            }
        }
        // Halves are rounded up, e.g. 15 epochs give 8 minutes.
        int tibMin = Math.round(n / 2f);
        int sleepEpochs = n - counts[WAKE];
        int tstMin = Math.round(sleepEpochs / 2f);
        // With no sleep at all, the latency equals the time in bed.
        int latencyMin = firstSleep < 0 ? tibMin : Math.round(firstSleep / 2f);
        int wasoMin = Math.round(wasoEpochs / 2f);
        // Efficiency counts every epoch, including wake before onset and after the final waking.
        double efficiency = n == 0 ? 0.0 : sleepEpochs * 100.0 / n;

        report.stageMinutes.put("Deep", Math.round(counts[DEEP] / 2f));
        report.stageMinutes.put("Light", Math.round(counts[LIGHT] / 2f));
        report.stageMinutes.put("REM", Math.round(counts[REM] / 2f));
        report.stageMinutes.put("Wake", Math.round(counts[WAKE] / 2f));
        report.deepMinutes = Math.round(counts[DEEP] / 2f);
        report.lightMinutes = Math.round(counts[LIGHT] / 2f);
        report.remMinutes = Math.round(counts[REM] / 2f);
        report.wakeTimeMinutes = Math.round(counts[WAKE] / 2f);
        report.totalMinutes = tstMin;
        report.totalSleepHours = tstMin / 60.0;
        report.sleepLatency = latencyMin;
        report.sleepLatencyMin = latencyMin;
        report.wasoMin = wasoMin;
        report.arousalCount = arousals;
        report.awakenings = arousals;
        report.wakeCount = arousals;
        report.interruptions = arousals;
        report.microArousalCount = micro;
        report.arousalTotalMinutes = wasoMin;
        report.cycles = cycles;
        report.efficiency = efficiency;
        report.sleepEfficiencyPct = (int) Math.round(efficiency);
        // A copy of the epochs, which stageSequence shares.
        report.hypnogramTimeline = new ArrayList<>(epochs);
        report.stageSequence = report.hypnogramTimeline;
        report.ageYears = age;
        report.gender = gender == null ? "" : gender;
        // 359 epochs already qualify, since 359 / 2 rounds to 180.
        report.dataSufficient = tibMin >= 180;
        report.valid = true;
        report.complete = true;

        // Calendar and the formatters use the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startMs);
        report.bedtimeMinutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        report.startTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(startMs));
        // The end is the start plus whole epochs, not the file's own length.
        long endMs = startMs + (long) n * EPOCH_MS;
        report.endTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(endMs));
        // A night is dated by the day it ends on.
        report.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(endMs));
        // The report is known by its night's date (archive JSON "date", export and cache names).
        report.reportId = report.date;
        report.sleepDuration = String.format(Locale.US, "%dh %02dm", tstMin / 60, tstMin % 60);
        report.totalScore = score(tstMin, efficiency, latencyMin, report.deepMinutes, report.remMinutes, arousals, age);
        // 85 and above is GOOD, 70-84 FAIR, the rest POOR.
        report.classification = report.totalScore >= 85 ? "GOOD" : report.totalScore >= 70 ? "FAIR" : "POOR";
    }

    /**
     * The night's score, 0-100: efficiency 35 (none at 50% and below, full from 90%), sleep time
     * 25 (full from 7 h), deep sleep 15 (its norm falls with age: 20% of sleep below 30, 15% to
     * 60, 10% after; age -1 counts as below 30), REM 15 (20% of sleep), latency 5 (full up to 20
     * min, none from 60) and arousals 5 (full up to 5, none from 20).
     */
    public static int score(int tstMin, double efficiency, int latencyMin, int deepMin, int remMin, int arousals, int age) {
        // Example: 80% efficiency gives 35 × 30 / 40 = 26.25.
        double s = 35.0 * Math.min(1.0, Math.max(0.0, (efficiency - 50.0) / 40.0));
        // Example: 360 minutes gives 25 × 360 / 420 ≈ 21.43.
        s += 25.0 * Math.min(1.0, tstMin / 420.0);
        double deepNorm = age >= 60 ? 0.10 : age >= 30 ? 0.15 : 0.20;
        // With no sleep time the deep and REM parts add nothing, which avoids a division by zero.
        if (tstMin > 0) {
            s += 15.0 * Math.min(1.0, (deepMin / (double) tstMin) / deepNorm);
            s += 15.0 * Math.min(1.0, (remMin / (double) tstMin) / 0.20);
        }
        // Example: a 40-minute latency gives 5 × 20 / 40 = 2.5.
        s += 5.0 * Math.min(1.0, Math.max(0.0, (60.0 - latencyMin) / 40.0));
        // Example: 10 arousals give 5 × 10 / 15 ≈ 3.33.
        s += 5.0 * Math.min(1.0, Math.max(0.0, (20.0 - arousals) / 15.0));
        return (int) Math.max(0, Math.min(100, Math.round(s)));
    }

    /** ".snore" lines "minute,level,snoreSec,maskSec" (level in dB). */
    private static void readSnore(SleepReport report, File file, int epochs) {
        // A missing path or an empty file leaves every snore field, isMicSnore included, as it
        // was.
        String p = ProductDrawerController.toSnorePath(file.getAbsolutePath());
        File f = p == null ? null : new File(p);
        if (f == null || f.length() == 0) return;
        ArrayList<Integer> levels = new ArrayList<>();
        double snoreSec = 0, levelSum = 0;
        int snoreMinutes = 0, max = 0, silent = 0, quiet = 0, loud = 0, veryLoud = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Only the level and the snore seconds are used; the minute and mask fields are
                // ignored.
                String[] v = line.split(",");
                if (v.length < 3) continue;
                double level, sec;
                try {
                    level = Double.parseDouble(v[1].trim());
                    sec = Double.parseDouble(v[2].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                // Every parsed line counts toward the timeline, the maximum and the loudness
                // buckets, whether or not it had snoring.
                int db = (int) Math.round(level);
                levels.add(db);
                max = Math.max(max, db);
                // Only lines with snore seconds count as snoring minutes and feed the average
                // level.
                if (sec > 0) {
                    snoreSec += sec;
                    snoreMinutes++;
                    levelSum += level;
                }
                // Buckets by rounded level: below 30 dB Silent, 30-44 Quiet, 45-59 Loud, 60 and up
                // VeryLoud.
                if (db < 30) silent++; else if (db < 45) quiet++; else if (db < 60) loud++; else veryLoud++;
            }
        } catch (Exception e) {
            // A read error discards the lines read so far, since the report is filled only after
            // the loop.
            return;
        }
        if (levels.isEmpty()) return;
        double total = levels.size();
        report.isMicSnore = true;
        report.snoreTimelineDb = levels;
        report.snoreEvents = levels;
        report.snoreMaxDb = max;
        report.snoreAvgDb = snoreMinutes > 0 ? (int) Math.round(levelSum / snoreMinutes) : 0;
        report.snoreDurationMin = (int) Math.round(snoreSec / 60.0);
        // Hours is the longer of the staged night and the snore log: 960 epochs (8 h) against 420
        // lines (7 h) gives 8 h, so 24 snoring minutes make 3 per hour.
        double hours = Math.max(epochs / 120.0, total / 60.0);
        report.snoreFreqPerHour = hours > 0 ? snoreMinutes / hours : 0.0;
        report.snoreIndex = (float) report.snoreFreqPerHour;
        report.snoreLoudnessDist.put("Silent", silent / total);
        report.snoreLoudnessDist.put("Quiet", quiet / total);
        report.snoreLoudnessDist.put("Loud", loud / total);
        report.snoreLoudnessDist.put("VeryLoud", veryLoud / total);
    }

    /**
     * Captures the word after "to=", e.g. "Left" from "to=Left".
     */
    private static final Pattern POSTURE_TO = Pattern.compile("to=(\\w+)");

    /** POSTURE_CHANGE lines of the ".trace" log, one posture code per epoch. */
    private static void readPosture(SleepReport report, File file, long startMs, int epochs) {
        String p = ClasTraceLogger.toTracePath(file.getAbsolutePath());
        File f = p == null ? null : new File(p);
        if (f == null || f.length() == 0) return;
        ArrayList<long[]> changes = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                // A limit of 3 keeps any commas of the detail field inside v[2].
                String[] v = line.split(",", 3);
                // The event name must match exactly, without trimming.
                if (v.length < 3 || !"POSTURE_CHANGE".equals(v[1])) continue;
                Matcher m = POSTURE_TO.matcher(v[2]);
                // Lines with an unknown posture name or no "to=" are skipped.
                int code = m.find() ? postureCode(m.group(1)) : -1;
                if (code < 0) continue;
                try {
                    changes.add(new long[]{Long.parseLong(v[0].trim()), code});
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception e) {
            return;
        }
        if (changes.isEmpty()) return;
        ArrayList<Integer> timeline = new ArrayList<>();
        int[] counts = new int[5];
        int idx = 0;
        // Epochs before the first change take the first logged posture.
        int current = (int) changes.get(0)[1];
        for (int i = 0; i < epochs; i++) {
            long t = startMs + (long) i * EPOCH_MS;
            // A change exactly at an epoch's end already applies to that epoch (<=), unlike the <
            // used in epochsFromLog.
            while (idx < changes.size() && changes.get(idx)[0] <= t + EPOCH_MS) {
                current = (int) changes.get(idx)[1];
                idx++;
            }
            timeline.add(current);
            // counts is indexed by code, and postureCode yields only 0-4 for kept lines.
            counts[current]++;
        }
        int turnovers = 0;
        // Turnovers are changes between neighbouring epochs, not raw log lines, so several changes
        // within one epoch count at most once.
        for (int i = 1; i < timeline.size(); i++) if (!timeline.get(i).equals(timeline.get(i - 1))) turnovers++;
        report.postureTimeline = timeline;
        report.events = timeline;
        report.turnoverCount = turnovers;
        // analyse calls this only with at least 10 epochs, so total is never zero.
        double total = timeline.size();
        report.postureRatios.put("Supine", counts[0] / total);
        report.postureRatios.put("Left", counts[1] / total);
        report.postureRatios.put("Right", counts[2] / total);
        report.postureRatios.put("Prone", counts[3] / total);
        report.postureRatios.put("Upright", counts[4] / total);
    }

    /** Posture codes as PostureTimelineView draws them: 0 Supine, 1 Left, 2 Right, 3 Prone, 4 Upright. */
    public static int postureCode(String name) {
        // Names are matched case-sensitively; anything else gives -1 and its line is dropped.
        switch (name) {
            case "Supine": return 0;
            case "Left": return 1;
            case "Right": return 2;
            case "Prone": return 3;
            case "Upright": return 4;
            default: return -1;
        }
    }
}
