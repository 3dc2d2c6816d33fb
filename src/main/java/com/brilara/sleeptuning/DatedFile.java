/*
 * Immutable record that pairs a file with a label, a kind code and a timestamp, plus the calendar
 * date of that timestamp, computed once in the constructor using the device's default time zone.
 */
package com.brilara.sleeptuning;

import java.io.File;
import java.util.Calendar;

/**
 * 날짜 정보가 있는 파일 데이터 클래스
 */
public final class DatedFile {
    public final File file;
    public final String label;
    public final int kind;
    public final long timestampMillis;
    public final int year, month, day;

    public DatedFile(File file, String label, int kind, long timestampMillis) {
        this.file = file;
        this.label = label;
        this.kind = kind;
        this.timestampMillis = timestampMillis;
        // timestampMillis로 year/month/day 계산
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestampMillis);
        this.year  = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
        this.month = c.get(Calendar.MONTH) + 1;
        this.day   = c.get(Calendar.DAY_OF_MONTH);
    }
}
