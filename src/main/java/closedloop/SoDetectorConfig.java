/*
 * Nullable SO detector settings: a minimum peak count, a refractory time and halfwave bounds.
 */
package closedloop;

public final class SoDetectorConfig {
    public Integer minPeaks;
    public Integer refractoryMs;
    public Float minHalfwaveS;
    public Float maxHalfwaveS;
}
