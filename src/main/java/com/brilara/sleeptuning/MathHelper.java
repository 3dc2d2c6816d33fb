package com.brilara.sleeptuning;

/**
 * Small float helpers for the animation screens.
 */
public final class MathHelper {

    private MathHelper() {
    }

    /**
     * Moves from {@code from} toward {@code to} by the fraction t and adds that step to base:
     * base + (to - from) × t. DemoFlowActivity.lerp passes its start as both from and base, so
     * blend(20, 10, 0.5, 10) gives 15. t is not clamped here.
     */
    public static float blend(float to, float from, float t, float base) {
        return (to - from) * t + base;
    }
}
