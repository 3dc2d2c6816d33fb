package filter;

/**
 * State of a one-pole DC-blocking high-pass filter, y = alpha * (y_prev + x - x_prev); the first
 * sample only seeds it.
 */
public final class DcBlockFilter {
    public float alpha = 0.995f;
    public boolean firstSample = true;
    public float previousInput;
    public float previousOutput;
}
