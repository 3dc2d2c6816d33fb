/*
 * Builds the sleep-hygiene checklist when the screen is created. It takes the item list from
 * HygieneItem.defaultItems and renders a colored header each time the category changes, followed
 * by one row per item with a checkbox and a "?" button. It then restores each checkbox from
 * today's saved preferences and shows the count summary. The items and checkBoxes lists are filled
 * in the same order, and each checkbox's tag holds its item key, which is how saved state is
 * matched back to it. updateSummary counts the items whose enabled flag is set, so that flag must
 * be current when it runs.
 */
package com.brilara.sleeptuning.cbti;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilara.sleeptuning.ActionClickListener;
import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.torvebex.ui.HygieneItem;
import app.torvebex.ui.SleepHygieneListener;

public class SleepHygieneActivity extends BaseActivity {

    // 카테고리 정의 (색상 & 키는 코드 상수)
    public static final String[] categoryKeys = {"environment", "diet", "behavior", "screen"};
    /**
     * Opaque ARGB colors paired by index with categoryKeys; both arrays must keep the same length
     * and order, because one indexOf result picks the color here and the label in the switch
     * below.
     */
    public static final int[] categoryColors = {
            0xFF03DAC5, 0xFFF0A500, 0xFF3A9BFF, 0xFFE91E63
    };

    public LinearLayout container;
    public TextView summaryText;
    public List<HygieneItem> items;
    public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    public String today;

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.sleep_hygiene_main);

        today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 22));
        container = findViewById(R.id.hygieneContainer);
        summaryText = findViewById(R.id.hygieneSummaryText);

        items = HygieneItem.defaultItems(this);
        container.removeAllViews();
        checkBoxes.clear();

        // 카테고리별 그룹화 렌더
        String currentCategory = "";
        for (HygieneItem item : items) {
            // A header is emitted whenever the category differs from the previous item's, so items
            // must arrive grouped by category or headers repeat. For example, "diet" gives index
            // 1, color 0xFFF0A500, the diet label and 20px top padding, while an unlisted key
            // gives -1, the gray fallback, its raw key as the label and 8px.
            if (!item.category.equals(currentCategory)) {
                currentCategory = item.category;
                int colorIdx = Arrays.asList(categoryKeys).indexOf(currentCategory);
                int color = colorIdx >= 0 ? categoryColors[colorIdx] : 0xFF808B96;
                String catName = switch (colorIdx) {
                    case 0 -> getString(R.string.hyg_cat_env);
                    case 1 -> getString(R.string.hyg_cat_diet);
                    case 2 -> getString(R.string.hyg_cat_behavior);
                    case 3 -> getString(R.string.hyg_cat_screen);
                    default -> currentCategory;
                };
                TextView catView = new TextView(this);
                catView.setText(catName);
                catView.setTextColor(color);
                catView.setTextSize(13);
                catView.setPadding(0, colorIdx > 0 ? 20 : 8, 0, 10);
                catView.setTypeface(null, android.graphics.Typeface.BOLD);
                container.addView(catView);
            }

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, 8, 0, 8);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            CheckBox cb = new CheckBox(this);
            cb.setTextColor(Color.parseColor("#CCCCCC"));
            cb.setTextSize(13);
            cb.setText(item.title);
            cb.setTag(item.key);
            cb.setOnCheckedChangeListener(new SleepHygieneListener(this, item));
            // Zero width with weight 1 lets the checkbox take all the space the "?" button leaves.
            cb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(cb);

            TextView infoBtn = new TextView(this);
            infoBtn.setText("?");
            infoBtn.setTextColor(Color.parseColor("#555E6B"));
            infoBtn.setTextSize(11);
            infoBtn.setGravity(android.view.Gravity.CENTER);
            infoBtn.setPadding(12, 4, 4, 4);
            infoBtn.setOnClickListener(new app.handlers.ActionClickListener(12, this, item));
            row.addView(infoBtn);

            container.addView(row);
            checkBoxes.add(cb);
        }

        // Restoring runs after the listeners are attached, and setChecked calls a listener only
        // when the state actually changes, so only boxes saved as checked notify their
        // SleepHygieneListener. The key includes the yyyy-MM-dd date, so on a new day no entry is
        // found and every box starts unchecked.
        SharedPreferences prefs = getSharedPreferences("aika_cbti_prefs", MODE_PRIVATE);
        for (CheckBox cb : checkBoxes) {
            String key = (String) cb.getTag();
            boolean checked = prefs.getBoolean("hygiene_" + today + "_" + key, false);
            cb.setChecked(checked);
        }
        updateSummary();
    }

    public final void updateSummary() {
        int done = 0;
        for (HygieneItem item : items)
            if (item.enabled) done++;
        summaryText.setText(getString(R.string.hyg_summary, done, items.size()));
    }

}
