/*
 * Immutable pair of a date key and the score stored for that day.
 */
package com.brilara.sleeptuning;

public final class DayScore {
    public final String dateKey;
    public final int score;
    public DayScore(String dateKey, int score) { this.dateKey = dateKey; this.score = score; }
}
