/*
 * Mutable holder of a name, four double values and a sample count.
 */
package com.brilara.sleeptuning;

public final class SleepMetrics { public String name; public double value1, value2, value3, value4; public int sampleCount; }
