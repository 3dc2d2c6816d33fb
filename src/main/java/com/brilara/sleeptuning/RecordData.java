/*
 * Keeps static tables for sleep-onset states and phases and stores SessionRecord posts as one JSON
 * string in a private SharedPreferences file. seedSamplePosts adds twenty sample posts once by
 * merging them with loadPosts' result, sorting the list and writing it back under the same key.
 * getStateLabel turns a state key into a Chinese or English label chosen by the first locale.
 * STATE_KEYS, STATE_LABELS_ZH and STATE_LABELS_EN share indexes.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import app.billing.ArousalStateDef;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class RecordData {
    /**
     * The anonymous TypeToken keeps the generic List<SessionRecord> type, which a plain class
     * literal would lose to erasure, so Gson builds SessionRecord elements.
     */
    public static final Type POST_LIST_TYPE = new TypeToken<List<SessionRecord>>() {
    }.getType();

    public static final Gson GSON = new Gson();
    /**
     * Maps each of the ten state keys to one or two other keys, and every value is itself a key of
     * the map.
     */
    public static final HashMap TRANSITIONS;

    /**
     * Chinese state labels, index-aligned with STATE_KEYS.
     */
    public static final String[] STATE_LABELS_ZH = {
            "停不下来",
            "很烦躁",
            "身体很累脑子很清醒",
            "慢慢变安静了",
            "有一段突然安静",
            "一直在边缘",
            "差点睡着",
            "突然掉下去了",
            "一直没进去",
            "有点感觉但不稳定",
    };

    static {
        TRANSITIONS = new HashMap();
        TRANSITIONS.put("restless", new String[]{"agitated", "on_the_edge"});
        TRANSITIONS.put("agitated", new String[]{"restless"});
        TRANSITIONS.put("tired_but_wired", new String[]{"restless"});
        TRANSITIONS.put("gradually_quiet", new String[]{"sudden_quiet", "on_the_edge"});
        TRANSITIONS.put("sudden_quiet", new String[]{"gradually_quiet", "almost_asleep"});
        TRANSITIONS.put("on_the_edge", new String[]{"gradually_quiet", "partial_feel"});
        TRANSITIONS.put("almost_asleep", new String[]{"fell_suddenly", "sudden_quiet"});
        TRANSITIONS.put("fell_suddenly", new String[]{"almost_asleep"});
        TRANSITIONS.put("never_entered", new String[]{"partial_feel"});
        TRANSITIONS.put("partial_feel", new String[]{"on_the_edge", "never_entered"});
    }

    public static final String[] STATE_LABELS_EN = {
            "Couldn't stop thinking",
            "Restless",
            "Body tired but mind awake",
            "Gradually quieted",
            "A sudden quiet moment",
            "On the edge",
            "Almost asleep",
            "Fell suddenly",
            "Never got in",
            "Some feeling, unstable",
    };
    public static final String[] STATE_KEYS = {
            "restless", "agitated", "tired_but_wired",
            "gradually_quiet", "sudden_quiet", "on_the_edge",
            "almost_asleep", "fell_suddenly", "never_entered", "partial_feel",
    };

    public static final String[] PHASE_LABELS_ZH = {"进入前", "过程中", "接近入睡", "没进去"};

    /**
     * Four pairs, one per phase label; they meet end to start and span 0 to 10, the length of
     * STATE_KEYS.
     */
    public static final int[][] PHASE_RANGES = {
            {0, 3}, {3, 6}, {6, 8}, {8, 10},
    };

    public static final String[] PHASE_LABELS_EN = {
            "Before entering", "In progress", "Near sleep", "Didn't get in",
    };

    private static final String NS = "aika_experience_posts";

    private static final String KEY_POSTS = "posts_json";

    public static void seedSamplePosts(ContextWrapper wrapper) {
        SharedPreferences prefs = wrapper.getApplicationContext()
                .getSharedPreferences(NS, Context.MODE_PRIVATE);
        // The seeded_v1 flag limits seeding to once, and it is set only after the merged list has
        // been written.
        if (prefs.getBoolean("seeded_v1", false)) return;

        long now = System.currentTimeMillis();
        // A fixed seed gives the same offsets on every run, though they are counted back from the
        // current time.
        Random rng = new Random(20260421L);
        ArrayList seeds = new ArrayList(20);
        ArousalStateDef[] stateDefs = AnalyticsLogger.SLEEP_ONSET_FEELINGS;
        // Reads stateDefs[0..19], so AnalyticsLogger.SLEEP_ONSET_FEELINGS must hold at least 20 entries.
        for (int i = 0; i < 20; i++) {
            ArousalStateDef def = stateDefs[i];
            // days ranges over 3 to 14 and secs over 0 to 86399; for example, days 5 and secs 3600
            // place the start 432,000,000 + 3,600,000 ms before now.
            long days = 3 + rng.nextInt(12);
            long secs = rng.nextInt(86400);
            SessionRecord post = new SessionRecord();
            post.startMillis = now - days * 86400_000L - secs * 1000L;
            // Start and end are equal, so each sample has zero duration, and the state label text
            // is stored in sessionDate.
            post.endMillis = post.startMillis;
            post.deviceSn = "";
            post.sessionDate = wrapper.getString(def.labelRes);
            post.fileName = def.fileName;
            post.synced = true;
            seeds.add(post);
        }

        List existing = loadPosts(wrapper);
        existing.addAll(seeds);
        // Existing posts are kept and sorted together with the seeds before the whole list
        // replaces the stored JSON.
        Collections.sort(existing, new sorting.SortComparator(2));

        SharedPreferences out = wrapper.getApplicationContext()
                .getSharedPreferences(NS, Context.MODE_PRIVATE);
        String json = GSON.toJson(existing);
        out.edit().putString(KEY_POSTS, json).apply();

        prefs.edit().putBoolean("seeded_v1", true).apply();
        seeds.size();
    }

    public static List<SessionRecord> loadPosts(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(NS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_POSTS, null);
        // A missing, empty, unparsable or JSON-null value yields a new empty list, so callers
        // never receive null.
        if (json == null || json.isEmpty()) return new ArrayList();
        try {
            List result = (List) GSON.fromJson(json, POST_LIST_TYPE);
            return result != null ? result : new ArrayList();
        } catch (Exception e) {
            Log.w("ExpPost", "load failed: " + e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * Returns the label at the key's index in STATE_KEYS, taken from the Chinese array when the
     * first locale's language is zh and from the English array otherwise.
     */
    public static String getStateLabel(String key, StatusFeedActivity activity) {
        String[] locLabels;
        String lang = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if ("zh".equals(lang)) {
            locLabels = STATE_LABELS_ZH;
        } else {
            locLabels = STATE_LABELS_EN;
        }
        for (int i = 0; i < STATE_KEYS.length && i < locLabels.length; i++) {
            if (STATE_KEYS[i].equals(key)) {
                return locLabels[i];
            }
        }
        // Keys outside STATE_KEYS fall back to five more keys that are always answered in English,
        // so "near_sleep" gives "Almost asleep". An unknown key is returned unchanged, and null
        // becomes the empty string.
        if (key != null) {
            char c;
            switch (key) {
                case "stabilize_mid":
                    c = 1;
                    break;
                case "sink_fast":
                    c = 0;
                    break;
                case "chaos_start":
                    c = 4;
                    break;
                case "near_sleep":
                    c = 2;
                    break;
                case "never_in":
                    c = 3;
                    break;
                default:
                    c = 65535;
                    break;
            }
            switch (c) {
                case 0:
                    return "Fell suddenly";
                case 1:
                    return "Gradually quieted";
                case 2:
                    return "Almost asleep";
                case 3:
                    return "Never got in";
                case 4:
                    return "Couldn't stop thinking";
            }
        }
        return key != null ? key : "";
    }

}
