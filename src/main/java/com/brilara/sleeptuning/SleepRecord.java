package com.brilara.sleeptuning;

import java.util.ArrayList;

/**
 * Plain mutable record with no logic; entries holds one SleepMetrics per EDF signal.
 */
public final class SleepRecord {
    public String label;
    public int durationMin;
    public int count;
    public double ratio;
    public ArrayList<SleepMetrics> entries;
}
