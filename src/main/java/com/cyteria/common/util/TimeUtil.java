package com.cyteria.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time text of the SDK: "yyyy-MM-dd HH:mm:ss", and "yyyy-MM-dd HH:mm:ss.SSS" for the ...S
 * variants, in local time.
 */
public class TimeUtil {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_S = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * from string to string: startTime plus secondCount seconds; null when startTime is not a time.
     */
    public static String addSecondByStartTimeAll(String startTime, int secondCount) {
        Date start = parseTime(startTime);
        if (start == null) {
            return null;
        }
        return formatTime(new Date(start.getTime() + secondCount * 1000L));
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    public static String formatTimeS(Date date) {
        return new SimpleDateFormat(FORMAT_S, Locale.US).format(date);
    }

    /** null for null, empty or unparsable text. */
    public static Date parseTime(String time) {
        if (time == null || time.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole seconds from startTime to endTime (negative when endTime is earlier); 0 when either is
     * not a time.
     */
    public static int getSecondTimeInterval(String startTime, String endTime) {
        Date start = parseTime(startTime);
        Date end = parseTime(endTime);
        if (start == null || end == null) {
            return 0;
        }
        return (int) ((end.getTime() - start.getTime()) / 1000L);
    }

    public static String getCurrentTimeS() {
        return formatTimeS(new Date());
    }

    public static String getCurrentTime() {
        return formatTime(new Date());
    }


}
