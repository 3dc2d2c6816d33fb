/*
 * parse gets stage entries and stimulus events from EdfReader, turns the entries into epochs, and
 * requires at least ten epochs. It then has EdfReader compute metrics, using the user's age and
 * gender when a context is set. Finally it stores the report in the result with status 0.
 * stageFileUsed and stagingSource change as soon as any stage line is read, even if the night then
 * proves too short.
 */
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
        EdfReader.readStageLines(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)), log, stims);
        if (log.isEmpty()) {
            throw new IOException("no STAGE lines");
        }
        stageFileUsed = true;
        stagingSource = "SDK_FSM";
        long start = log.get(0)[0];
        // The end is one epoch past the last entry, so the last logged stage still covers a full
        // epoch.
        long end = log.get(log.size() - 1)[0] + EdfReader.EPOCH_MS;
        ArrayList<Integer> epochs = EdfReader.epochsFromLog(log, start, end);
        // When this throws, the result is left as it was; status and report are only written on
        // success.
        if (epochs.size() < 10) {
            throw new IOException("too short: " + epochs.size() + " epochs");
        }
        SleepReport report = new SleepReport();
        report.stagingSource = stagingSource;
        report.clasEvents = stims;
        // Without a context, metrics get age -1 and an empty gender.
        int age = -1;
        String gender = "";
        if (context != null) {
            age = context.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).getInt("user_age", -1);
            gender = context.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).getString("user_gender", "");
        }
        EdfReader.computeMetrics(report, epochs, start, age, gender);
        report.source = "audit";
        result.report = report;
        result.status = 0;
    }
}
