/*
 * Turns one SleepReport into a result screen built entirely in code in onCreateView, with no
 * layout resource. Interaction lives in listener classes that receive this fragment plus the views
 * or arrays they act on: SelectableClickListener for each mood button, ActionClickListener2 for
 * the save row and the confirm pill, and ActionClickListener for the other pill. The weekly
 * comparison reads daily scores stored in the aika_prefs preferences. Static helpers convert
 * report samples, integer lists and maps to org.json values, and one OkHttp client and JSON media
 * type are shared by every instance.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import app.handlers.ReportSample;
import app.handlers.SleepReport;
import fragment.AppFragment;

// ═══════════════════════════════════════════════════════════════
// Sleep Result Screen
//
// Shows the score summary, a morning mood selection, a note field,
// a save toggle and two pill-shaped action buttons.
// ═══════════════════════════════════════════════════════════════
public final class SleepResultFragment extends AppFragment {

    /**
     * Source of every figure on the screen: totalScore, stageDurations, sleepLatencyMin, date and
     * startTime.
     */
    public final SleepReport session;
    /**
     * Handler bound to the main looper, for posting work to the UI thread from any thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as null; none of this class's own methods assign it.
     */
    public String selectedMood = null;

    /**
     * Static, so one media type for JSON request bodies is shared by every instance.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single static client lets OkHttp reuse its connection pool and threads across instances.
     * Connects give up after 15 seconds, and reads or writes give up after 30.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Index i in moodKeys, moodLabelsZh and moodLabelsEn describes the same mood. The mood grid
     * relies on this: button i shows label i and passes i to its listener, so the three arrays
     * must keep the same length and order.
     */
    public static final String[] moodKeys = {
            "deep_rest",           // 深度休息
            "lots_of_dreams",      // 多梦
            "hard_to_sleep",       // 难入睡
            "woke_up_early",       // 早醒
            "better_than_expected",// 超出预期
            "just_okay",           // 一般
            "improving",           // 逐步改善
    };

    public static final String[] moodLabelsZh = {
            "😴 深度休息", "💭 多梦", "😵 难入睡", "🌅 早醒",
            "✨ 超出预期", "😐 一般", "📈 逐步改善"
    };
    /**
     * English labels, used for every language other than zh.
     */
    public static final String[] moodLabelsEn = {
            "😴 Deep rest", "💭 Lots of dreams", "😵 Hard to sleep", "🌅 Woke up early",
            "✨ Better than expected", "😐 Just okay", "📈 Getting better"
    };

    /** The mood tag keys as the community feed stores them (same order as moodKeys). */
    public static final String[] TAG_KEYS = moodKeys;

    /** The mood tag labels in the app's language (Chinese for zh, English otherwise). */
    public static String[] getTagLabels(android.content.Context context) {
        // Only the first locale of the current configuration counts on a multi-locale device. For
        // example, zh-TW gives the language zh and so the Chinese labels.
        String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "zh".equals(lang) ? moodLabelsZh : moodLabelsEn;
    }

    /**
     * s must be non-null, because onCreateView reads its fields without checks.
     */
    public SleepResultFragment(SleepReport s) { this.session = s; }

    /**
     * Converts stimulation-sequence samples to a JSON array.
     */
    public static JSONArray samplesToJson(ArrayList<ReportSample> v) {
        JSONArray a = new JSONArray();
        // A null list yields an empty array. Each sample becomes one object; if a put throws, the
        // remaining fields of that sample are skipped, but the partial object is still appended.
        if (v != null) for (ReportSample x : v) {
            JSONObject o = new JSONObject();
            try {
                o.put("timestampMs", x.timestampMs);
                o.put("stimIndex", x.index);
                o.put("volumeDb", x.value);
                o.put("phase", x.label);
            } catch (Exception ignored) {}
            a.put(o);
        }
        return a;
    }

    /**
     * Converts a list of integers to a JSON array.
     */
    public static JSONArray integersToJson(ArrayList<Integer> v) {
        JSONArray a = new JSONArray();
        // Each element is unboxed to int, so a null entry throws NullPointerException; a null list
        // gives an empty array.
        if (v != null) for (int x : v) a.put(x);
        return a;
    }

    /**
     * Retrieves the appropriate mood labels based on device locale.
     *
     * @return Mood label array localized.
     */
    public static String[] moodLabels(Context ctx) {
        // Same rule as getTagLabels: only a first locale with language zh gives the Chinese
        // labels.
        String lang = ctx.getResources().getConfiguration().getLocales()
                .get(0).getLanguage();
        return "zh".equals(lang) ? moodLabelsZh : moodLabelsEn;
    }

    public static JSONObject mapToJson(HashMap<?, ?> m) {
        JSONObject o = new JSONObject();
        // Each key is cast to String. An entry whose cast or put throws, such as a non-String key,
        // is skipped silently, and a null map gives an empty object.
        if (m != null) for (Map.Entry<?, ?> e : m.entrySet()) {
            try { o.put((String) e.getKey(), e.getValue()); } catch (Exception ignored) {}
        }
        return o;
    }

    @Override public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle saved) {
        Context ctx = requireContext();

        // ── Root ──
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0D1E35);
        // Sizes pass through dp, which scales by display density and rounds; for example, dp(20)
        // is 40 px at density 2.0.
        root.setPadding(dp(20), dp(20), dp(20), dp(32));

        // ── Title ──
        TextView heading = new TextView(ctx);
        heading.setText(R.string.sch_title);
        heading.setTextColor(Color.WHITE);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, 0, 0, dp(16));
        root.addView(heading);

        // ── Score + Info card ──
        LinearLayout scoreRow = new LinearLayout(ctx);
        scoreRow.setOrientation(LinearLayout.HORIZONTAL);
        scoreRow.setPadding(dp(14), dp(14), dp(14), dp(14));
        scoreRow.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable scoreBg = new GradientDrawable();
        scoreBg.setShape(GradientDrawable.RECTANGLE);
        scoreBg.setCornerRadius(dp(12));
        scoreBg.setColor(Color.argb(30, 3, 218, 197));
        scoreBg.setStroke(dp(1), Color.argb(60, 3, 218, 197));
        scoreRow.setBackground(scoreBg);

        // Score circle
        FrameLayout circleW = new FrameLayout(ctx);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(60), dp(60));
        circleW.setLayoutParams(clp);
        GradientDrawable circBg = new GradientDrawable();
        circBg.setShape(GradientDrawable.OVAL);
        int score = session.totalScore;
        // Score bands: 80 and above is teal, 60 to 79 is blue, and anything lower, including 0, is
        // red. For example, 72 gives blue.
        int scoreColor = score >= 80 ? 0xFF03DAC5 : score >= 60 ? 0xFF3A9BFF : 0xFFFF4444;
        // The fill reuses the band colour's RGB at alpha 40 of 255, so the circle is a faint tint
        // of its outline.
        circBg.setColor(Color.argb(40, Color.red(scoreColor), Color.green(scoreColor), Color.blue(scoreColor)));
        circBg.setStroke(dp(2), scoreColor);
        circleW.setBackground(circBg);
        TextView scoreTxt = new TextView(ctx);
        scoreTxt.setText(String.valueOf(score));
        scoreTxt.setTextColor(scoreColor);
        scoreTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        scoreTxt.setTypeface(null, Typeface.BOLD);
        scoreTxt.setGravity(Gravity.CENTER);
        scoreTxt.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        circleW.addView(scoreTxt);
        scoreRow.addView(circleW);

        // Info column
        LinearLayout infoCol = new LinearLayout(ctx);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the info column take all the space left beside the 60 dp
        // circle.
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        icLp.leftMargin = dp(14);
        infoCol.setLayoutParams(icLp);

        // Deep-sleep minutes come from the Deep entry of stageDurations, or 0 when it is absent;
        // the cast expects an Integer value. For example, 135 is shown as 2h 15m and 45 as 45min.
        int deepMin = (Integer) session.stageDurations.getOrDefault("Deep", 0);
        String deepStr = deepMin >= 60 ? (deepMin/60) + "h " + (deepMin%60) + "m" : deepMin + "min";
        // A latency of 0 or less is shown as < 1min rather than 0min.
        String latency = session.sleepLatencyMin > 0 ? session.sleepLatencyMin + "min" : "< 1min";

        TextView dateTv = new TextView(ctx);
        // Without a date, the heading falls back to the sleep-details string.
        dateTv.setText(session.date != null ? session.date : ctx.getString(R.string.mrh_sleep_details));
        dateTv.setTextColor(Color.argb(200, 220, 240, 250));
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        dateTv.setTypeface(null, Typeface.BOLD);
        infoCol.addView(dateTv);

        String start = session.startTime != null ? session.startTime : "";
        TextView detTv = new TextView(ctx);
        // The template takes three arguments in order: start time (empty when missing), deep-sleep
        // text and latency text.
        detTv.setText(ctx.getString(R.string.sch_details_fmt, start, deepStr, latency));
        detTv.setTextColor(Color.argb(140, 160, 185, 205));
        detTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        detTv.setPadding(0, dp(3), 0, 0);
        infoCol.addView(detTv);

        // Comparison with weekly average
        int avg = weeklyAverageScore();
        // avg is 0 when no positive score was stored in the last seven days, and the comparison
        // line is then omitted. For example, a score of 72 against an avg of 80 gives diff -8,
        // shown through the below string as 8 in orange.
        if (avg > 0) {
            int diff = score - avg;
            String diffStr = diff >= 0 ? ctx.getString(R.string.sch_diff_above, diff) : ctx.getString(R.string.sch_diff_below, -diff);
            TextView diffTv = new TextView(ctx);
            diffTv.setText(diffStr);
            diffTv.setTextColor(diff >= 0 ? Color.parseColor("#03DAC5") : Color.parseColor("#FF8C42"));
            diffTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            diffTv.setPadding(0, dp(4), 0, 0);
            infoCol.addView(diffTv);
        }
        scoreRow.addView(infoCol);
        root.addView(scoreRow);
        root.addView(createSpacer(dp(16)));

        // ── Mood question + emoji grid ──
        TextView qTv = new TextView(ctx);
        qTv.setText(R.string.sch_morning_question);
        qTv.setTextColor(Color.argb(180, 200, 220, 240));
        qTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        qTv.setPadding(0, 0, 0, dp(10));
        root.addView(qTv);

        // The same array reaches every SelectableClickListener, so once the loop has finished each
        // listener can see all seven buttons.
        TextView[] moodBtns = new TextView[moodKeys.length];
        LinearLayout moodCol = new LinearLayout(ctx);
        moodCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mcLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mcLp.bottomMargin = dp(4);
        moodCol.setLayoutParams(mcLp);

        LinearLayout row1 = new LinearLayout(ctx);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout row2 = new LinearLayout(ctx);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams r2Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        r2Lp.topMargin = dp(8);
        row2.setLayoutParams(r2Lp);

        String[] labels = moodLabels(ctx);
        for (int i = 0; i < moodKeys.length; i++) {
            TextView btn = new TextView(ctx);
            btn.setText(labels[i]);
            btn.setTextColor(Color.argb(200, 200, 220, 240));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(dp(6), dp(9), dp(6), dp(9));
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setShape(GradientDrawable.RECTANGLE);
            btnBg.setCornerRadius(dp(20));
            btnBg.setColor(Color.argb(25, 255, 255, 255));
            btnBg.setStroke(dp(1), Color.argb(50, 200, 220, 240));
            btn.setBackground(btnBg);
            // True for indices 0 and 4, the first button of each row, which get no left margin.
            boolean last = (i == 0 || i == 4);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (!last) blp.leftMargin = dp(6);
            btn.setLayoutParams(blp);
            moodBtns[i] = btn;
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setOnClickListener(new SelectableClickListener(this, i, 1, moodBtns));
            // Indices 0 to 3 fill the first row and 4 to 6 fill the second, giving rows of four
            // and three.
            if (i < 4) row1.addView(btn);
            else row2.addView(btn);
        }
        // This invisible weight-1 view takes the fourth slot of row2, so its three buttons keep
        // the same width and margin as those in row1.
        View spacer = new View(ctx);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, 0, 1);
        sLp.leftMargin = dp(6);
        row2.addView(spacer, sLp);

        moodCol.addView(row1);
        moodCol.addView(row2);
        root.addView(moodCol);
        root.addView(createSpacer(dp(14)));

        // ── Text input ──
        EditText et = new EditText(ctx);
        et.setHint(R.string.sch_hint_banana);
        et.setHintTextColor(Color.argb(80, 160, 185, 205));
        et.setTextColor(Color.WHITE);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The multi-line flag lets the note wrap; the field shows between one and three lines and
        // scrolls beyond that.
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMaxLines(3);
        et.setMinLines(1);
        et.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.argb(80, 3, 218, 197)));
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etLp.bottomMargin = dp(20);
        et.setLayoutParams(etLp);
        root.addView(et);

        // ── Save reports toggle ──
        final boolean[] saveRecords = {true};
        LinearLayout saveRow = new LinearLayout(ctx);
        saveRow.setOrientation(LinearLayout.HORIZONTAL);
        saveRow.setGravity(Gravity.CENTER_VERTICAL);

        // Checkbox
        TextView checkIcon = new TextView(ctx);
        checkIcon.setText("✓");
        checkIcon.setTextColor(Color.parseColor("#03DAC5"));
        checkIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        checkIcon.setGravity(Gravity.CENTER);
        checkIcon.setPadding(dp(4), dp(2), dp(4), dp(2));
        GradientDrawable cBg = new GradientDrawable();
        cBg.setShape(GradientDrawable.RECTANGLE);
        cBg.setCornerRadius(dp(4));
        cBg.setColor(Color.argb(30, 3, 218, 197));
        cBg.setStroke(dp(1), Color.parseColor("#03DAC5"));
        checkIcon.setBackground(cBg);
        LinearLayout.LayoutParams ciLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        ciLp.rightMargin = dp(10);
        checkIcon.setLayoutParams(ciLp);
        TextView saveLbl = new TextView(ctx);
        saveLbl.setText(R.string.sch_save_reports);
        saveLbl.setTextColor(Color.argb(180, 200, 220, 240));
        saveLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        saveRow.addView(checkIcon);
        saveRow.addView(saveLbl);
        saveRow.setClickable(true);
        saveRow.setFocusable(true);
        // saveRecords is a one-element array that starts true, so listeners can change it after
        // this method returns. The confirm listener gets the same array, so both share one flag.
        // The two ActionClickListener2 instances differ by their last argument: 4 here and 3 for
        // the confirm pill.
        saveRow.setOnClickListener(new ActionClickListener2(this, saveRecords, checkIcon, cBg, 4));
        root.addView(saveRow);
        root.addView(createSpacer(dp(16)));

        // ── Action buttons (pill style) ──
        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        // Secondary action — translucent pill
        TextView noBtn = createPill(ctx, 0x28FFFFFF,
                Color.argb(180, 200, 220, 240), ctx.getString(R.string.sch_tryharder));
        // Width 0 and weight 1 on both pills split the row evenly, and only the left pill carries
        // the 8 dp gap.
        LinearLayout.LayoutParams nb1 = new LinearLayout.LayoutParams(0, dp(46), 1);
        nb1.rightMargin = dp(8);
        noBtn.setLayoutParams(nb1);
        noBtn.setOnClickListener(new ActionClickListener(this, 15));
        btnRow.addView(noBtn);

        // Confirm action — filled teal pill
        TextView yesBtn = createPill(ctx, 0xFF03DAC5,
                0xFF0B1A2E, ctx.getString(R.string.sch_confirm));
        LinearLayout.LayoutParams yb = new LinearLayout.LayoutParams(0, dp(46), 1);
        yesBtn.setLayoutParams(yb);
        // The confirm listener holds the note field itself rather than its text, so it can read
        // whatever has been typed by the time of the click.
        yesBtn.setOnClickListener(new ActionClickListener2(this, et, saveRecords, yesBtn, 3));
        btnRow.addView(yesBtn);

        root.addView(btnRow);
        return root;
    }

    /**
     * Calculates the average of the positive sleep scores stored for the last seven days.
     *
     * @return The average score, or 0 if no score was stored.
     */
    public int weeklyAverageScore() {
        // Scores are read under keys made of ws_ plus the date as yyyy-MM-dd, starting today and
        // stepping back one day at a time for seven days. Missing keys read as -1 and, like 0, are
        // skipped. Integer division truncates: 80, 75 and 70 total 225 over 3 days and give 75,
        // while 80 and 75 give 77.
        SharedPreferences prefs = requireContext().getSharedPreferences("aika_prefs", Context.MODE_PRIVATE);
        int total = 0, count = 0;
        Calendar c = Calendar.getInstance();
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (int i = 0; i < 7; i++) {
            String key = "ws_" + fmt.format(c.getTime());
            int s = prefs.getInt(key, -1);
            if (s > 0) { total += s; count++; }
            // DAY_OF_YEAR arithmetic rolls over month and year boundaries, so the seven keys are
            // always seven consecutive calendar days.
            c.add(Calendar.DAY_OF_YEAR, -1);
        }
        return count > 0 ? total / count : 0;
    }

