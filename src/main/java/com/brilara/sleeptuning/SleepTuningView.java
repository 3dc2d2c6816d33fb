/*
 * Draws an animated field over a dark background: twinkling stars, then an aura, ring outlines,
 * particles and a center glow, clipped to a union of three ovals once a size is known. The
 * constructor fills per-particle and per-star arrays from fixed seeds, so every instance gets the
 * same layout. Callers drive it with setCoherence, which blends particles from free drift toward
 * their rings, and setFrame, which stores the frame and requests a redraw. onDraw derives time as
 * frame/30 and scale as width/1080. computeCenterY feeds both onDraw and onSizeChanged, and the
 * clip path is only rebuilt when the size changes.
 */
package com.brilara.sleeptuning;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Particle field with 5 concentric ring tracks and 240 particles total
 * (15/30/45/60/90 per ring).
 * At low coherence particles drift freely across the view in warm colors.
 * As coherence rises the drift shrinks, particles settle onto their ring orbits
 * and shift to cool colors.
 * Particle positions use a 1080×1920 logical scale with the ring center at x = 540.
 */
public final class SleepTuningView extends View {

    // ── Particle storage ────────────────────────────────────────────────────────
    private static final int TOTAL_PARTICLES = 240;
    public static final float[] ringRadii  = {80f, 145f, 210f, 275f, 340f};
    /**
     * The counts must sum to TOTAL_PARTICLES. A larger sum overruns the per-particle arrays in the
     * constructor, and a smaller one leaves trailing particles at ring 0 with zero base position
     * and size.
     */
    public static final int[]   ringCounts = {15, 30, 45, 60, 90};

    /**
     * Starting positions in the 1080×1920 logical space, each drawn uniformly from [0,1] and then
     * scaled.
     */
    public final float[] baseX  = new float[TOTAL_PARTICLES];
    public final float[] baseY  = new float[TOTAL_PARTICLES];
    public final float[] phaseA = new float[TOTAL_PARTICLES];
    public final float[] phaseB = new float[TOTAL_PARTICLES];
    public final float[] angles = new float[TOTAL_PARTICLES];
    public final int[]   ringIndex = new int[TOTAL_PARTICLES];
    public final float[] sizes  = new float[TOTAL_PARTICLES];

    private static final int STAR_COUNT = 100;
    /**
     * Stars store fractions of the view size, so unlike particles they stretch with the view's
     * aspect ratio.
     */
    public final float[] starX     = new float[STAR_COUNT];
    public final float[] starY     = new float[STAR_COUNT];
    public final float[] starSize  = new float[STAR_COUNT];
    public final float[] starPhase = new float[STAR_COUNT];

    /**
     * Kept in [0,1] by setCoherence, but the field is public. That is why drawParticles clamps it
     * again before mixing colors.
     */
    public float coherence = 0f;
    public int   frame     = 0;

    // ── Particle gradient colors ────────────────────────────────────────────────
    public static final int[] warmColors = {
            0xFFFF8C00, 0xFFFFAA00, 0xFFFFD700, 0xFFFFA040
    };
    public static final int[] coolColors = {
            0xFF00E5FF, 0xFF00BCD4, 0xFF9C27B0, 0xFF7C4DFF, 0xFF536DFE
    };

    // ── Path clipping ───────────────────────────────────────────────────────────
    public Path clipPath = null;
    /**
     * Set together with clipPath in onSizeChanged, so clipping only starts after the first
     * non-zero size.
     */
    public boolean hasClip = false;

