package app.akp;

import epoch.Segment;

/**
 * One named closed-loop preset of a session: its front-stage sound segments and its sleep-onset
 * test settings.
 */
public final class SleepPlan {
    public String title;
    public Segment[] segments;
    public SegmentSettings settings;
}
