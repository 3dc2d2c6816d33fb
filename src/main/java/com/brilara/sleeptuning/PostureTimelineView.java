/*
 * Draws a posture timeline made of five labelled rows, one per posture. Each entry in samples
 * becomes a thin coloured bar in the row its value maps to, placed left to right in list order.
 * Sample values are looked up in YOBIRT_LABEL_IDX to find their row, so the row order follows
 * POSTURE_LABELS and not the sample codes. With no samples a placeholder message is drawn, and the
 * start and end labels always appear under the chart. Callers assign samples and labels directly
 * and must call invalidate() to redraw.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PostureTimelineView extends View {

    public static final String[] POSTURE_LABELS = {
            "Upright", "Prone", "Right", "Supine", "Left"};
    /**
     * Entry p holds the sample value that belongs in row p. For example, a sample of 3 is found at
     * index 1, so it is drawn in the "Prone" row with LABEL_COLORS[1].
     */
    public static final int[] YOBIRT_LABEL_IDX = {4, 3, 2, 0, 1};
    public static final int[] LABEL_COLORS = {
            0xFF808B96, 0xFFBB86FC,
            0xFFF0A500, 0xFF3A9BFF, 0xFF03DAC5};

    /**
     * A value missing from YOBIRT_LABEL_IDX still takes up a slot of width but draws nothing,
     * which leaves a gap.
     */
    public List<Integer> samples = new ArrayList<>();
    public String startLabel = "--:--";
    public String endLabel = "--:--";

    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PostureTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {

        List<Integer> samples = this.samples;
        float density = getResources().getDisplayMetrics().density;
        // Margins are in dp scaled by density, and the 40 dp left margin holds the right-aligned
        // row labels.
        float leftPadding = 40f * density;
        float rightPadding = 4f * density;
        float topPadding = 4f * density;
        float bottomLabelSpace = 16f * density;

        float contentLeft = leftPadding;
        float contentRight = getWidth() - rightPadding;
        float contentBottom = getHeight() - bottomLabelSpace;
        float contentTop = topPadding;
        float contentWidth = contentRight - contentLeft;
        float contentHeight = contentBottom - contentTop;
        // The chart height is split into five equal rows.
        float yRowH = contentHeight / 5;

        // grid
        gridPaint.setColor(Color.parseColor("#1AFFFFFF"));
        gridPaint.setStrokeWidth(density * 0.5f);

        // Six lines, from 0 through 5, bound the five rows.
        for (int y = 0; y <= 5; y++) {
            float ly = contentTop + y * yRowH;
            canvas.drawLine(contentLeft, ly, contentRight, ly, gridPaint);
        }

        // left
        canvas.drawLine(contentLeft, contentTop, contentLeft, contentBottom, gridPaint);

        // row labels
        labelPaint.setTextSize(8f * density);
        labelPaint.setColor(Color.parseColor("#9BABB9"));
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        for (int pos = 0; pos < 5; pos++) {
            float centerY = contentTop + pos * yRowH + yRowH / 2;
            // Labels end topPadding (4 dp) left of the axis, and the 3 dp shift lowers the
            // baseline toward the row's centre.
            canvas.drawText(
                    POSTURE_LABELS[pos],
                    contentLeft - topPadding,
                    centerY + 3 * density, labelPaint);
        }

        if (!samples.isEmpty()) {
            // Each sample gets an equal share of the width. For example, 300 px across 120 samples
            // gives 2.5 px per bar.
            float barWidth = contentWidth / samples.size();

            for (int i = 0; i < samples.size(); i++) {
                int labelIdx = samples.get(i);
                int pos = -1;

                for (int p = 0; p < 5; p++) {
                    if (YOBIRT_LABEL_IDX[p] == labelIdx) {
                        pos = p;
                        break;
                    }
                }

                if (pos >= 0) {
                    float shapeLeft = contentLeft + i * barWidth;
                    // Bars span 18% to 82% of the row height, which leaves space between rows.
                    float shapeTop = contentTop + pos * yRowH + yRowH * 0.18f;
                    float shapeBottom = contentTop + pos * yRowH + yRowH * 0.82f;

                    barPaint.setColor(LABEL_COLORS[pos]);
                    // The extra half pixel overlaps the next bar so that fractional widths leave
                    // no seams between neighbours.
                    canvas.drawRect(
                            shapeLeft, shapeTop,
                            shapeLeft + barWidth + 0.5f,
                            shapeBottom, barPaint);
                }
            }
        } else {
            emptyPaint.setTextSize(11 * density);
            emptyPaint.setColor(Color.parseColor("#66808B96"));
            emptyPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Posture data not available",
                    (contentLeft + contentRight) / 2f,
                    (contentBottom + contentTop) / 2f + contentTop,
                    emptyPaint);
        }

        // label
        timePaint.setTextSize(8f * density);
        timePaint.setColor(Color.parseColor("#66808B96"));
        timePaint.setTextAlign(Paint.Align.LEFT);
        // The baseline sits 2 dp above the bottom, inside the 16 dp strip reserved below the
        // chart.
        canvas.drawText(startLabel, contentLeft, getHeight() - 2 * density, timePaint);

        timePaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(endLabel, contentRight, getHeight() - 2 * density, timePaint);
    }
}