    // ── Reusable paints ─────────────────────────────────────────────────────────
    public final Paint particleCorePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint particleHaloPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint centerGlowPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint starPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint auraPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The activity is passed to View as its Context.
     */
    public SleepTuningView(GuideFlowActivity activity) {
        super(activity);

        particleCorePaint.setStyle(Paint.Style.FILL);
        particleHaloPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        centerGlowPaint.setStyle(Paint.Style.FILL);
        starPaint.setStyle(Paint.Style.FILL);
        auraPaint.setStyle(Paint.Style.FILL);

        // Generate particles distributed across 5 rings
        long seed = 20260417L;
        // Each particle consumes exactly five LCG steps in a fixed order. Inserting or reordering
        // a step shifts the values of every later particle.
        int idx = 0;
        for (int ring = 0; ring < 5; ring++) {
            for (int p = 0; p < ringCounts[ring]; p++) {
                ringIndex[idx] = ring;
                // Spaces the ring's particles evenly. For ring 0 with 15 particles, that is 2π/15
                // ≈ 0.419 rad apart.
                angles[idx] = (float) (p * 2 * Math.PI / ringCounts[ring]);
                seed = nextSeed(seed);
                baseX[idx]  = toUnitFloat(seed) * 1080f;
                seed = nextSeed(seed);
                baseY[idx]  = toUnitFloat(seed) * 1920f;
                seed = nextSeed(seed);
                phaseA[idx] = toUnitFloat(seed) * 6.283f;
                seed = nextSeed(seed);
                phaseB[idx] = toUnitFloat(seed) * 6.283f;
                seed = nextSeed(seed);
                // Particle sizes fall between 2.2 and 5.5 logical units. Star sizes below fall
                // between 0.4 and 1.4.
                sizes[idx]  = 2.2f + toUnitFloat(seed) * 3.3f;
                idx++;
            }
        }

        // Background stars
        long seed2 = 20250410L;
        for (int i = 0; i < STAR_COUNT; i++) {
            seed2 = nextSeed(seed2);
            starX[i]     = toUnitFloat(seed2);
            seed2 = nextSeed(seed2);
            starY[i]     = toUnitFloat(seed2);
            seed2 = nextSeed(seed2);
            starSize[i]  = 0.4f + toUnitFloat(seed2) * 1.0f;
            seed2 = nextSeed(seed2);
            starPhase[i] = toUnitFloat(seed2) * 6.283f;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────
    public static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public static float toUnitFloat(long seed) {
        // Uses only the low 16 bits, giving [0,1] inclusive. A masked value of 65535 maps to 1.0
        // and 0 maps to 0.0.
        return (seed & 0xFFFF) / 65535f;
    }

    /** Linear congruential step, kept to 32 bits. */
    public static long nextSeed(long s) {
        // The seed stays below 2^32, so the product stays below about 7.2e15 and never overflows a
        // long before masking.
        return (1664525L * s + 1013904223L) & 0xFFFFFFFFL;
    }

    public static float lerp(float a, float b, float t) {
        // Clamping t keeps the result between a and b. For example, lerp(8, 35, 0.5) = 21.5, and t
        // = 2 still gives 35.
        return a + clamp01(t) * (b - a);
    }

    /** Compute center Y in local view pixels. */
    public final float computeCenterY() {
        // Takes a screen-space Y and subtracts the view's on-screen top, so the result moves if
        // the view is laid out elsewhere. For example, with density 2 and screen height 1920:
        // hexSize is 180 and (1920 − 782 − 180)·0.55 + 90 ≈ 616.9. With the view's top at 100, the
        // result is ≈ 516.9.
        float density = getResources().getDisplayMetrics().density;
        int   screenH = getResources().getDisplayMetrics().heightPixels;
        float hexSize = 90f * density;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        final float HEX_SCREEN_Y =
                (screenH - 391f * density - hexSize) * 0.55f + hexSize * 0.5f;
        return HEX_SCREEN_Y - loc[1];
    }

    // ── Center glow ─────────────────────────────────────────────────────────────
    public final void drawCenterGlow(Canvas canvas, float cx, float cy, float s, float t) {
        if (coherence < 0.08f) return;
        // Rescales coherence 0.08–1 onto 0–1. Coherence 0.54 gives presence 0.5 and a core of
        // about 20·s, so the gradient radius is about 80·s.
        float presence = clamp01((coherence - 0.08f) / 0.92f);
        float coreSize = 40f * s * presence * (1f + 0.04f * (float) Math.sin(t * 2f));
        if (coreSize < 0.5f) return;

        float gw = coreSize * 4f;
        centerGlowPaint.setShader(new RadialGradient(cx, cy, gw,
                new int[]{
                        Color.argb((int)(230 * presence), 255, 255, 255),
                        Color.argb((int)(100 * presence), 0, 230, 255),
                        Color.argb((int)(30 * presence), 120, 60, 200),
                        0x00000000
                },
                new float[]{0f, 0.2f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, gw, centerGlowPaint);
        // Clears the gradient so the shared paint holds no reference to it between frames.
        centerGlowPaint.setShader(null);
    }

    // ── Outer aura ──────────────────────────────────────────────────────────────
    public final void drawAura(Canvas canvas, float cx, float cy, float s) {
        float r = 420f * s;
        // Aura alpha rises from 8 at coherence 0 to 35 at 1. The middle stop uses a third of that,
        // and the outer stop is fully transparent.
        int alpha = (int) lerp(8, 35, coherence);
        auraPaint.setShader(new RadialGradient(cx, cy, r,
                new int[]{
                        Color.argb(alpha, 0, 180, 220),
                        Color.argb(alpha / 3, 80, 40, 160),
                        0x00000000
                },
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, auraPaint);
        auraPaint.setShader(null);
    }

    // ── Particles with ring-orbit scatter cancellation ──────────────────────────
    public final void drawParticles(Canvas canvas, float hexCY, float s, float t) {
        final float cx = 540f;
        // Ring positions are computed in logical units and multiplied by s at the end. Dividing
        // the pixel center by s first keeps both axes in the same space. The logical X center,
        // 540, times s equals w/2.
        final float localCY = hexCY / s; // logical Y for polar coordinates

        for (int i = 0; i < TOTAL_PARTICLES; i++) {
            int ring = ringIndex[i];

            // Chaotic scatter — shrinks by up to 80% as coherence rises
            float spd    = 0.25f;
            float amp    = 35f;
            float spreadA = 50f + amp * (float) Math.sin(spd * t + phaseA[i]);
            float scatterMix = 0.8f * coherence;
            // spreadA swings between 15 and 85. At coherence 0.5, scatterMix is 0.4 and the
            // amplitude keeps 60% of that. rawX can stray up to 1.6·a from baseX.
            float a      = spreadA * (1f - scatterMix);

            float rawX = baseX[i]
                    + a * (float) Math.sin(0.9f * t + phaseA[i])
                    + 0.6f * a * (float) Math.sin(2.1f * t + phaseB[i]);
            float rawY = baseY[i]
                    + a * (float) Math.cos(1.15f * t + phaseB[i])
                    + 0.4f * a * (float) Math.cos(1.75f * t + phaseA[i]);

            // Ring orbit — direction alternates per ring, outer rings turn slightly faster
            float dir       = (ring % 2 == 0) ? 1f : -1f;
            float speedBase = 0.1f;
            float speedRatio = 1.0f + ring * 0.08f;
            // Even rings turn positively and odd rings negatively. The rate grows from 0.1 rad per
            // time unit on ring 0 to 0.132 on ring 4.
            float rotation  = speedBase * speedRatio * dir;

            // radiusPulse — ring expansion/contraction breathing
            float radiusPulse = 1f + 0.015f * (float) Math.sin(t * 1.5f + ring * 0.8f);
            float currentAngle = rotation * t + angles[i];
            float orbitRadius = ringRadii[ring] * radiusPulse;

            float ringX = cx + orbitRadius * (float) Math.cos(currentAngle);
            float ringY = localCY + orbitRadius * (float) Math.sin(currentAngle);

            // Blend chaotic → ring as coherence rises
            float blendX = lerp(rawX, ringX, coherence);
            float blendY = lerp(rawY, ringY, coherence);

            float x = blendX * s;
            float y = blendY * s;

            // Color: warm chaos → cool harmony
            int warmC = warmColors[i % warmColors.length];
            int coolC = coolColors[ring % coolColors.length];
            float mix = clamp01(coherence);
            int cr = (int)(Color.red(warmC) * (1-mix) + Color.red(coolC) * mix);
            int cg = (int)(Color.green(warmC) * (1-mix) + Color.green(coolC) * mix);
            int cb = (int)(Color.blue(warmC) * (1-mix) + Color.blue(coolC) * mix);
            int col = Color.rgb(cr, cg, cb);

            // Cores shrink from 1.2× to 0.85× the base size as coherence rises. Halos shrink from
            // 3.2× to 2× the core, while both halo and core grow more opaque.
            float coreR = sizes[i] * s * lerp(1.2f, 0.85f, coherence);

            // Halo
            float haloR = coreR * lerp(3.2f, 2.0f, coherence);
            int haloA = (int) lerp(28, 55, coherence);
            particleHaloPaint.setColor(Color.argb(haloA, Color.red(col), Color.green(col), Color.blue(col)));
            canvas.drawCircle(x, y, haloR, particleHaloPaint);

            // Core
            int coreA = (int) lerp(200, 255, coherence);
            particleCorePaint.setColor(Color.argb(coreA, Color.red(col), Color.green(col), Color.blue(col)));
            canvas.drawCircle(x, y, coreR, particleCorePaint);
        }
    }

    // ── Ring tracks (cyan concentric circles) ───────────────────────────────────
    public final void drawRings(Canvas canvas, float cx, float cy, float s, float t) {
        if (coherence < 0.15f) return;
        // Presence reaches full strength at coherence 0.5. At coherence 0.3, presence is about
        // 0.43 and alpha is (20 + 4.5)·0.43 ≈ 10.
        float presence = clamp01((coherence - 0.15f) / 0.35f);

        for (int r = 0; r < 5; r++) {
            // Subtle breathing pulse
            float pulse = 1f + coherence * 0.015f * (float) Math.sin(t * 1.5f + r * 0.8f);
            float radius = ringRadii[r] * s * pulse;

            int alpha = (int)((20 + coherence * 15) * presence);
            ringPaint.setColor(Color.argb(alpha, 0, 220, 255));
            // Stroke width goes from 0.6·s to 2.0·s across the coherence range.
            ringPaint.setStrokeWidth((0.6f + coherence * 1.4f) * s);

            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Skips drawing before layout. The same guard in onSizeChanged means a zero size never
        // builds a clip.
        if (w == 0 || h == 0) return;

        float s  = w / 1080f;
        float cx = w / 2f;
        float cy = computeCenterY();
        // t advances by one unit every 30 frames. Motion speed therefore depends on how often
        // setFrame is called.
        float t  = frame / 30f;

        // 1. Dark background
        canvas.drawColor(0xFF060D1A);

        // 2. Background stars
        for (int i = 0; i < STAR_COUNT; i++) {
            float twinkle = 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.sin(t * 0.5f + starPhase[i]));
            // The twinkle factor stays between 0.3 and 1. Star alpha is (120 − 40·coherence)
            // scaled by that factor, so stars dim as coherence rises.
            int al = (int)((120 - coherence * 40) * twinkle);
            if (al < 5) continue;
            starPaint.setColor(Color.argb(al, 255, 255, 255));
            canvas.drawCircle(starX[i] * w, starY[i] * h, starSize[i] * s, starPaint);
        }

        // 3. Clip to the three-oval shape
        if (hasClip && clipPath != null) {
            // Saving before clipping and restoring to that count removes the clip, so the next
            // frame's background and stars draw unclipped. The layers draw in the same order in
            // both branches, each over the previous one.
            int saved = canvas.save();
            canvas.clipPath(clipPath);
            drawAura(canvas, cx, cy, s);
            drawRings(canvas, cx, cy, s, t);
            drawParticles(canvas, cy, s, t);
            drawCenterGlow(canvas, cx, cy, s, t);
            canvas.restoreToCount(saved);
        } else {
            drawAura(canvas, cx, cy, s);
            drawRings(canvas, cx, cy, s, t);
            drawParticles(canvas, cy, s, t);
            drawCenterGlow(canvas, cx, cy, s, t);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;

        float density = getResources().getDisplayMetrics().density;
        // This sizing constant differs from the one inside computeCenterY. It only sizes the
        // ovals; the center comes from computeCenterY.
        float hexSize = 130f * density;
        float cx = w * 0.5f;
        float cy = computeCenterY();

        // Clip shape built from three overlapping ovals
        RectF arcLeft  = new RectF(cx - hexSize*1.05f, cy - hexSize*0.875f, cx,             cy + hexSize*0.475f);
        RectF arcRight = new RectF(cx,                  cy - hexSize*0.875f, cx + hexSize*1.05f, cy + hexSize*0.475f);
        RectF arcBottom = new RectF(cx - hexSize*0.95f, cy - hexSize*0.425f, cx + hexSize*0.95f, cy + hexSize*0.875f);

        Path arcPath = new Path();
        // With all three ovals wound clockwise under the winding rule, their overlaps stay filled,
        // so the clip is the union of the ovals.
        arcPath.setFillType(Path.FillType.WINDING);
        arcPath.addOval(arcLeft,  Path.Direction.CW);
        arcPath.addOval(arcRight, Path.Direction.CW);
        arcPath.addOval(arcBottom, Path.Direction.CW);
        clipPath = arcPath;
        hasClip = true;
    }

    // ── Public setters ──────────────────────────────────────────────────────────
    public void setCoherence(float coherencePercent) {
        // Values outside [0,1] are clamped, so 0.6 is kept as is and 60 becomes 1.
        coherence = clamp01(coherencePercent);
    }

    public void setFrame(int f) {
        frame = f;
        // Only this call schedules a redraw. Changing coherence alone shows up at the next frame.
        invalidate();
    }
}
