/*
 * Draws an animated night backdrop in a 1080 by 1920 design space, scaled to the view's actual
 * size. On the first draw it builds 200 stars from a fixed-seed generator and appends one glowing
 * star for each anchor point. The stars then twinkle by a sine of the frame number. Over them it
 * draws a closed blob outline whose radius is wobbled by a sum of five sines. The blob's backdrop
 * glow, blurred glow and shaded fill are set by the fields of the current SpringConfig. Callers
 * drive the animation through setFrame, which asks for a redraw; setConfig does not.
 */
package com.brilara.sleeptuning;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public final class WaveView extends View {

    /**
     * Positions are in design units, from 0 to 1080 across and 0 to 1920 down. Each point becomes
     * a larger glowing star placed after the random ones.
     */
    public static final float[][] anchorPoints = {
            {150f, 480f}, {295f, 370f}, {440f, 295f},
            {570f, 310f}, {600f, 480f}, {780f, 490f},
            {790f, 315f}
    };
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 261 points cover 260 segments. The last sample sits at an angle of 2π, which lands on the
     * first point.
     */
    public final float[] curveX = new float[261];
    public final float[] curveY = new float[261];
    public final Path curvePath = new Path();
    public SpringConfig config = new SpringConfig();
    public int frame = 0;
    public float scaleX = 1f, scaleY = 1f;
    public Star[] particles;
    /**
     * -1 never equals 200, so the first draw always builds the particles.
     */
    public int initState = -1;

    public WaveView(BaseActivity ctx) {
        super(ctx);
        // Allocated but never used
        new Paint();
        // BlurMaskFilter is ignored under hardware acceleration, so this view draws in software to
        // keep its blurs.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        glowPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
        haloPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public static long nextRandom(long state) {
        // Linear congruential step reduced to 32 bits; the product stays well inside a long's
        // range for any 32-bit state. For example, state 0 gives 1013904223.
        return (1664525 * state + 1013904223) & 0xFFFFFFFFL;
    }

    public void setConfig(SpringConfig cfg) {
        // The new config takes effect only on the next draw, because this method doesn't
        // invalidate.
        config = cfg;
    }

    public void setFrame(int f) {
        // invalidate() schedules onDraw, which reads this frame value for the twinkle phase and
        // the blob motion.
        frame = f;
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example, a view 540 wide gives scaleX 0.5. Before the first layout both scales stay
        // at 1.
        scaleX = w / 1080f;
        scaleY = h / 1920f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Guards the draw before layout, when there is no area to draw into.
        if (width == 0 || height == 0) return;

        int frame = this.frame;
        int bgColor = 0xFF060D1A;
        canvas.drawColor(bgColor);

        float cx = width / 2f;
        float cy = height / 2f;
        // On a 1080 by 1920 view the gradient radius is 1920 × 0.72 = 1382.4 pixels, enough to
        // cover the corners.
        float radius = Math.max(width, height) * 0.72f;
        fillPaint.setShader(new RadialGradient(cx, cy, radius,
                new int[]{0xFF0A1E36, 0xFF060D1A}, null, Shader.TileMode.CLAMP));
        fillPaint.setMaskFilter(null);
        canvas.drawRect(0, 0, width, height, fillPaint);
        fillPaint.setShader(null);

        // initState is set to 200 right away, so this rebuild runs only once unless the particles
        // are cleared.
        if (particles == null || initState != 200) {
            int starCount = 200;
            initState = starCount;
            particles = new Star[starCount + anchorPoints.length];

            // The fixed seed makes the star field identical on every build.
            long rngState = 20250410L;
            for (int i = 0; i < starCount; i++) {
                Star p = new Star();
                rngState = nextRandom(rngState);
                // Each attribute takes the low 16 bits scaled to 0..1. That gives x from 0 to 1080
                // and y from 0 to 1920, radius 0.5 to 2, brightness 0.3 to 0.85, speed 0.01 to
                // 0.04, phase 0 to 2π, and a blue tint for about 8 percent of stars.
                p.x = (rngState & 0xFFFF) / 65535f * 1080f;
                rngState = nextRandom(rngState);
                p.y = (rngState & 0xFFFF) / 65535f * 1920f;
                rngState = nextRandom(rngState);
                p.radius = 0.5f + (rngState & 0xFFFF) / 65535f * 1.5f;
                rngState = nextRandom(rngState);
                p.brightness = 0.3f + (rngState & 0xFFFF) / 65535f * 0.55f;
                rngState = nextRandom(rngState);
                p.speed = 0.01f + (rngState & 0xFFFF) / 65535f * 0.04f;
                rngState = nextRandom(rngState);
                p.phase = (rngState & 0xFFFF) / 65535f * 6.2832f;
                rngState = nextRandom(rngState);
                p.blue = (rngState & 0xFFFF) / 65535f < 0.08f;
                particles[i] = p;
            }

            for (int i = 0; i < anchorPoints.length; i++) {
                Star a = new Star();
                a.x = anchorPoints[i][0];
                a.y = anchorPoints[i][1];
                a.radius = 3f;
                a.brightness = 0.75f;
                a.speed = 0.008f;
                // Each anchor is offset by 0.7 radians of phase, so the anchors don't pulse in
                // step.
                a.phase = i * 0.7f;
                a.glow = true;
                particles[starCount + i] = a;
            }
        }

        Star[] stars = particles;
        for (Star star : stars) {
            // twinkle swings between 0 and 1. For example, brightness 0.5 with twinkle 0.02 gives
            // alpha 0.01, below the cut-off, so that star is skipped this frame.
            float twinkle = 0.5f + 0.5f * (float) Math.sin(star.speed * frame + star.phase);
            float alpha = star.brightness * twinkle;
            if (alpha < 0.015f) continue;

            float drawX = star.x * scaleX;
            float drawY = star.y * scaleY;
            // The radius scales with width only, so the dots stay round on any aspect ratio.
            float drawRadius = star.radius * scaleX;
            // Because brightness stays below 1, the cap at 255 is only a bound.
            int alphaInt = Math.min(255, (int) (alpha * 255));
            if (star.blue) {
                dotPaint.setColor(Color.argb(alphaInt, 168, 200, 255));
            } else {
                dotPaint.setColor(Color.argb(alphaInt, 255, 255, 255));
            }
            dotPaint.setMaskFilter(null);
            canvas.drawCircle(drawX, drawY, drawRadius, dotPaint);

            if (star.glow) {
                // Anchor brightness is 0.75, so the halo alpha peaks at about 0.75 × 70 = 52. The
                // halo is 3.2 times the dot's radius.
                haloPaint.setColor(Color.argb((int) (alpha * 70), 200, 228, 255));
                haloPaint.setMaskFilter(new BlurMaskFilter(8f * scaleX, BlurMaskFilter.Blur.NORMAL));
                canvas.drawCircle(drawX, drawY, drawRadius * 3.2f, haloPaint);
                haloPaint.setMaskFilter(null);
            }
        }

        // config.drag sets how fast the blob's phases advance per frame.
        float t = frame * config.drag;
        float halfWidth = 540f;
        float baseRadius = 480f;
        // The blob centre sits 480 design units down, shifted by config.offset, and scaled
        // vertically.
        float cy2 = (baseRadius + config.offset) * scaleY;
        for (int i = 0; i <= 260; i++) {
            double angle = i / 260.0 * 2.0 * Math.PI;
            float friction = config.friction;
            // The amplitudes sum to 1 + 0.75 + 0.55 + 0.35 + 0.20 = 2.85. Dividing by 2.85 below
            // keeps the deformation within ±config.friction.
            float deform = 1.0f * (float) Math.sin(angle * 2 + t * 0.09f + 0.5f)
                    + 0.75f * (float) Math.sin(angle * 3 + t * 0.06f + 1.7f)
                    + 0.55f * (float) Math.sin(angle * 5 + t * 0.04f + 3.1f)
                    + 0.35f * (float) Math.sin(angle * 7 + t * 0.07f + 0.9f)
                    + 0.20f * (float) Math.sin(angle * 11 + t * 0.03f + 2.4f);
            // For example, a raw sum of 1.425 with friction 20 gives a deformation of 1.425 × 20 /
            // 2.85 = 10 design units.
            deform = deform * friction / 2.85f;
            float r = config.tension + deform;
            // Both axes use scaleX for the radius, so the blob is not stretched by the screen's
            // aspect. config.scale alone stretches it vertically.
            curveX[i] = scaleX * r * (float) Math.cos(angle) + halfWidth * scaleX;
            // Vertically, config.scale stretches the radius around the centre worked out above.
            curveY[i] = cy2 + r * scaleX * config.scale * (float) Math.sin(angle);
        }

        // The path is rebuilt from scratch each frame from the sampled points.
        curvePath.reset();
        curvePath.moveTo(curveX[0], curveY[0]);
        for (int i = 1; i <= 260; i++) {
            curvePath.lineTo(curveX[i], curveY[i]);
        }
        curvePath.close();

        float blobScale = scaleX;
        // bcx equals the curve's horizontal centre (540 × scaleX), and bcy equals cy2, so the glow
        // and the fill gradients are centred on the blob.
        float bcx = 540f * blobScale;
        float bcy = (baseRadius + config.offset) * scaleY;
        // The backdrop glow spans six times config.tension. config.threshold 1.0 gives a centre
        // alpha of 60.
        float blobRadius = config.tension * 6f * blobScale;
        // For example, threshold 0.5 gives a centre alpha of 30, fading to 0 at the glow's edge.
        int revealInt = (int) (config.threshold * 60f);
        int glowColorBase = Color.rgb(56, 189, 248);
        fillPaint.setShader(new RadialGradient(bcx, bcy, blobRadius,
                new int[]{Color.argb(revealInt, Color.red(glowColorBase), Color.green(glowColorBase), Color.blue(glowColorBase)),
                        Color.argb(0, Color.red(glowColorBase), Color.green(glowColorBase), Color.blue(glowColorBase))},
                null, Shader.TileMode.CLAMP));
        fillPaint.setMaskFilter(null);
        canvas.drawCircle(bcx, bcy, blobRadius, fillPaint);
        fillPaint.setShader(null);

        // With config.bounce 1.0 the glow alpha is (int) 107.1, which is 107.
        int glowAlpha = (int) (config.bounce * 0.42f * 255f);
        // The blurred copy of the blob path, drawn beneath the shaded fill.
        glowPaint.setColor(Color.argb(glowAlpha,
                (int) (90 * 1f), (int) (180 * 1f), (int) (216 * 1f)));
        glowPaint.setMaskFilter(new BlurMaskFilter(38f * scaleX, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(curvePath, glowPaint);

        // With bounce 1 the three stops have alphas 255, 191 and 140, and colours 168,216,240,
        // then 126,200,232, then 90,180,216. They are placed at 0, 55 and 100 percent of
        // config.tension, and the edge colour holds beyond that radius.
        int strokeBase = (int) (config.bounce * 255);
        int strokeR = 168;
        int strokeG = 216;
        int strokeB = 240;
        strokePaint.setShader(new RadialGradient(bcx, bcy,
                config.tension * scaleX,
                new int[]{
                        Color.argb(strokeBase, strokeR, strokeG, strokeB),
                        Color.argb((int) (strokeBase * 0.75f), strokeR - 42, strokeG - 16, strokeB - 8),
                        Color.argb((int) (strokeBase * 0.55f), strokeR - 78, strokeG - 36, strokeB - 24),
                }, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // strokePaint is set to FILL style, so this draws a softened, filled blob on top of the
        // glow, not an outline.
        strokePaint.setMaskFilter(new BlurMaskFilter(18f * scaleX, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(curvePath, strokePaint);
        strokePaint.setShader(null);
    }
}
