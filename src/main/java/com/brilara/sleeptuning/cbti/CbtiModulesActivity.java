/*
 * Lists six fixed CBT-i modules built from string resources and marks each one done or not from a
 * string set kept in shared preferences, along with a done count and a weighted progress bar.
 * onCreate builds the module list once. Both onCreate and onResume reload the done set and then
 * call renderModules followed by updateProgress, so changes made on other screens appear when the
 * user comes back. Tapping a row hands that row's module to app.handlers.ActionClickListener with code 10.
 */
package com.brilara.sleeptuning.cbti;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.torvebex.ui.CbtiModule;

import com.brilara.sleeptuning.ActionClickListener;
import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * CBT-i modules list page.
 * Completion status of each module comes from local preferences.
 */
public class CbtiModulesActivity extends BaseActivity {

    /** Read by this screen's listeners; it carries no option (0). */
    public static final int DEFAULT_POSITION = 0;

    /**
     * CbtiProgressActivity reads the same file and key, so changing either name separates the two
     * screens' view of which modules are done.
     */
    private static final String PREFS_CBTI = "aika_cbti_prefs";
    private static final String KEY_MODULES_DONE = "cbti_modules_done";

    public List<CbtiModule> modules;
    public HashSet<String> doneModuleIds;
    public LinearLayout moduleList;
    public TextView progressText;
    public View progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cbti_modules);

        findViewById(R.id.btn_back).setOnClickListener(new ActionClickListener(this, 19));

        moduleList = (LinearLayout) findViewById(R.id.module_list);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressBar = findViewById(R.id.progress_bar);

        // Load local state
        SharedPreferences prefs = getSharedPreferences(PREFS_CBTI, MODE_PRIVATE);
        // The stored set is copied into a new HashSet because the set SharedPreferences returns
        // should not be modified; an absent key gives an empty set, so no row is shown as done.
        doneModuleIds = new HashSet<>(prefs.getStringSet(KEY_MODULES_DONE, new HashSet<>()));

        // Arrays.asList returns a fixed-size list, so modules cannot be added or removed later.
        // Ids run 1 to 6, and the action strings match the names the detail screen switches on;
        // the quiz ones (1, 3, 6) are the weeks the quiz screen has questions for.
        modules = Arrays.asList(
                CbtiModule.createModule(this, 1,R.string.module_1_title, R.string.module_1_subtitle, R.string.module_1_desc, R.string.module_1_summary, R.string.module_1_tip, "quiz", true, 15),
                CbtiModule.createModule(this, 2,R.string.module_2_title, R.string.module_2_subtitle, R.string.module_2_desc, R.string.module_2_summary, 0, "thought_record", true, 20),
                CbtiModule.createModule(this, 3,R.string.module_3_title, R.string.module_3_subtitle, R.string.module_3_desc, R.string.module_3_summary, R.string.module_3_tip, "quiz", true, 20),
                CbtiModule.createModule(this, 4,R.string.module_4_title, R.string.module_4_subtitle, R.string.module_4_desc, R.string.module_4_summary, 0, "projection_card", true, 25),
                CbtiModule.createModule(this, 5,R.string.module_5_title, R.string.module_5_subtitle, R.string.module_5_desc, R.string.module_5_summary, 0, "relaxation", false, 20),
                CbtiModule.createModule(this, 6,R.string.module_6_title, R.string.module_6_subtitle, R.string.module_6_desc, R.string.module_6_summary, R.string.module_6_tip, "quiz", false, 15)
        );

        renderModules();
        updateProgress();
    }

    /**
     * On first start this repeats the load and render that onCreate just did; on later returns it
     * is the only place the done state is refreshed.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Reload done state
        SharedPreferences prefs = getSharedPreferences(PREFS_CBTI, MODE_PRIVATE);
        doneModuleIds = new HashSet<>(prefs.getStringSet(KEY_MODULES_DONE, new HashSet<>()));
        renderModules();
        updateProgress();
    }

    public final void renderModules() {
        // Without clearing first, every resume would append a second copy of all rows.
        moduleList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (CbtiModule module : modules) {
            // Inflating against moduleList with attachToRoot false gives the row that parent's
            // layout params, while the explicit addView at the end of the loop does the attaching.
            View row = inflater.inflate(R.layout.item_cbti_module, moduleList, false);

            ((TextView) row.findViewById(R.id.week_badge)).setText(getString(R.string.module_week_badge, module.moduleId));
            ((TextView) row.findViewById(R.id.module_name)).setText(module.title);
            ((TextView) row.findViewById(R.id.module_subtitle)).setText(module.subtitle);
            ((TextView) row.findViewById(R.id.hours_badge)).setText("~" + module.order + " min");
            TextView locked = (TextView) row.findViewById(R.id.module_locked);
            locked.setVisibility(module.locked ? View.VISIBLE : View.GONE);

            // Completed module shows accent color
            View accent = row.findViewById(R.id.continue_label);
            // Ids are stored as decimal strings, so module 3 counts as done only if the set
            // contains "3".
            if (doneModuleIds.contains(String.valueOf(module.moduleId))) {
                accent.setBackgroundColor(Color.parseColor("#03DAC5"));
            } else {
                accent.setBackgroundColor(Color.parseColor("#333333"));
            }

            // Each row gets its own listener instance carrying that row's module.
            row.setOnClickListener(new app.handlers.ActionClickListener(10, this, module));

            moduleList.addView(row);
        }
    }

    public final void updateProgress() {
        // Only ids of listed modules are counted, so extra entries in the stored set do not
        // inflate the total; for example {"1","3","9"} gives 2 done of 6.
        int done = 0;
        for (CbtiModule m : modules) {
            if (doneModuleIds.contains(String.valueOf(m.moduleId))) done++;
        }
        progressText.setText(getString(R.string.progress_modules_done, done, modules.size()));
        // For 2 of 6 the weight is 0.333; the isEmpty check avoids 0/0, which would produce NaN.
        float weight = modules.isEmpty() ? 0f : (float) done / modules.size();
        // A width of 0 plus a weight lets the parent LinearLayout size the bar from its weight;
        // the height is 4dp converted to pixels with the same truncating cast as elsewhere.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (4 * getResources().getDisplayMetrics().density), weight);
        progressBar.setLayoutParams(lp);
    }

}
