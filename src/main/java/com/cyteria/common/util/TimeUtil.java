package com.cyteria.common.util;

import java.util.Date;

/**
 * Static forwarders to the SDK TimeUtil, which defines the string formats, parsing and interval
 * rules.
 */
public class TimeUtil {

    /**
     * from string to string
     */
    public static String addSecondByStartTimeAll(String startTime, int secondCount) {
        return valnotix.sdk.core.util.TimeUtil.addSecondByStartTimeAll(startTime, secondCount);
    }

    public static String formatTime(Date date) {
        return valnotix.sdk.core.util.TimeUtil.formatTime(date);
    }

    public static String formatTimeS(Date date) {
        return valnotix.sdk.core.util.TimeUtil.formatTimeS(date);
    }

    public static Date parseTime(String time) {
        return valnotix.sdk.core.util.TimeUtil.parseTime(time);
    }

    public static int getSecondTimeInterval(String startTime, String endTime) {
        return valnotix.sdk.core.util.TimeUtil.getSecondTimeInterval(startTime, endTime);
    }

    public static String getCurrentTimeS() {
        return valnotix.sdk.core.util.TimeUtil.getCurrentTimeS();
    }

    public static String getCurrentTime() {
        return valnotix.sdk.core.util.TimeUtil.getCurrentTime();
    }


}
