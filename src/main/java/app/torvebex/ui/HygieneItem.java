/*
 * Models one sleep hygiene checklist entry and builds the fixed default list of eighteen entries
 * across four categories: environment, diet, behavior and screen. Each entry pairs a key and
 * category with a title and description read from string resources when the entry is created, so
 * the text comes from the activity's current resources. The enabled flag starts false and is
 * changed later by SleepHygieneListener when the user toggles the entry.
 */
package app.torvebex.ui;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

import java.util.Arrays;
import java.util.List;

public final class HygieneItem {
    /**
     * The key becomes the suffix of the per-day preference key and part of the Firestore field
     * name, so renaming it loses the link to data already stored.
     */
    public String key;
    public String category;
    public String title;
    public String description;
    /**
     * Defaults to false; create never sets it.
     */
    public boolean enabled;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException; elements keep the order written here, four environment, four
     * diet, seven behavior, then three screen entries.
     */
    public static List<HygieneItem> defaultItems(BaseActivity baseActivity) {
        return Arrays.asList(
                create(baseActivity, "env_dark", "environment", R.string.hygiene_env_dark_title, R.string.hygiene_env_dark_desc),
                create(baseActivity, "env_quiet", "environment", R.string.hygiene_env_quiet_title, R.string.hygiene_env_quiet_desc),
                create(baseActivity, "env_cool", "environment", R.string.hygiene_env_cool_title, R.string.hygiene_env_cool_desc),
                create(baseActivity, "env_clock_hidden", "environment", R.string.hygiene_env_clock_title, R.string.hygiene_env_clock_desc),
                create(baseActivity, "diet_caffeine", "diet", R.string.hygiene_caffeine_title, R.string.hygiene_caffeine_desc),
                create(baseActivity, "diet_alcohol", "diet", R.string.hygiene_alcohol_title, R.string.hygiene_alcohol_desc),
                create(baseActivity, "diet_heavy_meal", "diet", R.string.hygiene_heavy_meal_title, R.string.hygiene_heavy_meal_desc),
                create(baseActivity, "diet_light_snack", "diet", R.string.hygiene_light_snack_title, R.string.hygiene_light_snack_desc),
                create(baseActivity, "beh_exercise", "behavior", R.string.hygiene_exercise_title, R.string.hygiene_exercise_desc),
                create(baseActivity, "beh_exercise_timing", "behavior", R.string.hygiene_exercise_timing_title, R.string.hygiene_exercise_timing_desc),
                create(baseActivity, "beh_wind_down", "behavior", R.string.hygiene_wind_down_title, R.string.hygiene_wind_down_desc),
                create(baseActivity, "beh_same_time", "behavior", R.string.hygiene_same_time_title, R.string.hygiene_same_time_desc),
                create(baseActivity, "beh_no_nap", "behavior", R.string.hygiene_no_nap_title, R.string.hygiene_no_nap_desc),
                create(baseActivity, "beh_bed_use", "behavior", R.string.hygiene_bed_use_title, R.string.hygiene_bed_use_desc),
                create(baseActivity, "beh_get_up", "behavior", R.string.hygiene_get_up_title, R.string.hygiene_get_up_desc),
                create(baseActivity, "screen_blue", "screen", R.string.hygiene_blue_title, R.string.hygiene_blue_desc),
                create(baseActivity, "screen_night_mode", "screen", R.string.hygiene_night_mode_title, R.string.hygiene_night_mode_desc),
                create(baseActivity, "screen_phone_bed", "screen", R.string.hygiene_phone_bed_title, R.string.hygiene_phone_bed_desc)
        );
    }

    /**
     * Fills every field except enabled. getString throws Resources.NotFoundException if an id does
     * not resolve.
     */
    public static HygieneItem create(BaseActivity context, String key, String category, int titleRes, int descRes) {
        HygieneItem item = new HygieneItem();
        item.key = key;
        item.category = category;
        item.title = context.getString(titleRes);
        item.description = context.getString(descRes);
        return item;
    }
}
