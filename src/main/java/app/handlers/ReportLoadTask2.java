/*
 * Runs one of three jobs against a SleepReportActivity, chosen by mode. Mode 0 reads a JSON report
 * file in full and fills a new SleepReport, using a default for each missing field. It then posts
 * a ReportLoadTask in mode 2 to the activity's main handler on success, or a ReportErrorNotifier
 * in mode 3 on any exception. Mode 1 shows a 30-second Snackbar naming the file, with a
 * ReportClickListener in mode 3 as its action. Any other mode passes a non-null file to
 * loadReportFile. For a null file it shows a status message and hides the report content.
 */
package app.handlers;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.material.snackbar.Snackbar;

public final class ReportLoadTask2 implements Runnable {
    /**
     * Selects the job: 0 parses, 1 shows the Snackbar, and any other value loads or reports a
     * missing file.
     */
    public final int mode;
    public final SleepReportActivity activity;
    /**
     * May be null only in the default mode, which checks for it. Modes 0 and 1 use it directly.
     */
    public final File file;

    public ReportLoadTask2(SleepReportActivity activity, File file, int i) {
        this.mode = i;
        this.activity = activity;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Exception cause;
                SleepReportActivity reportActivity = this.activity;
                File file = this.file;
                int i = SleepReportActivity.DEFAULT_STATE;
                Handler handler = reportActivity.mainHandler;
                // The four maps are taken from the report itself, so the put calls below fill the
                // report's own maps.
                SleepReport report = new SleepReport();
                HashMap<String, Double> apneaDist = report.apneaDistribution;
                HashMap<String, Double> snoreLoudness = report.snoreLoudnessDist;
                HashMap<String, Double> postureRatios = report.postureRatios;
                HashMap<String, Integer> stageMinutes = report.stageMinutes;
                // Set before parsing, so the flag is already on the report whatever fields follow.
                report.loadedFromArchive = true;
                try {
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined without separators. The line breaks this drops only affect
                    // JSON whitespace, since JSON strings cannot hold raw newlines.
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    try {
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            sb.append(readLine);
                        }
                    } catch (Throwable throwable) {
                        // If reading fails, a close error is attached as suppressed and the read
                        // error is rethrown to the outer catch.
                        try {
                            bufferedReader.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                        throw throwable;
                    }
                    bufferedReader.close();

                    // The whole text must be one JSON object. Malformed text or a top-level array
                    // throws and reaches the catch below.
                    JSONObject json = new JSONObject(sb.toString());

                    // 基础字段
                    report.date = json.optString("date", null);
                    // Missing scores become -1. org.json truncates numbers, so a stored 85.7
                    // becomes 85.
                    report.totalScore = json.optInt("totalScore", -1);

                    report.sleepDuration = json.optString("sleepDuration", null);
                    report.startTime = json.optString("startTime", null);
                    report.endTime = json.optString("endTime", null);
                    report.sleepLatencyMin = json.optInt("sleepLatencyMin", 0);
                    report.arousalCount = json.optInt("arousalCount", 0);
                    report.microArousalCount = json.optInt("microArousalCount", 0);
                    report.arousalTotalMinutes = json.optInt("arousalTotalMinutes", 0);
                    report.turnoverCount = json.optInt("turnoverCount", 0);
                    report.ahiIndex = json.optDouble("ahiIndex", -1.0);
                    report.apneaSeverity = json.optString("apneaSeverity", "");
                    report.apneaTotalMin = json.optInt("apneaTotalMin", 0);

                    report.aiSummary = json.optString("aiSummary", "");

                    // 打鼾
                    report.snoreMaxDb = json.optInt("snoreMaxDb", 0);
                    report.snoreAvgDb = json.optInt("snoreAvgDb", 0);
                    report.snoreDurationMin = json.optInt("snoreDurationMin", 0);
                    report.snoreFreqPerHour = json.optDouble("snoreFreqPerHour", 0.0);

                    // ahiIndex 为负时统一为 -1.0（表示无数据）
                    if (report.ahiIndex < 0.0d) {
                        report.ahiIndex = -1.0d;
                    }
                    report.sleepEfficiencyPct = json.optInt("sleepEfficiencyPct", -1);
                    report.ageYears = json.optInt("ageYears", -1);
                    report.gender = json.optString("gender", "");

                    // 时间线和各类分布参数
                    JSONArray hypArray = json.optJSONArray("hypnogramTimeline");
                    if (hypArray != null && hypArray.length() > 0) {
                        report.hypnogramTimeline = new ArrayList<>(hypArray.length());
                        for (int k = 0; k < hypArray.length(); k++) {
                            report.hypnogramTimeline.add(hypArray.optInt(k, 3)); // 默认 3
                        }
                    }

                    // When the object exists, all four stage keys are written, using 0 for absent
                    // ones. When it is absent, the map is left as the report had it.
                    JSONObject stageObj = json.optJSONObject("stageMinutes");
                    if (stageObj != null) {
                        stageMinutes.put("Deep", stageObj.optInt("Deep", 0));
                        stageMinutes.put("Light", stageObj.optInt("Light", 0));
                        stageMinutes.put("REM", stageObj.optInt("REM", 0));
                        stageMinutes.put("Wake", stageObj.optInt("Wake", 0));
                    }

                    // Same pattern for five posture keys, with 0.0 for each absent ratio.
                    JSONObject posObj = json.optJSONObject("postureRatios");
                    if (posObj != null) {
                        postureRatios.put("Right", posObj.optDouble("Right", 0.0));
                        postureRatios.put("Supine", posObj.optDouble("Supine", 0.0));
                        postureRatios.put("Left", posObj.optDouble("Left", 0.0));
                        postureRatios.put("Prone", posObj.optDouble("Prone", 0.0));
                        postureRatios.put("Upright", posObj.optDouble("Upright", 0.0));
                    }

                    // Four loudness buckets, each 0.0 when absent.
                    JSONObject noiseObj = json.optJSONObject("snoreLoudnessDist");
                    if (noiseObj != null) {
                        snoreLoudness.put("Silent", noiseObj.optDouble("Silent", 0.0));
                        snoreLoudness.put("Quiet", noiseObj.optDouble("Quiet", 0.0));
                        snoreLoudness.put("Loud", noiseObj.optDouble("Loud", 0.0));
                        snoreLoudness.put("VeryLoud", noiseObj.optDouble("VeryLoud", 0.0));
                    }

                    // Four apnea severity buckets, each 0.0 when absent.
                    JSONObject apneaObj = json.optJSONObject("apneaDistribution");
                    if (apneaObj != null) {
                        apneaDist.put("Normal", apneaObj.optDouble("Normal", 0.0));
                        apneaDist.put("Mild", apneaObj.optDouble("Mild", 0.0));
                        apneaDist.put("Moderate", apneaObj.optDouble("Moderate", 0.0));
                        apneaDist.put("Severe", apneaObj.optDouble("Severe", 0.0));
                    }

                    // 加载 postureTimeline
                    JSONArray posTlArr = json.optJSONArray("postureTimeline");
                    // Posture timeline elements that are not integers default to 4, not 0.
                    if (posTlArr != null && posTlArr.length() > 0) {
                        report.postureTimeline = new ArrayList<>(posTlArr.length());
                        for (int k = 0; k < posTlArr.length(); k++) {
                            report.postureTimeline.add(posTlArr.optInt(k, 4));
                        }
                    }

                    // 加载 snoreTimelineDb
                    JSONArray snoreTlArr = json.optJSONArray("snoreTimelineDb");
                    // Snore timeline elements that are not integers default to 0.
                    if (snoreTlArr != null && snoreTlArr.length() > 0) {
                        report.snoreTimelineDb = new ArrayList<>(snoreTlArr.length());
                        for (int k = 0; k < snoreTlArr.length(); k++) {
                            report.snoreTimelineDb.add(snoreTlArr.optInt(k, 0));
                        }
                    }

                    // 加载 CLAS 报告字段
                    JSONArray clasRptArr = json.optJSONArray("clasEvents");
                    // Entries that are not objects are skipped, so clasEvents can be shorter than
                    // the JSON array. volumeDb is narrowed to float.
                    if (clasRptArr != null && clasRptArr.length() > 0) {
                        report.clasEvents = new ArrayList<>(clasRptArr.length());
                        for (int k = 0; k < clasRptArr.length(); k++) {
                            JSONObject ce = clasRptArr.optJSONObject(k);
                            if (ce != null) {
                                report.clasEvents.add(new ReportSample(
                                        ce.optLong("timestampMs", 0L),
                                        ce.optInt("stimIndex", 0),
                                        (float) ce.optDouble("volumeDb", 0.0),
                                        ce.optString("phase", "")
                                ));
                            }
                        }
                    }
                    report.clasProductId = json.optString("clasProductId", "");

                    // 加载睡眠分期数据来源及呼吸、打鼾相关字段
                    report.stagingSource = json.optString("stagingSource", "UNKNOWN");
                    report.isEegBreathing = json.optBoolean("isEegBreathing", false);
                    report.breathingRateAvg = (float) json.optDouble("breathingRateAvg", 0.0);
                    report.isMicSnore = json.optBoolean("isMicSnore", false);
                } catch (Exception e) {
                    cause = e;
                    Log.e("Aika_Report", "loadFromArchiveJson parse error", cause);
                    handler.post(new ReportErrorNotifier(this.activity, cause, 3));
                    return;
                }
                // Reached only after every field parsed. The completed report is handed back
                // through the main handler.
                handler.post(new ReportLoadTask(this.activity, report, 2));
                return;
            case 1:
                SleepReportActivity reportActivity2 = this.activity;
                File file2 = this.file;
                int i2 = SleepReportActivity.DEFAULT_STATE;
                // 30000 ms keeps the Snackbar up for 30 seconds on the window's root view. The
                // message resource is formatted with the file name only, for example report.json.
                Snackbar snackbar = Snackbar.make(reportActivity2.getWindow().getDecorView().getRootView(), reportActivity2.getString(R.string.days_info, new Object[]{file2.getName()}), 30000);
                // Tapping the action runs ReportClickListener in mode 3 for this activity.
                snackbar.setAction(R.string.next_step, new ReportClickListener(reportActivity2, 3));
                // Parses the literal colour once and applies it to the action text.
                int parseColor = Color.parseColor("#03DAC5");
                snackbar.setActionTextColor(parseColor);
                snackbar.show();
                return;
            default:
                SleepReportActivity reportActivity3 = this.activity;
                File file3 = this.file;
                int i3 = SleepReportActivity.DEFAULT_STATE;
                // A non-null file goes straight to the activity's own loader.
                if (file3 != null) {
                    reportActivity3.loadReportFile(file3);
                    return;
                }
                // With no file, loading stops, the status text shows a hint and the report content
                // is hidden. Each view is null-checked before use.
                reportActivity3.setLoading(false);
                TextView textView = reportActivity3.statusText;
                if (textView != null) {
                    textView.setText(R.string.main_hint);
                    reportActivity3.statusText.setVisibility(View.VISIBLE);
                }
                View view = reportActivity3.reportContent;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                }
                return;
        }
    }

}
