/*
 * Draws an oscilloscope-style trace. It paints a dashed grid with a centre line, reference lines
 * labelled +100uV and -100uV, and five vertical divisions labelled 0s to 5s, then draws the
 * samples list as one polyline. The vertical scale is tied to the view height, so the reference
 * lines and the trace always agree. The x spacing assumes 1250 points across the full width.
 * samples is shared with whoever fills it, and onDraw reads it only while synchronized on the
 * list, so writers must lock the same object.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class EegWaveformView extends View {

    public final Path wavePath;
    public final Paint wavePaint;
    public final Paint gridPaint;
    public final Paint labelPaint;

    /**
     * Values in the same units as the reference lines; index i is drawn at x = i * width / 1249.
     */
    public final ArrayList<Float> samples = new ArrayList<>();
    public float offset = 0f;

    public EegWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 波形画笔
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setColor(Color.parseColor("#00FBFF"));
        wavePaint.setStrokeWidth(2.5f);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeJoin(Paint.Join.ROUND);

        // 网格画笔
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#22808B96")); // 更暗的网格
        gridPaint.setStrokeWidth(1f);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        // 标签画笔
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.parseColor("#808B96"));
        labelPaint.setTextSize(20f);

        wavePath = new Path();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // Before layout the size is zero, and nothing is drawn.
        if (w <= 0 || h <= 0) return;

        float centerY = h / 2f;
        // At h = 400 the reference lines sit 140 px from centre. The trace uses the same scale,
        // 100 units per line.
        float scale = h * 0.35f; // 量程为 -100 ~ +100 uV

        // 1. 绘制 Y 轴认知参考线 (0, +100, -100)
        // 0 uV 中心线
        canvas.drawLine(0, centerY, w, centerY, gridPaint);
        canvas.drawText("0", 10, centerY - 4, labelPaint);

        // +100 uV 参考线
        canvas.drawLine(0, centerY - scale, w, centerY - scale, gridPaint);
        canvas.drawText("+100uV", 10, centerY - scale + 26, labelPaint);

        // -100 uV 参考线
        canvas.drawLine(0, centerY + scale, w, centerY + scale, gridPaint);
        canvas.drawText("-100uV", 10, centerY + scale - 8, labelPaint);

        // 2. 绘制 X 轴认知网格 (每 1 秒一根线, 5个格子代表5秒)
        int xDivisions = 5; 
        for (int i = 0; i <= xDivisions; i++) {
            // On a 1000 px wide view the divisions fall every 200 px; only the four inner lines
            // are drawn, and the two edges stay bare.
            float x = (w / (float) xDivisions) * i;
            if (i > 0 && i < xDivisions) {
                canvas.drawLine(x, 0, x, h, gridPaint);
            }
            // 绘制底部标签
            String timeLabel = (i) + "s";
            // The last label is pulled 40 px left so 5s stays on screen; the others sit 5 px right
            // of their line.
            canvas.drawText(timeLabel, i == xDivisions ? x - 40 : x + 5, h - 5, labelPaint);
        }

        // 3. 绘制波形
        synchronized (samples) {
            // The grid is already drawn when this returns; a single point cannot form a line.
            if (samples.size() < 2) return;

            // 时间压缩布局：基于 1250 点渲染
            int totalPoints = 1250;
            // With w = 1249 each sample advances 1 px, and samples past index 1249 land beyond the
            // right edge.
            float stepX = w / (float) (totalPoints - 1);
            
            // At h = 400 this is 1.4 px per unit, so a sample of 10 sits 14 px above centre.
            float autoScaleFactor = scale / 100f;
            
            // The path is a reused field, so it is cleared before each frame's points are added.
            wavePath.reset();
            boolean first = true;
            
            // 最终渲染层点位完全同步 ArrayList
            for (int i = 0; i < samples.size(); i++) {
                float x = i * stepX;
                float val = samples.get(i);
                
                // 绘制逻辑：中心点向上绘制
                float rawY = centerY - val * autoScaleFactor;
                
                // 安全边界限制：防止穿出绘图区
                float y = Math.max(5, Math.min(h - 5, rawY));

                if (first) {
                    wavePath.moveTo(x, y);
                    first = false;
                } else {
                    wavePath.lineTo(x, y);
                }
            }

            canvas.drawPath(wavePath, wavePaint);
        }
    }
}
