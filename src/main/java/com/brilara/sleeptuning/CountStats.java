/*
 * Mutable holder of two counts, an average and a total, with no logic.
 */
package com.brilara.sleeptuning;

public final class CountStats {
    public int first;
    public int second;
    public double average;
    public int total;
}
