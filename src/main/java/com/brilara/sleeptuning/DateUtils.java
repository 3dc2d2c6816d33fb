/*
 * Date helpers for daily score storage: one reads the last seven days of scores from shared
 * preferences, trying both key spellings for each day, and one rewrites various date strings into
 * the yyyy.MM.dd form those keys use.
 */
package com.brilara.sleeptuning;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateUtils {
    public static final SimpleDateFormat dotDateFormat;
    public static final SimpleDateFormat dashDateFormat;

    static {
        Locale locale;
        // Locale.US keeps the formatted digits ASCII whatever the device locale is, so the keys
        // stay stable.
        dotDateFormat = new SimpleDateFormat("yyyy.MM.dd", locale = Locale.US);
        dashDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
    }

    public static ArrayList<DayScore> loadWeekScores(SharedPreferences prefs) {
        Calendar cal = Calendar.getInstance();
        ArrayList<DayScore> out = new ArrayList<>(7);
        // i runs from 6 down to 0, so the list starts with the oldest day and ends with today;
        // each day is a clone, so the base calendar is never shifted.
        for (int i = 6; i >= 0; i--) {
            Calendar day = (Calendar) cal.clone();
            day.add(Calendar.DAY_OF_YEAR, -i);
            String dotKey = dotDateFormat.format(day.getTime());
            int score = prefs.getInt("ws_" + dotKey, -1);
            // Older entries were stored under a dash-formatted key.
            if (score == -1) {
                score = prefs.getInt("ws_" + dashDateFormat.format(day.getTime()), -1);
            }
            // The entry always carries the dot key, even when the score came from the dash key,
            // and the score is -1 when neither key exists.
            out.add(new DayScore(dotKey, score));
        }
        return out;
    }

    public static String normalizeDate(String dateStr) {
        // Null and empty input come back unchanged; after that, the first pattern that matches
        // wins, and find lets the match sit anywhere in the text.
        if (dateStr == null || dateStr.isEmpty()) return dateStr;
        if (dateStr.matches("^\\d{4}\\.\\d{2}\\.\\d{2}.*")) return dateStr.substring(0, 10);
        Matcher m1 = Pattern.compile("(\\d{4})年(\\d{1,2})月(\\d{1,2})日").matcher(dateStr);
        // A single-digit month or day in the 年月日 form is zero-padded, so month 3 becomes 03.
        if (m1.find()) return String.format("%s.%02d.%02d", m1.group(1), Integer.parseInt(m1.group(2)), Integer.parseInt(m1.group(3)));
        Matcher m2 = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(dateStr);
        if (m2.find()) return m2.group(1) + "." + m2.group(2) + "." + m2.group(3);
        Matcher m3 = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})").matcher(dateStr);
        if (m3.find()) return m3.group(1) + "." + m3.group(2) + "." + m3.group(3);
        return dateStr;
    }
}
