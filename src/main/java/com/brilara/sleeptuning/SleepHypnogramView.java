/*
 * Draws a hypnogram as a step line across the view's full width, with a translucent fill below it
 * and the letters W, R, L and D at the left. Each entry in stages picks one of four equal-height
 * rows. onDraw rebuilds the two reused Path objects on every pass. The view starts with 100 random
 * stages, which setStages replaces.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SleepHypnogramView extends View {
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path linePath = new Path();
    public final Path fillPath = new Path();

    // 0:Wake, 1:REM, 2:Light, 3:Deep
    public List<Integer> stages = new ArrayList<>();

    public SleepHypnogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#00FBFF"));
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);

        fillPaint.setColor(Color.parseColor("#3300FBFF"));
        fillPaint.setStyle(Paint.Style.FILL);

        labelPaint.setColor(Color.parseColor("#808B96"));
        labelPaint.setTextSize(24f);

        // Initial dummy data
        for(int i=0; i<100; i++) {
            stages.add((int)(Math.random() * 4));
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stages == null || stages.isEmpty()) return;

        int width = getWidth();
        int height = getHeight();
        // Dividing by size-1 puts the first point at x=0 and the last at the right edge; with
        // width 990 and 100 stages each step is 10 px. Math.max stops a single stage from dividing
        // by zero.
        float xStep = (float) width / Math.max(1, stages.size() - 1);
        float yStep = (float) height / 4;

        linePath.reset();
        for (int i = 0; i < stages.size(); i++) {
            float x = i * xStep;
            // Plots the middle of the stage's row; with height 400, yStep is 100 and stage 2 sits
            // at y=250.
            float y = (stages.get(i) + 0.5f) * yStep;
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                float prevY = (stages.get(i - 1) + 0.5f) * yStep;
                // Running across at the previous level before dropping to the new one makes square
                // steps instead of diagonal lines.
                linePath.lineTo(x, prevY);
                linePath.lineTo(x, y);
            }
        }
        // A single stage has no second point, so a flat line to the right edge keeps it visible.
        if (stages.size() == 1) {
            linePath.lineTo(width, (stages.get(0) + 0.5f) * yStep);
        }
        canvas.drawPath(linePath, linePaint);

        // Fill the area under the line by closing the path to the bottom
        fillPath.set(linePath);
        fillPath.lineTo(width, height);
        fillPath.lineTo(0, height);
        fillPath.close();
        canvas.drawPath(fillPath, fillPaint);

        // Draw labels
        canvas.drawText("W", 10, yStep * 0.7f, labelPaint);
        canvas.drawText("R", 10, yStep * 1.7f, labelPaint);
        canvas.drawText("L", 10, yStep * 2.7f, labelPaint);
        canvas.drawText("D", 10, yStep * 3.7f, labelPaint);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear on the next
     * redraw; null is accepted and draws nothing.
     */
    public void setStages(List<Integer> newStages) {
        this.stages = newStages;
        invalidate();
    }
}
