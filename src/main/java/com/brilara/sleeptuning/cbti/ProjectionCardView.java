/*
 * Draws a card-shaped view whose height is four thirds of its width, clipped to 12dp rounded
 * corners. When setImageResName has loaded a drawable, onDraw stretches that bitmap over the card
 * and stops there. Otherwise onDraw paints artwork built from soft radial-gradient blobs, choosing
 * the layout from StageMapper.ordinal(variant). drawBlob, drawGlow and drawHaze share one Paint
 * and one Random, and each clears the shader before it returns. onDraw reseeds the Random before
 * drawing the artwork, so every shape depends on the exact number and order of random calls made
 * before it.
 */
package com.brilara.sleeptuning.cbti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.brilara.sleeptuning.SleepUtils;

import java.util.Random;

import util.StageMapper;

public class ProjectionCardView extends View {
    /**
     * Fixed at 1; both the Random seed and the switch case below come from StageMapper.ordinal of
     * this value.
     */
    public final int variant = 1;
    /**
     * Shared by all draw helpers and reseeded in each onDraw, so its sequence restarts on every
     * redraw.
     */
    public final Random random = new Random();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null selects the generated artwork; only setImageResName assigns it.
     */
    public Bitmap imageBitmap;
    /**
     * Refreshed at the start of each onDraw and used for every artwork coordinate.
     */
    public int width;
    public int height;

