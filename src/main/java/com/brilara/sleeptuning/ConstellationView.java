package com.brilara.sleeptuning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The star field behind the programme slots: faint twinkling background stars and, once the slots
 * are laid out, one bright node per visible slot joined by thin lines in slot order.
 */
public class ConstellationView extends View {
    private static final int STAR_COUNT = 60;

    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Background stars as fractions of the view size, with a twinkle phase each. */
    private final float[][] stars = new float[STAR_COUNT][3];
    private final List<float[]> nodes = new ArrayList<>();

    public ConstellationView(Context context) {
        this(context, null);
    }

    public ConstellationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Random random = new Random(7L);
        for (float[] star : this.stars) {
            star[0] = random.nextFloat();
            star[1] = random.nextFloat();
            star[2] = (float) (random.nextFloat() * Math.PI * 2.0);
        }
        this.starPaint.setColor(Color.WHITE);
        this.nodePaint.setColor(Color.parseColor("#00FBFF"));
        this.linePaint.setColor(Color.parseColor("#5500FBFF"));
        this.linePaint.setStrokeWidth(2.0f);
    }

    /** Node centres in this view's coordinates; the previous nodes are replaced. */
    public void setNodes(List<float[]> positions) {
        this.nodes.clear();
        if (positions != null) {
            this.nodes.addAll(positions);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float t = SystemClock.uptimeMillis() / 1000.0f;
        for (float[] star : this.stars) {
            int alpha = (int) (60 + 60 * (1.0 + Math.sin(t * 0.8 + star[2])));
            this.starPaint.setAlpha(Math.min(255, alpha));
            canvas.drawCircle(star[0] * w, star[1] * h, 1.5f, this.starPaint);
        }
        for (int i = 1; i < this.nodes.size(); i++) {
            float[] a = this.nodes.get(i - 1);
            float[] b = this.nodes.get(i);
            canvas.drawLine(a[0], a[1], b[0], b[1], this.linePaint);
        }
        for (float[] node : this.nodes) {
            this.nodePaint.setAlpha(70);
            canvas.drawCircle(node[0], node[1], 14.0f, this.nodePaint);
            this.nodePaint.setAlpha(255);
            canvas.drawCircle(node[0], node[1], 5.0f, this.nodePaint);
        }
        if (isShown()) {
            // About 20 frames a second is enough for the slow twinkle.
            postInvalidateDelayed(50L);
        }
    }
}
