package app.handlers;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a night given as a stage log stream ("ts_ms,event,v1,v2" lines, as recordings write their
 * ".stage" sidecar) into a report: the demo night and audits of stage logs use it.
 */
public final class SleepAuditParser {
    public Resources resources;
    public Context context;
    public String stagingSource = "UNKNOWN";
    public boolean stageFileUsed;

    public SleepAuditParser() {
    }

    public final void parse(InputStream stream, SleepAuditResult result) throws IOException {
        ArrayList<long[]> log = new ArrayList<>();
        ArrayList<ReportSample> stims = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        int stimIndex = 0;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split(",", -1);
            if (f.length < 3) continue;
            long ts;
            try {
                ts = Long.parseLong(f[0].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            try {
                if ("STAGE".equals(f[1].trim())) {
                    log.add(new long[]{ts, EdfReader.sdkToHypnogram(Integer.parseInt(f[2].trim()))});
                } else if ("STIM_VOL".equals(f[1].trim())) {
                    stims.add(new ReportSample(ts, stimIndex++, Float.parseFloat(f[2].trim()), "SO_UP"));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (log.isEmpty()) {
            throw new IOException("no STAGE lines");
        }
        stageFileUsed = true;
        stagingSource = "SDK_FSM";
        long start = log.get(0)[0];
        long end = log.get(log.size() - 1)[0] + EdfReader.EPOCH_MS;
        ArrayList<Integer> epochs = EdfReader.epochsFromLog(log, start, end);
        if (epochs.size() < 10) {
            throw new IOException("too short: " + epochs.size() + " epochs");
        }
        SleepReport report = new SleepReport();
        report.stagingSource = stagingSource;
        report.clasEvents = stims;
        int age = -1;
        String gender = "";
        if (context != null) {
            age = context.getSharedPreferences("aika_prefs", 0).getInt("user_age", -1);
            gender = context.getSharedPreferences("aika_prefs", 0).getString("user_gender", "");
        }
        EdfReader.computeMetrics(report, epochs, start, age, gender);
        report.source = "audit";
        result.report = report;
        result.status = 0;
    }
}