    public ProjectionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the size from the width spec is used and the height spec is ignored, so the card
        // keeps its 3:4 shape whatever height the parent offers. Integer maths: width 300 gives
        // 400, and width 301 gives 1204 / 3 = 401.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = w * 4 / 3;
        setMeasuredDimension(w, h);
    }

    /** Loads a drawable by name; without one the card draws generated artwork. */
    public void setImageResName(final String resourceName) {
        // Cleared first, so an empty name, an unknown name or a failed decode each fall back to
        // the generated artwork.
        imageBitmap = null;
        if (resourceName == null || resourceName.isEmpty()) {
            invalidate();
            return;
        }
        // getIdentifier returns 0 when no drawable of that name exists in this package, which
        // leaves the bitmap null.
        final int resId = getResources().getIdentifier(
                resourceName, "drawable", getContext().getPackageName());
        if (resId != 0) {
            try {
                // Decode exceptions are swallowed, so the bitmap stays null and the generated
                // artwork is drawn instead.
                imageBitmap = BitmapFactory.decodeResource(getResources(), resId);
            } catch (Exception ignored) {
            }
        }
        // Every path invalidates, so the next onDraw picks up the new state.
        invalidate();
    }

    /**
     * Clamps alpha to 0..255 and keeps the colour's RGB channels: withAlpha(300, c) is fully
     * opaque and withAlpha(-5, c) is fully transparent.
     */
    public static int withAlpha(final int alpha, final int color) {
        final int a = Math.max(0, Math.min(255, alpha));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Multiplies each RGB channel and truncates the result. The input alpha is dropped, so the
     * result is opaque. With factor 0.6, (200, 100, 50) becomes (120, 60, 30).
     */
    public static int scaleColor(final float factor, final int color) {
        return Color.rgb(
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    /**
     * Fills an ellipse with a radial gradient centred on (cx, cy). The gradient's radius is the
     * larger semi-axis, and it fades from the colour at alpha min(255, alpha + 40) to fully
     * transparent. Alpha 50 gives a centre alpha of 90, and alpha 230 is capped at 255. When rx
     * and ry differ, the ellipse cuts off the narrow axis before the fade ends.
     */
    public final void drawBlob(final Canvas canvas, final int color, final float cx, final float cy,
                               final float rx, final float ry, final int alpha) {
        paint.setShader(new RadialGradient(
                cx, cy, Math.max(rx, ry),
                withAlpha(Math.min(255, alpha + 40), color),
                withAlpha(0, color),
                Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
        // Cleared so later fills are not painted with this gradient; the final speckle dots rely
        // on a plain setColor.
        paint.setShader(null);
    }

    /**
     * Draws two concentric blobs. The outer one has the full radius and alpha min(255, brightness
     * + 60). The inner one has half the radius, the colour scaled to 60 % and alpha brightness *
     * 0.6. For brightness 120 the outer alpha is 180 (220 at its centre after drawBlob adds 40),
     * and the inner alpha is 72 (112 at its centre).
     */
    public final void drawGlow(final Canvas canvas, final int color, final float cx, final float cy,
                               final float radius, final int brightness) {
        drawBlob(canvas, color, cx, cy, radius, radius, Math.min(255, brightness + 60));
        final int shifted = scaleColor(0.6f, color);
        drawBlob(canvas, shifted, cx, cy, radius * 0.5f, radius * 0.5f, (int) (brightness * 0.6f));
    }

    public final void drawHaze(final Canvas canvas, final int color,
                               final float left, final float top, final float right, final float bottom,
                               final int baseAlpha) {
        // Between 8 and 13 layers, since nextInt(6) yields 0 to 5.
        final int count = 8 + random.nextInt(6);
        final float regionWidth = right - left;
        for (int i = 0; i < count; i++) {
            // Each layer's centre x is random across the region. Its y comes from
            // SleepUtils.scaleOffset, given the region's bottom and top and a random fraction.
            final float cx = left + random.nextFloat() * regionWidth;
            final float cy = SleepUtils.scaleOffset(bottom, top, random.nextFloat(), top);
            // Radius is 30 % to 80 % of the region width. Alpha is 30 % to 70 % of baseAlpha,
            // truncated, so baseAlpha 220 yields 66 to 153.
            final float radius = regionWidth * (0.3f + random.nextFloat() * 0.5f);
            final int alpha = (int) (baseAlpha * (0.3f + random.nextFloat() * 0.4f));
            paint.setShader(new RadialGradient(cx, cy, radius,
                    withAlpha(alpha, color), withAlpha(0, color), Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.FILL);
            // Each layer fills the whole region rectangle, so only the gradient's fade shapes it
            // into a soft patch, and nothing is drawn outside the region.
            canvas.drawRect(left, top, right, bottom, paint);
        }
        // Cleared once after the loop, because each iteration replaces the shader anyway.
        paint.setShader(null);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A zero size, such as before layout, skips all drawing.
        width = getWidth();
        height = getHeight();
        if (width == 0 || height == 0) return;

        // 12dp corner radius converted to pixels. The clip applies to the bitmap and to the
        // artwork alike.
        final float cornerRadius = 12 * getResources().getDisplayMetrics().density;
        final Path clipPath = new Path();
        clipPath.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        if (imageBitmap != null) {
            final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // A null source rect stretches the whole bitmap into the full card, without keeping
            // its aspect ratio. Returning here also skips the speckle overlay.
            final Rect dst = new Rect(0, 0, width, height);
            canvas.drawBitmap(imageBitmap, null, dst, bitmapPaint);
            return;
        }

        // Seeded so each variant always renders the same artwork
        random.setSeed(StageMapper.ordinal(variant) * 131L + 7L);
        // Resets the shared paint before the first fill, because the speckle loop at the end
        // leaves its last colour set.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, width, height, paint);

        // Base haze over the whole card. It consumes random values, so changing it shifts every
        // shape drawn after it.
        drawHaze(canvas, Color.BLACK, 0, 0, width, height, 220);

        // There is no default branch: an ordinal outside 0 to 5 draws only the base haze and the
        // closing speckles.
        switch (StageMapper.ordinal(variant)) {
            case 0:
                // Case 0 scatters twelve blobs up to 0.55 of the width from a point just above the
                // centre, with vertical offsets squeezed to 70 %. It then adds a central glow and
                // eighteen white specks within ±35 % of the width and ±30 % of the height.
                final float headCx = width * 0.5f;
                final float headCy = height * 0.48f;
                for (int i = 0; i < 12; i++) {
                    final double angle = random.nextDouble() * Math.PI * 2;
                    final float dist = random.nextFloat() * width * 0.55f;
                    final float dx = (float) (Math.cos(angle) * dist);
                    final float dy = (float) (Math.sin(angle) * dist * 0.7f);
                    final float sx = 0.08f + random.nextFloat() * 0.2f;
                    final float sy = 0.06f + random.nextFloat() * 0.15f;
                    drawBlob(canvas, Color.BLACK, headCx + dx, headCy + dy,
                            width * sx, height * sy, 50 + random.nextInt(80));
                }
                drawGlow(canvas, scaleColor(0.5f, Color.BLACK), headCx, headCy, width * 0.15f, 120);
                for (int i = 0; i < 18; i++) {
                    final float sx = (random.nextFloat() - 0.5f) * width * 0.7f;
                    final float sy = (random.nextFloat() - 0.5f) * height * 0.6f;
                    drawBlob(canvas, Color.WHITE, headCx + sx, headCy + sy,
                            width * 0.03f, height * 0.02f, 40 + random.nextInt(60));
                }
                break;

            case 1:
                // Case 1 draws nine glows kept inside the middle 80 % of each axis. It then draws
                // four short streaks, each ending within ±15 % of the card from its start.
                for (int i = 0; i < 9; i++) {
                    final float cx = width * 0.1f + random.nextFloat() * width * 0.8f;
                    final float cy = height * 0.1f + random.nextFloat() * height * 0.8f;
                    final float r = width * (0.06f + random.nextFloat() * 0.12f);
                    drawGlow(canvas, Color.BLACK, cx, cy, r, 60 + random.nextInt(100));
                }
                for (int i = 0; i < 4; i++) {
                    final float x1 = random.nextFloat() * width;
                    final float y1 = random.nextFloat() * height;
                    final float x2 = x1 + (random.nextFloat() - 0.5f) * width * 0.3f;
                    final float y2 = y1 + (random.nextFloat() - 0.5f) * height * 0.3f;
                    final int brightness = 20 + random.nextInt(60);
                    // Jittered blobs along the line from (x1, y1) to (x2, y2)
                    for (int j = 0; j < 6; j++) {
                        // progress takes the six values 0, 0.2, … 1.0 and is passed to
                        // SleepUtils.scaleOffset on each axis. Each blob then gets up to ±6 px of
                        // jitter.
                        final float progress = j / 5f;
                        final float x = SleepUtils.scaleOffset(x2, x1, progress, x1) + (random.nextFloat() - 0.5f) * 12f;
                        final float y = SleepUtils.scaleOffset(y2, y1, progress, y1) + (random.nextFloat() - 0.5f) * 12f;
                        drawBlob(canvas, Color.BLACK, x, y, width * 0.04f, height * 0.03f, brightness);
                    }
                }
                break;

            case 2:
                // Case 2 places a split line between 55 % and 75 % of the height. Haze fills the
                // area below it, and eight wide flat blobs straddle it within ±6 % of the height.
                final float splitY = height * (0.55f + random.nextFloat() * 0.2f);
                drawHaze(canvas, scaleColor(0.3f, Color.BLACK), 0, splitY, width, height, 200);
                for (int i = 0; i < 8; i++) {
                    final float sx = random.nextFloat() * width;
                    final float sy = splitY + (random.nextFloat() - 0.5f) * height * 0.12f;
                    drawBlob(canvas, Color.BLACK, sx, sy, width * 0.12f, height * 0.04f, 40 + random.nextInt(70));
                }
                for (int i = 0; i < 10; i++) {
                    final float sx = random.nextFloat() * width;
                    // Small glows stay within the upper 85 % of the area above the split.
                    final float sy = random.nextFloat() * splitY * 0.85f;
                    drawGlow(canvas, Color.WHITE, sx, sy, width * 0.025f, 80 + random.nextInt(100));
                }
                for (int i = 0; i < 5; i++) {
                    // Five bands at 0.2, 0.35, 0.5, 0.65 and 0.8 of splitY, with alpha rising from
                    // 30 to 90 in steps of 15.
                    final float ry = i * splitY * 0.15f + splitY * 0.2f;
                    drawBlob(canvas, Color.BLACK, width * 0.5f, ry, width * 0.6f, height * 0.08f, 30 + i * 15);
                }
                break;

            case 3:
                for (int i = 0; i < 7; i++) {
                    // Case 3 draws seven rows at 8 %, 20 %, … 80 % of the height. Each row has
                    // sixteen blobs whose base x steps from 0 to the full width in fifteenths.
                    final float rowY = height * (0.08f + i * 0.12f);
                    for (int j = 0; j < 16; j++) {
                        final float x = width * j / 15f;
                        final float sx = x + (random.nextFloat() - 0.5f) * width * 0.08f;
                        final float sy = rowY + (random.nextFloat() - 0.5f) * height * 0.06f;
                        final float sizeW = random.nextFloat() * width * 0.06f + width * 0.07f;
                        final float sizeH = random.nextFloat() * height * 0.03f + height * 0.025f;
                        // Alpha drops by 5 per row: row 0 yields 40 to 109 and row 6 yields 10 to
                        // 79, with 10 as the lower bound.
                        final int alpha = Math.max(10, 40 + random.nextInt(70) - i * 5);
                        drawBlob(canvas, Color.BLACK, sx, sy, sizeW, sizeH, alpha);
                    }
                }
                // Twenty-five small white flecks within the middle 80 % of the width and 10 % to
                // 80 % of the height.
                for (int i = 0; i < 25; i++) {
                    final float sx = width * 0.1f + random.nextFloat() * width * 0.8f;
                    final float sy = height * 0.1f + random.nextFloat() * height * 0.7f;
                    drawBlob(canvas, Color.WHITE, sx, sy, width * 0.02f, height * 0.01f, 20 + random.nextInt(80));
                }
                break;

            case 4:
                // Case 4 draws two glows at the same centre as case 0. It then draws six
                // elliptical rings whose horizontal radius grows from 0.18 to 0.58 of the width,
                // with vertical radius at 75 % of that and alpha stepping down 130, 110, … 30.
                final float cx = width * 0.5f;
                final float cy = height * 0.48f;
                drawGlow(canvas, Color.BLACK, cx, cy, width * 0.25f, 160);
                drawGlow(canvas, Color.WHITE, cx, cy, width * 0.12f, 120);
                for (int i = 0; i < 6; i++) {
                    final float ringRy = width * (0.18f + i * 0.08f);
                    drawBlob(canvas, Color.BLACK, cx, cy, ringRy, ringRy * 0.75f, 130 - i * 20);
                }
                // Haze in the top-left and top-right corners, each covering 30 % of the width and
                // of the height.
                drawHaze(canvas, scaleColor(0.2f, Color.BLACK), 0, 0, width * 0.3f, height * 0.3f, 150);
                drawHaze(canvas, scaleColor(0.2f, Color.BLACK), width * 0.7f, 0, width, height * 0.3f, 150);
                for (int i = 0; i < 5; i++) {
                    // A vertical column of five white blobs, offset from the centre by −24 %, −12
                    // %, 0, 12 % and 24 % of the height.
                    final float sy = cy + (i - 2) * height * 0.12f;
                    drawBlob(canvas, Color.WHITE, cx, sy, width * 0.03f, height * 0.04f, 60 + random.nextInt(60));
                }
                break;

            case 5:
                // Case 5 puts a horizon at half height with haze above it. Five glows sit at 20 %,
                // 35 %, 50 %, 65 % and 80 % of the width, alternating between 0.4 and 0.55 of the
                // horizon's y.
                final float seaWaterY = height * 0.5f;
                drawHaze(canvas, Color.BLACK, 0, 0, width, seaWaterY, 120);
                for (int i = 0; i < 5; i++) {
                    final float lx = width * 0.2f + i * width * 0.15f;
                    final float ly = seaWaterY * 0.4f + (i % 2) * seaWaterY * 0.15f;
                    drawGlow(canvas, Color.WHITE, lx, ly, width * 0.06f, 80);
                }
                for (int i = 0; i < 8; i++) {
                    // Eight rows from 10 % to 80 % of the horizon's y, each with three streaks
                    // only 1.5 px tall.
                    final float wy = seaWaterY * 0.1f + i * seaWaterY * 0.1f;
                    for (int j = 0; j < 3; j++) {
                        final float wx = width * 0.1f + random.nextFloat() * width * 0.8f;
                        drawBlob(canvas, Color.WHITE, wx, wy, width * 0.05f, 1.5f, 50 + random.nextInt(50));
                    }
                }
                // Two blobs with vertical radii under 1 px form the horizon line itself.
                drawBlob(canvas, Color.WHITE, width * 0.5f, seaWaterY, width * 0.7f, 0.8f, 60);
                drawBlob(canvas, Color.BLACK, width * 0.5f, seaWaterY, width * 0.5f, 0.6f, 100);
                for (int i = 0; i < 10; i++) {
                    final float fx = random.nextFloat() * width;
                    // Glows below the horizon get their y from SleepUtils.scaleOffset, given the
                    // card's bottom and the horizon.
                    final float fy = SleepUtils.scaleOffset(height, seaWaterY, random.nextFloat(), seaWaterY);
                    final float fr = width * (0.06f + random.nextFloat() * 0.18f);
                    drawGlow(canvas, Color.BLACK, fx, fy, fr, 40 + random.nextInt(80));
                }
                for (int i = 0; i < 14; i++) {
                    final float bx = random.nextFloat() * width;
                    // Specks fill the top 85 % of the lower half.
                    final float by = seaWaterY + random.nextFloat() * (height - seaWaterY) * 0.85f;
                    drawBlob(canvas, Color.WHITE, bx, by, width * 0.025f, height * 0.015f, 10 + random.nextInt(50));
                }
                break;
        }

        // Sixty faint dots with radius 0.2 to 1 px and alpha 3 to 27, drawn after whichever case
        // ran. They use a plain colour because every helper cleared the shader.
        for (int i = 0; i < 60; i++) {
            final float sx = random.nextFloat() * width;
            final float sy = random.nextFloat() * height;
            paint.setColor(withAlpha(3 + random.nextInt(25), Color.WHITE));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(sx, sy, 0.2f + random.nextFloat() * 0.8f, paint);
        }
    }
}
