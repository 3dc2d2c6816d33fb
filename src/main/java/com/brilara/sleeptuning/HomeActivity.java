/*
 * Drives the home screen and stores nightly sleep report results. saveReportSummary takes a
 * finished report and writes its latest figures into the aika_prefs shared preferences, plus a
 * per-date weekly score. When a user is signed in, it also writes a sleep diary entry to Firestore
 * and two values to a second prefs file. onCreate reads those same keys back to fill the
 * last-report card and the weekly mini bar chart, and onResume refreshes the device connection
 * indicator each time the screen returns. The executor is created with the activity, receives a
 * task in onCreate and is shut down in onDestroy.
 */
package com.brilara.sleeptuning;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import valnotix.sdk.core.AppSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import app.handlers.SwitchRunnable;
import sleepcore.SleepDiaryListener;
import app.handlers.SleepReport;

/**
 * Home Activity — 내 수면 코칭 메인 화면
 */
public class HomeActivity extends BaseActivity {

    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Single background thread: onCreate submits work to it, and after onDestroy shuts it down,
     * any further submit is rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Read by helpers to make sure this class is initialised; carries no state. */
    public static final int ZERO = 0;

    /** 리포트 요약을 aika_prefs에 저장하고, 로그인 상태면 Firestore sleep_diary에도 기록 */
    public static void saveReportSummary(SleepReportActivity activity, SleepReport report, int efficiencyPct) {
        Integer zero = 0;
        // onCreate reads back the same keys written here. Optional strings and the posture value
        // are written only when present, so a report without them leaves the earlier stored values
        // in place.
        SharedPreferences prefs = activity.getSharedPreferences("aika_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_score", report.totalScore);
        // stages must be non-null because it is dereferenced directly; a missing stage name falls
        // back to the boxed zero.
        HashMap<String, Integer> stages = report.stageMinutes;
        editor.putInt("last_deep_min", stages.getOrDefault("Deep", zero));
        editor.putInt("last_rem_min", stages.getOrDefault("REM", zero));
        editor.putInt("last_light_min", stages.getOrDefault("Light", zero));
        editor.putInt("last_wake_min", stages.getOrDefault("Wake", zero));
        // efficiencyPct is stored as passed in; the Firestore diary below computes its own
        // efficiency from the bed and rise times instead.
        editor.putInt("last_eff_pct", efficiencyPct);
        if (report.date != null) editor.putString("last_report_date", report.date);
        if (report.startTime != null) editor.putString("last_start_time", report.startTime);
        if (report.endTime != null) editor.putString("last_end_time", report.endTime);
        editor.putInt("last_sol_min", report.sleepLatencyMin);
        editor.putInt("last_arousal_count", report.arousalCount);
        editor.putInt("last_waso_min", report.wasoMin);
        ArrayList<?> clas = report.clasEvents;
        // Only the number of CLAS events is kept, and a null list counts as 0.
        editor.putInt("last_clas_count", clas != null ? clas.size() : 0);
        editor.putInt("last_snore_max_db", report.snoreMaxDb);
        editor.putInt("last_snore_avg_db", report.snoreAvgDb);
        editor.putInt("last_snore_duration_min", report.snoreDurationMin);
        HashMap<String, Double> posture = report.postureRatios;
        if (posture != null && !posture.isEmpty()) {
            // The ratio is stored as a percent, so 0.42 becomes 42.0; a null or empty map leaves
            // any earlier value in place.
            editor.putFloat("last_posture_supine_pct", (float) (posture.getOrDefault("Supine", 0.0) * 100.0));
        }
        editor.putBoolean("last_bci_available", true);
        editor.putLong("last_report_ts", System.currentTimeMillis());
        // apply() writes asynchronously, so readers in this process see the new values at once
        // while the disk write finishes in the background.
        editor.apply();

        // 총 수면 단계 시간이 10분 이상일 때만 주간 점수로 기록
        int totalStageMin = 0;
        // The sum covers every stage entry, Wake included; for example, 6 Wake minutes plus 3
        // Light minutes totals 9, which is below 10, so no weekly score is written.
        for (Integer minutes : stages.values()) {
            totalStageMin += minutes.intValue();
        }
        String reportDate = report.date;
        int score = report.totalScore;
        if (reportDate != null && !reportDate.isEmpty() && totalStageMin >= 10) {
            String dateKey = DateUtils.normalizeDate(reportDate);
            // There is one weekly score per normalized date key, so a second report for the same
            // date overwrites the first.
            prefs.edit().putInt("ws_" + dateKey, score).apply();
        }

        // getUid returns null when nobody is signed in, so the diary is written only for a
        // signed-in user.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            String dateStr = report.date;
            if (dateStr == null) {
                // Falls back to today's date in yyyy-MM-dd, and this string also becomes the
                // Firestore document id.
                dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            }
            // timeOfDay returns an empty string rather than null for a missing time, and the
            // isEmpty checks and minutesBetween below rely on that.
            String timeToBed = timeOfDay(report.startTime);
            String timeOutOfBed = timeOfDay(report.endTime);
            String timeFellAsleep;
            if (timeToBed.isEmpty()) {
                timeFellAsleep = "";
            } else {
                String[] parts = timeToBed.split(":");
                // Example: bed at 23:50 with 20 minutes of latency gives 1430 + 20 = 1450, and
                // 1450 % 1440 = 10, which is formatted as 00:10.
                try {
                    // 자정을 넘기면 다음 날 시각으로 환산
                    int asleepMin = (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])
                            + report.sleepLatencyMin) % 1440;
                    timeFellAsleep = String.format(Locale.getDefault(), "%02d:%02d",
                            asleepMin / 60, asleepMin % 60);
                } catch (Exception e) {
                    // If the bed time has no colon or has non-numeric parts, parsing throws here
                    // and the fell-asleep time falls back to the bed time.
                    timeFellAsleep = timeToBed;
                }
            }
            HashMap<String, Object> diary = new HashMap<>();
            diary.put("dateStr", dateStr);
            diary.put("period", "bci_auto");
            diary.put("timeToBed", timeToBed);
            diary.put("timeFellAsleep", timeFellAsleep);
            diary.put("timeOutOfBed", timeOutOfBed);
            diary.put("nightAwakenings", report.arousalCount);
            diary.put("wakeAfterSleepOnsetMin", report.wasoMin);
            diary.put("sleepLatencyMin", report.sleepLatencyMin);
            diary.put("source", "bci_report");
            diary.put("totalScore", report.totalScore);
            diary.put("deepMin", stages.getOrDefault("Deep", zero));
            diary.put("remMin", stages.getOrDefault("REM", zero));
            diary.put("lightMin", stages.getOrDefault("Light", zero));
            ArrayList<?> clasList = report.clasEvents;
            diary.put("clasCount", clasList != null ? clasList.size() : 0);
            diary.put("snoreMaxDb", report.snoreMaxDb);
            diary.put("snoreAvgDb", report.snoreAvgDb);
            // Example: bed at 23:00 and rise at 07:00 give 480 minutes in bed; with 20 minutes of
            // latency and 40 minutes of WASO, total sleep is 420.
            int timeInBedMin = minutesBetween(timeToBed, timeOutOfBed);
            int totalSleepMin = timeInBedMin - report.sleepLatencyMin - report.wasoMin;
            if (totalSleepMin < 0) {
                // Latency plus WASO can exceed time in bed, for instance when a time is missing
                // and time in bed is 0, so the result is clamped at 0.
                totalSleepMin = 0;
            }
            int efficiency;
            if (timeInBedMin > 0) {
                // Continuing the example, 420 * 100 / 480 = 87.5, which rounds to 88; zero time in
                // bed yields 0 instead of dividing by zero.
                efficiency = (int) Math.round(totalSleepMin * 100.0 / timeInBedMin);
            } else {
                efficiency = 0;
            }
            diary.put("sleepEfficiency", efficiency);
            diary.put("totalSleepTimeMin", totalSleepMin);
            diary.put("timeInBedMin", timeInBedMin);
            diary.put("filledAt", Timestamp.now());
            // Entries are keyed by date under the user's sleep_diary, so set() replaces any
            // earlier entry for that date; the listener runs only when the write succeeds.
            FirebaseFirestore.getInstance().collection("users").document(uid).collection("sleep_diary").document(dateStr)
                    .set(diary).addOnSuccessListener(new SleepDiaryListener(activity, uid, 1));
            // These values are written right away with a blocking commit, whether or not the
            // Firestore write later succeeds.
            activity.getSharedPreferences("aika_cbti_prefs", MODE_PRIVATE).edit()
                    .putFloat("srt_last_se", efficiency)
                    .putFloat("srt_last_tst", totalSleepMin).commit();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // 디바이스 연결 상태 실시간 업데이트
        boolean connected = false;
        // Any exception from the SDK is swallowed, and the device is then shown as disconnected.
        try { connected = AppSDK.getInstance().isConnected(); } catch (Exception ignored) {}

        // Each view is null-checked before use, so a layout without one of them simply skips that
        // update.
        View connBar = findViewById(R.id.view_connection_status);
        TextView tvStatus = findViewById(R.id.tv_device_status);
        TextView tvConnHint = findViewById(R.id.tv_connection_hint);

        String colorHex = connected ? "#03DAC5" : "#808B96";
        int statusRes = connected ? R.string.home_connected : R.string.home_disconnected;

        if (connBar != null) connBar.setBackgroundColor(Color.parseColor(colorHex));
        if (tvStatus != null) {
            tvStatus.setText(getString(statusRes));
            tvStatus.setTextColor(Color.parseColor(colorHex));
        }
        // The connection hint is visible only while the device is disconnected.
        if (tvConnHint != null) tvConnHint.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_home);

        // ── 인사말 동적 변경 (시간대별) ──────────────────────────
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hour bands are 0-5 night, 6-10 morning, 11-13 noon, 14-17 afternoon and 18-23 evening;
        // for example, 13:30 gives hour 13, which is noon.
        int greetingRes = (hour < 6)  ? R.string.greet_night
                        : (hour < 11) ? R.string.greet_morning
                        : (hour < 14) ? R.string.greet_noon
                        : (hour < 18) ? R.string.greet_afternoon
                        :               R.string.greet_evening;
        TextView tvGreeting = findViewById(R.id.tv_greeting_title);
        if (tvGreeting != null) tvGreeting.setText(greetingRes);

        // ── 오늘 날짜 표시 ────────────────────────────────────────
        TextView tvTodayDate = findViewById(R.id.tv_today_date);
        if (tvTodayDate != null) {
            Calendar today = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1; day 7 of month 3 prints ending in
            // .03.07.
            tvTodayDate.setText(String.format(Locale.getDefault(),
                    "%d.%02d.%02d", today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
        }

        // ── 마지막 리포트 결과 표시 ──────────────────────────────
        SharedPreferences sp = getSharedPreferences("aika_prefs", MODE_PRIVATE);
        // -1 means the key was never saved. saveReportSummary writes all the int keys read here in
        // one call, so a non-negative last_score means a report has been stored.
        int    lastScore   = sp.getInt("last_score", -1);
        int    lastDeep    = sp.getInt("last_deep_min", -1);
        int    lastRem     = sp.getInt("last_rem_min", -1);
        int    lastEff     = sp.getInt("last_eff_pct", -1);
        String lastDate    = sp.getString("last_report_date", null);

        TextView tvScore    = findViewById(R.id.tv_report_score);
        TextView tvDeep     = findViewById(R.id.tv_deep_time);
        TextView tvRem      = findViewById(R.id.tv_rem);
        TextView tvEff      = findViewById(R.id.tv_eff);
        TextView tvReportDate = findViewById(R.id.tv_report_date);

        if (lastScore >= 0) {
            // 실제 데이터 표시
            if (tvScore != null) {
                tvScore.setText(String.valueOf(lastScore));
                tvScore.setTextColor(Color.parseColor(lastScore >= 60 ? "#03DAC5" : "#FF4444"));
            }
            // formatMinutes also returns -- for 0, so a stored 0 minutes looks the same as missing
            // data.
            if (tvDeep != null) tvDeep.setText(lastDeep >= 0 ? formatMinutes(lastDeep) : "--");
            if (tvRem  != null) tvRem.setText(lastRem >= 0 ? formatMinutes(lastRem) : "--");
            if (tvEff  != null) tvEff.setText(lastEff >= 0 ? lastEff + "%" : "--");
            if (tvReportDate != null) tvReportDate.setText(lastDate != null ? lastDate : "");
        } else {
            // 데이터 없음
            if (tvScore != null) { tvScore.setText(R.string.home_no_data); tvScore.setTextColor(Color.parseColor("#555E6B")); }
            if (tvReportDate != null) tvReportDate.setText(R.string.home_nightly_report);
        }

        // ── 버튼 클릭 바인딩 ────────────────────────────────────
        TextView btnOpenReport = findViewById(R.id.btn_open_report);
        // The three buttons share one listener class, told apart by the int passed to it.
        if (btnOpenReport != null) btnOpenReport.setOnClickListener(new HomeNavigationListener(this, 1));
        TextView btnLoadFromSdk = findViewById(R.id.btn_load_from_sdk);
        if (btnLoadFromSdk != null) btnLoadFromSdk.setOnClickListener(new HomeNavigationListener(this, 2));
        TextView btnCopyReport = findViewById(R.id.btn_copy_report);
        if (btnCopyReport != null) btnCopyReport.setOnClickListener(new HomeNavigationListener(this, 0));

        // ── 주간 미니 차트 데이터 로드 ──────────────────────────
        SharedPreferences prefs2 = getSharedPreferences("aika_prefs", MODE_PRIVATE);
        // The rest of this method treats an entry with a negative score as a day without data.
        java.util.ArrayList<DayScore> week = DateUtils.loadWeekScores(prefs2);

        // 아직 주간 점수가 없는 리포트 날짜에 마지막 점수 반영
        int lastScore2 = prefs2.getInt("last_score", -1);
        if (lastScore2 >= 0) {
            // Only the first matching empty day is filled. This lets the chart show the last score
            // even when its weekly key was never written, as happens when the report had fewer
            // than 10 stage minutes.
            String lastReportDate = DateUtils.normalizeDate(prefs2.getString("last_report_date", ""));
            for (int wi = 0; wi < week.size(); wi++) {
                if (week.get(wi).score < 0 && lastReportDate != null
                        && lastReportDate.equals(week.get(wi).dateKey)) {
                    week.set(wi, new DayScore(week.get(wi).dateKey, lastScore2));
                    break;
                }
            }
        }

        // The average counts only days with data and uses integer division: scores of 70, 85 and
        // 90 give 245 / 3 = 81.
        int totalScore = 0, validDays = 0;
        for (DayScore ds : week) {
            if (ds.score >= 0) { totalScore += ds.score; validDays++; }
        }

        LinearLayout chart = findViewById(R.id.weekly_mini_chart);
        if (chart != null) {
            // Clears any children the container already holds before adding one bar per day.
            chart.removeAllViews();
            for (DayScore dayScore : week) {
                int score = dayScore.score;
                View bar = new View(this);
                boolean hasData = dayScore.score >= 0;
                // Height is 0.6 dp per point with an 8 dp floor: a score of 75 gives 45 dp, a
                // score of 10 gives 6 and is raised to 8, and days without data also get 8.
                int heightDp = hasData ? Math.max(8, (int)(score * 0.6f)) : 8;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        dpToPx(16), dpToPx(heightDp));
                lp.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                bar.setLayoutParams(lp);
                if (hasData) {
                    // Scores of 80 and up, 60 to 79, and below 60 each get their own colour; days
                    // without data get a fixed placeholder colour.
                    String barColor = score >= 80 ? "#03DAC5" : score >= 60 ? "#3A9BFF" : "#F0A500";
                    bar.setBackgroundColor(Color.parseColor(barColor));
                } else {
                    bar.setBackgroundColor(Color.parseColor("#1A3A3A3A"));
                }
                chart.addView(bar);
            }

            TextView tvWeekAvg = findViewById(R.id.tv_week_avg);
            if (tvWeekAvg != null)
                tvWeekAvg.setText(validDays > 0 ? "Avg " + (totalScore / validDays) : "No Data");
        }

        // ── 최신 게시 아티클 1건 조회 ───────────────────────────
        FirebaseFirestore.getInstance().collection("articles").whereEqualTo("published", Boolean.TRUE)
                .orderBy("publishedAt", Query.Direction.DESCENDING).limit(1L).get()
                .addOnSuccessListener(new ArticleQueryListener(this, 1));

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Work for the signed-in user runs on the single-thread executor, off the main thread.
            executor.submit(new SwitchRunnable(14, this, user));
        }

        AnalyticsLogger.setupBottomNav(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets an already submitted task finish but refuses new ones.
        executor.shutdown();
    }

    public static String timeOfDay(String dt) {
        // Returns an empty string, never null, for null or empty input.
        if (dt == null || dt.isEmpty()) return "";
        // "2024-01-01 00:10" → "00:10"
        if (dt.length() >= 16) return dt.substring(11, 16);
        // "23:20" 형태면 그대로
        if (dt.length() == 5 && dt.charAt(2) == ':') return dt;
        // Strings of any other length are returned unchanged and may not be in HH:mm form;
        // toMinutes then yields 0 for them when they lack a colon.
        return dt;
    }

    /** 분 단위를 "90min" 이하 / "1h 30m" 형태로 표시 */
    public static String formatMinutes(int minutes) {
        // Zero and negative values both show as --; for example, 45 gives 45min and 90 gives 1h
        // 30m.
        if (minutes <= 0) {
            return "--";
        }
        if (minutes < 60) {
            return minutes + "min";
        }
        return (minutes / 60) + "h " + (minutes % 60) + "m";
    }

    /** "HH:mm" → 자정 기준 분, 파싱 실패 시 0 */
    public static int toMinutes(String time) {
        // time must be non-null, because split runs outside the try. A missing colon or a
        // non-number returns 0, the same as midnight, and values are not range-checked, so 25:00
        // gives 1500.
        String[] parts = time.split(":");
        int hourMin;
        int minute;
        try {
            hourMin = Integer.parseInt(parts[0]) * 60;
            minute = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return 0;
        }
        return hourMin + minute;
    }

    /** Minutes in bed from the "HH:mm" bed time to the "HH:mm" rise time (past midnight included). */
    public static long minutesInBed(String timeToBed, String timeOutOfBed) {
        // Widens the int result of minutesBetween to long.
        return minutesBetween(timeToBed, timeOutOfBed);
    }

    /** 두 "HH:mm" 시각 사이의 분 (자정 넘김 포함) */
    public static int minutesBetween(String start, String end) {
        // start must be non-null; a null or empty end, or an empty start, returns 0.
        if (end != null && !start.isEmpty() && !end.isEmpty()) {
            int startMin = toMinutes(start);
            int endMin = toMinutes(end);
            // An end earlier than the start counts as the next day: 23:00 to 07:00 is 420 + 1440 -
            // 1380 = 480. Equal times give 0, not 1440.
            return Math.max(0, (endMin < startMin ? endMin + 1440 : endMin) - startMin);
        }
        return 0;
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 16 dp at density 2.75 is 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

}
