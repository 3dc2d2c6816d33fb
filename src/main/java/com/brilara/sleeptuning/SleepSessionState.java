/*
 * Plain mutable session fields, where running is volatile so that writes to it are seen across
 * threads.
 */
package com.brilara.sleeptuning;

public abstract class SleepSessionState {

    public float volume;
    public int sampleCount;
    public int durationSec;
    public long timestampMillis;
    public float scale;

    public volatile boolean running;
    public int count;
    public int frameIndex;
    public boolean enabled;
    public int level;
}