// ══════════════════════════════════════════════════════════════
// HELPERS
// ══════════════════════════════════════════════════════════════
    public int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    /**
     * Creates a pill-shaped {@link TextView} with the specified fill colour,
     * text colour, and label.
     *
     * <p>The pill uses a fully-rounded shape (radius = {@code 24 dp}) created
     * programmatically via {@link GradientDrawable}.  The returned view has
     * {@code clickable} and {@code focusable} set to {@code true} so the caller
     * can attach touch listeners.</p>
     *
     * @param ctx       The context used to create the {@link TextView} widget.
     * @param bgColor   An {@code int} containing the packed ARGB fill colour
     *                  (e.g. {@code 0x28FFFFFF} for a translucent fill).
     * @param textColor An {@code int} containing the packed ARGB text colour.
     * @param text      The {@link String} label shown inside the pill.
     * @return A fully configured pill {@link TextView}; never {@code null}.
     */
    public TextView createPill(Context ctx, int bgColor, int textColor, String text) {
        TextView btn = new TextView(ctx);
        btn.setText(text);
        btn.setTextColor(textColor);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(null, Typeface.BOLD);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        // The 24 dp radius is more than half the 46 dp height the callers give the pills, so both
        // ends come out fully round.
        pillBg.setCornerRadius(dp(24));
        pillBg.setColor(bgColor);
        btn.setBackground(pillBg);
        btn.setClickable(true);
        btn.setFocusable(true);
        return btn;
    }

    /**
     * Creates a fixed-height vertical spacer {@link View}.
     *
     * @param height The height of the spacer in pixels.
     * @return A blank {@link View} with the requested vertical {@code height}.
     */
    public View createSpacer(int height) {
        View v = new View(requireContext());
        // -1 is MATCH_PARENT, so the spacer spans the full width. requireContext() means this may
        // only be called while the fragment is attached.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, height);
        v.setLayoutParams(lp);
        return v;
    }
}
