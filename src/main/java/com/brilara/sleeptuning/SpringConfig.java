package com.brilara.sleeptuning;

/**
 * Per-frame shape of WaveView's blob, set by FrameAnimator: tension is the blob's radius and
 * friction its wobble amplitude (design pixels), drag the wobble speed per frame, offset how far
 * the blob sits below its base position, scale its vertical stretch, threshold the strength of the
 * backdrop glow and bounce the opacity of its outline and glow.
 */
public final class SpringConfig {
    public float tension, friction, drag, bounce, threshold, offset, scale;

    /**
     * These are the defaults; the fields are public and mutable, so each instance can be tuned
     * separately.
     */
    public SpringConfig() {
        tension = 340f; friction = 2f; drag = 0.06f;
        bounce = 0.72f; threshold = 0.35f; offset = 0f; scale = 1f;
    }
}
