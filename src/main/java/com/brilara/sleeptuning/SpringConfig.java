package com.brilara.sleeptuning;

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
