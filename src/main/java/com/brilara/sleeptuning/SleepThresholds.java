/*
 * Mutable pair of thresholds, with defaults 29.9 and 59.9.
 */
package com.brilara.sleeptuning;

public final class SleepThresholds {
		public double lowThreshold = 29.9;
		public double highThreshold = 59.9;
	}
