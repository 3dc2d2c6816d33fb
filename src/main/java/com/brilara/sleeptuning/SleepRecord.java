package com.brilara.sleeptuning;

import java.util.ArrayList;

/**
 * Plain mutable record with no logic; entries is an untyped ArrayList.
 */
public final class SleepRecord {
    public String label;
    public int durationMin;
    public int count;
    public double ratio;
    public ArrayList entries;
}
