// Stand-in for androidx.core.widget.AutoScrollHelper.ClampedScroller (private): the ramp-up and
// ramp-down timing of an edge auto-scroll.
package autoscroll;

public final class ScrollRamp {
    public long startTime = Long.MIN_VALUE;
    public long stopTime = -1;
    public long lastTime;
    public float stopValue;
    public int rampUpDuration = 500;
    public int rampDownDuration = 500;
    public float velocity;

    /** Ramp value at time t: rises over rampUpDuration, then falls over rampDownDuration after stopTime. */
    public float valueAt(long t) {
        if (t < startTime) {
            return 0.0f;
        }
        if (stopTime < 0 || t < stopTime) {
            return constrain((t - startTime) / (float) rampUpDuration) * 0.5f;
        }
        return (1.0f - stopValue) + stopValue * constrain((t - stopTime) / (float) rampDownDuration);
    }

    private static float constrain(float v) {
        return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
    }
}
