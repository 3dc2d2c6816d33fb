package com.brilara.sleeptuning;

/**
 * One point of WaveView's star field: position and size in the 1080 × 1920 design space, base
 * brightness, twinkle speed and phase, and whether it is drawn blue or with a glow.
 */
public final class Star {
    public float x;
    public float y;
    public float radius;
    public float brightness;
    public float speed;
    public float phase;
    public boolean blue;
    public boolean glow;
}
