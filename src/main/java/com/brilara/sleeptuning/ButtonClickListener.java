/*
 * Handles the two buttons of the manual sleep report screen: mode 0 simply closes it, and any
 * other mode turns the typed bedtime, wake time and counts into a saved report. For a save, the
 * handler checks both times and parses the numeric fields with fallbacks. It then derives time in
 * bed, total sleep, efficiency, a score and estimated deep, light and REM minutes, and builds a
 * text summary from string resources. Finally it writes a DiaryEntry through SleepDiaryRepository,
 * hands the same figures back to the caller as result extras and finishes the activity. All inputs
 * come from the activity's own view fields.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.Timestamp;

import app.torvebex.ui.DiaryEntry;
import app.torvebex.ui.SleepDiaryRepository;
import util.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One instance per button; the mode passed in picks the branch taken in onClick.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final ManualReportInputActivity activity;

    public ButtonClickListener(ManualReportInputActivity manualReportInputActivity, int n) {
        this.mode = n;
        this.activity = manualReportInputActivity;
    }

    @Override
    public final void onClick(View view) {
        ManualReportInputActivity manualReportInputActivity = this.activity;
        // Only 0 is special; every other mode value runs the save path.
        switch (this.mode) {
            case 0: {
                int n = ManualReportInputActivity.defaultMode;
                manualReportInputActivity.finish();
                return;
            }
            default: {
                String bedStr = ErrorLogger.getTrimmedText(manualReportInputActivity.bedtimeInput);
                String wakeStr = ErrorLogger.getTrimmedText(manualReportInputActivity.wakeTimeInput);
                // Empty fields stop the save with a toast, before the format check runs.
                if (bedStr.isEmpty() || wakeStr.isEmpty()) {
                    Toast.makeText(manualReportInputActivity, R.string.manual_times_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both times must be HH:mm with hours 00-23 and minutes 00-59.
                if (!bedStr.matches("([01]\\d|2[0-3]):[0-5]\\d") || !wakeStr.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
                    Toast.makeText(manualReportInputActivity, R.string.manual_time_format, Toast.LENGTH_SHORT).show();
                    return;
                }
                String sol = ErrorLogger.getTrimmedText(manualReportInputActivity.durationInput);
                // Sleep-onset latency in minutes, read from durationInput. It falls back to 15
                // when the field is blank or not an integer, and is returned as the sol extra.
                int n = 15;
                try {
                    n = Integer.parseInt(sol);
                } catch (Exception exception) {
                    // keep the default
                }
                String waso = ErrorLogger.getTrimmedText(manualReportInputActivity.latencyInput);
                // Minutes awake after onset, read from latencyInput. It defaults to 10, becomes
                // the Wake stage and is returned as the waso extra.
                int n2 = 10;
                try {
                    n2 = Integer.parseInt(waso);
                } catch (Exception exception) {
                    // keep the default
                }
                String awakenings = ErrorLogger.getTrimmedText(manualReportInputActivity.awakeningsInput);
                // Awakening count, 0 when blank or unparseable.
                int n3 = 0;
                try {
                    n3 = Integer.parseInt(awakenings);
                } catch (Exception exception) {
                    // keep the default
                }
                String disturbances = ErrorLogger.getTrimmedText(manualReportInputActivity.notesInput);
                try {
                    Integer.parseInt(disturbances);
                } catch (Exception exception) {
                    // value is not used
                }
                String naps = ErrorLogger.getTrimmedText(manualReportInputActivity.qualityInput);
                try {
                    Integer.parseInt(naps);
                } catch (Exception exception) {
                    // value is not used
                }
                // The seek bar counts from 0, so adding 1 makes the rating start at 1; the rating
                // chooses the stage percentages below.
                int n5 = manualReportInputActivity.qualityBar.getProgress() + 1;
                String[] bedP = bedStr.split(":");
                String[] wakeP = wakeStr.split(":");
                int tib = 0;
                try {
                    // The regex check above already guarantees two numeric parts, so the catch is
                    // only a fallback that leaves time in bed at 0.
                    int bedMin = Integer.parseInt(bedP[0]) * 60 + Integer.parseInt(bedP[1]);
                    int wakeMin = Integer.parseInt(wakeP[0]) * 60 + Integer.parseInt(wakeP[1]);
                    // A wake time earlier than bedtime means the night crossed midnight, so a day
                    // of 1440 minutes is added: 23:00 and 07:00 give 1380 and 420, then 1860, so
                    // time in bed is 480. Equal times give 0.
                    if (wakeMin < bedMin) {
                        wakeMin += 1440;
                    }
                    tib = Math.max(0, wakeMin - bedMin);
                } catch (Exception exception) {
                    // time in bed stays 0
                }
                // Total sleep is time in bed minus latency and minutes awake, floored at 0: 480 -
                // 15 - 10 = 455.
                int tst = Math.max(0, tib - n - n2);
                int eff = 0;
                // The guard avoids dividing by zero when both times are equal, and efficiency then
                // stays 0. With 455 of 480 minutes it is round(94.79) = 95.
                if (tib > 0) {
                    eff = (int) Math.round((double) tst * 100.0 / (double) tib);
                }
                String dateStr = ErrorLogger.getTrimmedText(manualReportInputActivity.dateInput);
                if (dateStr.isEmpty()) {
                    // A blank date field falls back to today in yyyy-MM-dd form, formatted with
                    // the device locale.
                    dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                }
                int finalTst = tst;
                int finalTib = tib;
                int finalN = n;
                Integer stagesDeep = 0;
                Integer stagesLight = 0;
                Integer stagesREM = 0;
                Integer stagesWake = 0;
                HashMap<String, Integer> stages = new HashMap<String, Integer>();
                stages.put("Deep", stagesDeep);
                stages.put("Light", stagesLight);
                stages.put("REM", stagesREM);
                stages.put("Wake", stagesWake);

                List<Object> transitions = new ArrayList<Object>();
                List<Object> hr = new ArrayList<Object>();

                double posRight = 0.0, posSupine = 0.0, posLeft = 0.0, posUpright = 0.0;
                HashMap<String, Double> pos = new HashMap<String, Double>();
                pos.put("Right", posRight);
                pos.put("Supine", posSupine);
                pos.put("Left", posLeft);
                pos.put("Upright", posUpright);

                List<Object> move = new ArrayList<Object>();

                double percentSilent = 0.0, percentQuiet = 0.0, percentLoud = 0.0, percentVeryLoud = 0.0;
                HashMap<String, Double> noise = new HashMap<String, Double>();
                noise.put("Silent", percentSilent);
                noise.put("Quiet", percentQuiet);
                noise.put("Loud", percentLoud);
                noise.put("VeryLoud", percentVeryLoud);

                double ahiNormal = 0.0, ahiMild = 0.0, ahiModerate = 0.0, ahiSevere = 0.0;
                HashMap<String, Double> ahi = new HashMap<String, Double>();
                ahi.put("Normal", ahiNormal);
                ahi.put("Mild", ahiMild);
                ahi.put("Moderate", ahiModerate);
                ahi.put("Severe", ahiSevere);

                List<Object> breathing = new ArrayList<Object>();
                List<Object> snoring = new ArrayList<Object>();

                // The score starts from efficiency and loses 10 for latency over 30 minutes and 10
                // for more than three awakenings, then is clamped to 0..100. An efficiency of 95
                // with neither penalty stays 95.
                int score = Math.min(100, Math.max(0, eff - (n > 30 ? 10 : 0) - (n3 > 3 ? 10 : 0)));
                float tstValue = finalTst;
                // Higher ratings assume more deep and REM sleep: 7 and up uses 22% and 24%, 4 to 6
                // uses 16% and 18%, and anything lower uses 10% and 12%.
                float deepPct = n5 >= 7 ? 0.22F : (n5 >= 4 ? 0.16F : 0.1F);
                float remPct = n5 >= 7 ? 0.24F : (n5 >= 4 ? 0.18F : 0.12F);
                int deepVal = Math.round(deepPct * tstValue);
                int remVal = Math.round(tstValue * remPct);
                // Light sleep takes the remainder, so the three stages add up to total sleep. With
                // 455 minutes and rating 7, deep is round(100.1) = 100, REM is round(109.2) = 109
                // and light is 246.
                int lightVal = finalTst - deepVal - remVal;
                stages.put("Deep", Math.max(0, deepVal));
                stages.put("Light", Math.max(0, lightVal));
                stages.put("REM", Math.max(0, remVal));
                stages.put("Wake", n2);
                pos.put("Right", 0.3);
                pos.put("Supine", 0.5);
                pos.put("Left", 0.2);
                pos.put("Upright", 0.0);
                StringBuilder summarySb = new StringBuilder();
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_header));
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_time_in_bed, finalTib, bedStr, wakeStr));
                summarySb.append("\n");
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_total_sleep, finalTst));
                summarySb.append("\n");
                // Efficiency of 85 or more reads as good, 75 to 84 as fair and below that as low;
                // the same 85 line decides the efficiency tip below.
                String performanceDesc = (double) eff >= 85.0 ? manualReportInputActivity.getString(R.string.efficiency_good) : ((double) eff >= 75.0 ? manualReportInputActivity.getString(R.string.efficiency_fair) : manualReportInputActivity.getString(R.string.efficiency_low));
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_efficiency, eff, performanceDesc));
                String solDesc = finalN < 30 ? manualReportInputActivity.getString(R.string.latency_normal) : manualReportInputActivity.getString(R.string.latency_long);
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_latency, finalN, solDesc));
                // The fragmented note is added only for more than three awakenings or over 30
                // minutes awake; otherwise an empty string is appended.
                String disturbanceDesc = n3 > 3 || n2 > 30 ? manualReportInputActivity.getString(R.string.manual_summary_fragmented) : "";
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_awakenings, n3, n2));
                summarySb.append(disturbanceDesc);
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_tips_header));
                // The latency tip appears at 30 minutes or more, while the score penalty needs
                // more than 30, so exactly 30 shows the tip without lowering the score.
                if (n >= 30) {
                    summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_tip_latency));
                }
                if ((double) eff < 85.0) {
                    summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_tip_efficiency));
                }
                if ((double) n3 > 3.0) {
                    summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_tip_awakenings));
                }
                // The wake-time tip is appended on every save, whatever the figures.
                summarySb.append(manualReportInputActivity.getString(R.string.manual_summary_tip_wake_time));
                String aiSummary = summarySb.toString();
                DiaryEntry entry = new DiaryEntry();
                String bedPart2 = bedStr;
                entry.dateStr = dateStr;
                entry.bedTime = bedStr;
                entry.wakeTime = wakeStr;
                String[] bedParts = bedStr.split(":");
                String onsetFinal;
                try {
                    // Sleep onset is bedtime plus latency, wrapped past midnight: 23:50 plus 15
                    // gives 1445, minus 1440 is 5, written as 00:05.
                    int bedMin = Integer.parseInt(bedParts[0]) * 60 + Integer.parseInt(bedParts[1]) + finalN;
                    if (bedMin >= 1440) {
                        bedMin -= 1440;
                    }
                    onsetFinal = String.format("%02d:%02d", bedMin / 60, bedMin % 60);
                } catch (Exception e) {
                    // If parsing fails, the onset falls back to the bedtime text.
                    onsetFinal = bedPart2;
                }
                entry.onsetTime = onsetFinal;
                entry.moduleWeek = n3;
                entry.wakeCount = n2;
                entry.rating = n5;
                entry.completed = manualReportInputActivity.napSwitch.isChecked();
                entry.synced = manualReportInputActivity.alarmSwitch.isChecked();
                entry.notes = "manual";
                entry.recordedAt = Timestamp.now();
                // The diary write is issued here regardless of how the calling screen uses the
                // returned extras.
                SleepDiaryRepository.saveSleepDiary(manualReportInputActivity, entry);
                // The extras repeat the computed figures under manual_report_* keys for the screen
                // that started this one.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("manual_report_date", dateStr);
                resultIntent.putExtra("manual_report_start", bedStr);
                resultIntent.putExtra("manual_report_end", wakeStr);
                resultIntent.putExtra("manual_report_sol", finalN);
                resultIntent.putExtra("manual_report_waso", n2);
                resultIntent.putExtra("manual_report_awakenings", n3);
                resultIntent.putExtra("manual_report_quality", n5);
                resultIntent.putExtra("manual_report_eff", eff);
                resultIntent.putExtra("manual_report_tst", finalTst);
                resultIntent.putExtra("manual_report_tib", finalTib);
                resultIntent.putExtra("manual_report_deep", deepVal);
                resultIntent.putExtra("manual_report_light", lightVal);
                resultIntent.putExtra("manual_report_rem", remVal);
                resultIntent.putExtra("manual_report_notes", manualReportInputActivity.moodInput.getText().toString().trim());

                resultIntent.putExtra("manual_report_score", score);
                resultIntent.putExtra("manual_report_ai_summary", aiSummary);

                // -1 is Activity.RESULT_OK, which tells the caller the extras are filled.
                manualReportInputActivity.setResult(-1, resultIntent);
                Toast.makeText(manualReportInputActivity, R.string.manual_report_saved, Toast.LENGTH_SHORT).show();
                manualReportInputActivity.finish();
                return;
            }
        }
    }
}
