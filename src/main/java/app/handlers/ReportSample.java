/*
 * Holds one timed report sample: a time in milliseconds, an index, a value and a label, with a
 * null label stored as empty.
 */
package app.handlers;

public final class ReportSample {
    public final long timestampMs;
    public final int index;
    public final float value;
    public final String label;

    public ReportSample(long timestampMs, int index, float value, String label) {
        this.timestampMs = timestampMs;
        this.index = index;
        this.value = value;
        this.label = label == null ? "" : label;
    }
}
