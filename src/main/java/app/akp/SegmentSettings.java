package app.akp;

/**
 * Sleep-onset test of a preset: the theta power must fall by intensity percent below its
 * reference over the last durationSeconds; label "OR" accepts either detection test instead of
 * both.
 */
public final class SegmentSettings {
    public float intensity;
    public int durationSeconds;
    public String label;
}
