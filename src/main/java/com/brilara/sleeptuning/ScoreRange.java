/*
 * Mutable holder pairing a float value range with an integer level.
 */
package com.brilara.sleeptuning;

public final class ScoreRange {
    public float minValue, maxValue;
    public int level;
}
