/*
 * Builds the report archive screen entirely in code: a scrolling column with a title, a subtitle
 * and one card per saved JSON report, or an empty-state message when none are found. Reports come
 * from the reports folder under the app's external files directory. Each file is read and parsed
 * as its card is laid out, and its date, total score, sleep duration and deep-stage minutes fill
 * the card. A read or parse failure leaves that card with defaults rather than skipping it. Each
 * card gets click, delete and swipe handlers tied to its file, and a back button is overlaid in
 * the top-start corner of the root frame.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import app.handlers.ReportFileFilter;
import sorting.SortComparator;

public class ReportArchiveActivity extends BaseActivity {
    /** Read by click handlers to make sure this class is initialised; carries no state. */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Converts dp to pixels by the screen density, rounded. For example, at density 2.75, 24 dp
     * gives 66 px.
     */
    public final int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.makeBarsTransparent(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF050714);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(24), dpToPx(68), dpToPx(24), dpToPx(56));

        TextView title = new TextView(this);
        title.setText(R.string.archive_title);
        title.setTextColor(Color.argb(230, 220, 235, 245));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        title.setPadding(0, 0, 0, dpToPx(4));
        content.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.archive_subtitle);
        subtitle.setTextColor(Color.argb(100, 150, 175, 195));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        subtitle.setPadding(0, 0, 0, dpToPx(24));
        content.addView(subtitle);

        // getExternalFilesDir can return null when external storage is unavailable. With a null
        // parent, new File treats "reports" as a relative path.
        File reportsDir = new File(getExternalFilesDir(null), "reports");
        ArrayList<File> files = new ArrayList();
        if (reportsDir.exists()) {
            // listFiles returns null if the directory can't be read, so the list then stays empty
            // and the empty message is shown.
            File[] arr = reportsDir.listFiles(new ReportFileFilter(6));
            if (arr != null) {
                for (File f : arr) files.add(f);
                Collections.sort(files, new SortComparator(6));
            }
        }

        if (files.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.archive_empty);
            empty.setTextColor(Color.argb(130, 170, 190, 210));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            empty.setGravity(Gravity.CENTER);
            empty.setLineSpacing((float) dpToPx(4), 1);
            empty.setPadding(dpToPx(24), dpToPx(60), dpToPx(24), 0);
            content.addView(empty);
        } else {
            TextView countLabel = new TextView(this);
            countLabel.setText(getString(R.string.archive_count_label, files.size()));
            countLabel.setTextColor(Color.argb(130, 150, 175, 195));
            countLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            countLabel.setPadding(0, 0, 0, dpToPx(16));
            content.addView(countLabel);

            for (final File jf : files) {
                // The fallback label is the file name without its prefix and extension; replace
                // removes every occurrence, not just the leading one. A "date" field in the JSON
                // overrides this label.
                String dateStr = jf.getName().replace("AikaSleep_", "").replace(".json", "");
                // -1 marks an unknown score: the circle shows "?" and takes the lowest colour
                // band.
                int score = -1;
                int deepMins = 0;
                String totalDuration = null;
                // Reads the whole file and drops line breaks, which JSON treats as whitespace. The
                // inner catch closes the reader on failure, attaches any close error as
                // suppressed, and rethrows.
                try {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new FileReader(jf));
                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            String line = br.readLine();
                            if (line == null) break;
                            sb.append(line);
                        }

                        // Fields are read in order, so a failure part way keeps the earlier
                        // values. For example, if totalScore is not a number, a parsed date stays
                        // but score remains -1.
                        JSONObject js = new JSONObject(sb.toString());
                        if (js.has("date")) dateStr = js.getString("date");
                        if (js.has("totalScore")) score = js.getInt("totalScore");
                        if (js.has("sleepDuration")) totalDuration = js.getString("sleepDuration");
                        // Deep minutes come from the nested stageMinutes object and default to 0
                        // when the Deep key is absent.
                        if (js.has("stageMinutes")) deepMins = js.getJSONObject("stageMinutes").optInt("Deep", 0);

                        br.close();
                    } catch (Throwable th) {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }

                        throw th;
                    }
                } catch (Exception e) { }

                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.HORIZONTAL);
                card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                card.setGravity(Gravity.CENTER_VERTICAL);
                GradientDrawable cardBg = new GradientDrawable();
                cardBg.setShape(GradientDrawable.RECTANGLE);
                cardBg.setCornerRadius((float) dpToPx(14));
                cardBg.setColor(Color.argb(28, 255, 255, 255));
                cardBg.setStroke(dpToPx(1), Color.argb(40, 255, 255, 255));
                card.setBackground(cardBg);
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cardLp.bottomMargin = dpToPx(12);
                card.setLayoutParams(cardLp);

                FrameLayout scoreCircle = new FrameLayout(this);
                scoreCircle.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));
                GradientDrawable circBg = new GradientDrawable();
                circBg.setShape(GradientDrawable.OVAL);
                // There are three bands: 85 gives 0xFF03DAC5, 72 gives 0xFF3A9BFF, and 40 or an
                // unknown -1 gives 0xFFFF4444. The fill reuses the band colour's RGB at alpha 40,
                // and the stroke uses it fully opaque.
                int scoreColor = score >= 80 ? 0xFF03DAC5 : (score >= 60 ? 0xFF3A9BFF : 0xFFFF4444);
                circBg.setColor(Color.argb(40, Color.red(scoreColor), Color.green(scoreColor), Color.blue(scoreColor)));
                circBg.setStroke(dpToPx(2), scoreColor);
                scoreCircle.setBackground(circBg);
                TextView scoreTv = new TextView(this);
                scoreTv.setText(score >= 0 ? String.valueOf(score) : "?");
                scoreTv.setTextColor(scoreColor);
                scoreTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                scoreTv.setTypeface(null, Typeface.BOLD);
                scoreTv.setGravity(Gravity.CENTER);
                scoreTv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                scoreCircle.addView(scoreTv);
                card.addView(scoreCircle);

                LinearLayout info = new LinearLayout(this);
                info.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 1 lets the info column take all the space left between
                // the score circle and the delete button.
                LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                infoLp.leftMargin = dpToPx(14);
                info.setLayoutParams(infoLp);
                TextView dateTv = new TextView(this);
                dateTv.setText(dateStr);
                dateTv.setTextColor(Color.argb(220, 220, 235, 248));
                dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                dateTv.setTypeface(null, Typeface.BOLD);
                info.addView(dateTv);
                // Deep minutes are appended only when above zero. With no duration the string
                // starts with the separator, and trim removes its spaces but keeps the dot.
                String metaStr = (totalDuration != null ? totalDuration : "") + (deepMins > 0 ? ("  ·  " + getString(R.string.archive_deep_minutes, deepMins)) : "");
                // The meta view is added only when there is text, so a card with neither value
                // shows just the date.
                if (!metaStr.trim().isEmpty()) {
                    TextView meta = new TextView(this);
                    meta.setText(metaStr.trim());
                    meta.setTextColor(Color.argb(130, 160, 185, 205));
                    meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    meta.setPadding(0, dpToPx(3), 0, 0);
                    info.addView(meta);
                }
                card.addView(info);

                TextView deleteBtn = new TextView(this);
                deleteBtn.setText("✕");
                deleteBtn.setTextColor(Color.argb(90, 255, 90, 90));
                deleteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                deleteBtn.setPadding(dpToPx(8), dpToPx(4), dpToPx(4), dpToPx(4));
                deleteBtn.setClickable(true);
                deleteBtn.setFocusable(true);

                // The delete, click and swipe handlers all receive this row's file. The delete and
                // swipe handlers also get the card and the content column that holds it.
                deleteBtn.setOnClickListener(new ActionClickListener2(this, jf, card, content, 2));
                card.addView(deleteBtn);

                card.setClickable(true);
                card.setFocusable(true);
                card.setOnClickListener(new app.handlers.ActionClickListener(2, this, jf));
                card.setOnTouchListener(new SwipeDeleteTouchListener(this, jf, content, card));
                content.addView(card);
            }
        }

        scroll.addView(content);
        root.addView(scroll);

        // Added to root after the scroll view, so the frame draws it above the list and it stays
        // fixed while the list scrolls.
        ImageView backBtn = new ImageView(this);
        backBtn.setImageResource(android.R.drawable.ic_menu_revert);
        backBtn.setColorFilter(Color.parseColor("#03DAC5"));
        backBtn.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        backBtn.setClickable(true);
        backBtn.setFocusable(true);
        backBtn.setOnClickListener(new ActionClickListener(this, 14));
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
        // 8388659 equals Gravity.TOP | Gravity.START, which pins the button to the top-start
        // corner before the margins apply.
        backLp.gravity = 8388659;
        backLp.topMargin = dpToPx(36);
        backLp.leftMargin = dpToPx(12);
        root.addView(backBtn, backLp);

        setContentView(root);
    }
}
