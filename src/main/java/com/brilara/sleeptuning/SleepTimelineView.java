/*
 * Draws a two-part sleep timeline: start, middle and end time labels above a bar split at a point
 * set by awake minutes over total minutes. Under the bar, a status text sits beneath the left part
 * and a duration beneath the right. All inputs are public fields; no setter or invalidate call
 * appears in this class. A negative awakeMinutes marks a pending result: the left part and middle
 * label turn grey and the "judging" text is shown.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SleepTimelineView extends View {
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public String startLabel = "--:--";
    public String middleLabel = "--:--";
    public String endLabel = "--:--";
    /**
     * Defaults shown until the fields are assigned: 22 awake minutes out of 405.
     */
    public int awakeMinutes = 22;
    public int totalMinutes = 405;

    public SleepTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float padding = 16f * density;
        float contentW = w - 2 * padding;

        float startX = padding;
        float endX = padding + contentW;

        // Uses 0.06 when either count is zero or negative. Otherwise the ratio is clamped to
        // 0.04–0.6, so 22/405 stays about 0.054 while 300/405 (about 0.74) is cut to 0.6.
        float ratio = 0.06f;
        if (awakeMinutes > 0 && totalMinutes > 0) {
            ratio = (float) awakeMinutes / totalMinutes;
            if (ratio < 0.04f) ratio = 0.04f;
            if (ratio > 0.6f) ratio = 0.6f;
        }

        // At width 1080 and density 3, padding is 48 and contentW 984; a ratio of 0.054 puts
        // middleX near 101.
        float middleX = padding + contentW * ratio;
        float barTop = 30f * density;
        float barHeight = 14f * density;
        float segmentGap = 3f * density;
        float cornerRadius = 5f * density;

        float barBottom = barTop + barHeight;
        float centerY = barTop + barHeight / 2;

        // 上段のラベル描画。表示幅が狭い場合は中間の開始時刻だけ省略する。
        labelPaint.setTextSize(13f * density);
        labelPaint.setFakeBoldText(true);
        labelPaint.setColor(Color.WHITE);
        // Color and alignment are reset on each draw because the same Paint ends the previous pass
        // right-aligned.
        labelPaint.setTextAlign(Paint.Align.LEFT);

        float labelY = 18f * density;
        canvas.drawText(startLabel, padding, labelY, labelPaint);

        float startTextWidth = labelPaint.measureText(startLabel);
        // The middle label moves right so it starts at least one text-size gap after the start
        // label. It is drawn only if it would still begin before its width runs past endX.
        float rawMiddleX = Math.max(middleX, padding + startTextWidth + labelPaint.getTextSize());
        float maxMiddleStartX = endX - labelPaint.measureText(middleLabel);

        if (rawMiddleX < maxMiddleStartX) {
            labelPaint.setColor(awakeMinutes >= 0 ? Color.WHITE : Color.parseColor("#808B96"));
            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(middleLabel, rawMiddleX, labelY, labelPaint);
        }

        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(endLabel, endX, labelY, labelPaint);

        // 経過バーは角丸矩形で状態を表現する。
        Paint barPaint = segmentPaint;

        // The left part is grey while pending, one color under 30 awake minutes and another from
        // 30 up.
        if (awakeMinutes < 0) {
            barPaint.setColor(Color.parseColor("#333E4D"));
        } else if (awakeMinutes < 30) {
            barPaint.setColor(Color.parseColor("#03DAC5"));
        } else {
            barPaint.setColor(Color.parseColor("#FF4444"));
        }

        // Both parts are inset by segmentGap from the dot positions so a small gap shows around
        // each dot.
        RectF leftRect = new RectF(padding + segmentGap, barTop, middleX - segmentGap, barBottom);
        canvas.drawRoundRect(leftRect, cornerRadius, cornerRadius, barPaint);

        // Minutes not spent awake: with the defaults, 405 - 22 = 383.
        int liveAwakeMin = totalMinutes - awakeMinutes;
        barPaint.setColor(Color.parseColor("#03DAC5"));
        RectF rightRect = new RectF(middleX + segmentGap, barTop, endX - segmentGap, barBottom);
        canvas.drawRoundRect(rightRect, cornerRadius, cornerRadius, barPaint);

        Paint dotPaint = this.dotPaint;
        dotPaint.setColor(Color.WHITE);
        dotPaint.setStyle(Paint.Style.FILL);
        float dotRadius = 4f * density;

        canvas.drawCircle(startX, centerY, dotRadius, dotPaint); // 開始点
        canvas.drawCircle(middleX, centerY, dotRadius, dotPaint); // 中間点
        canvas.drawCircle(endX, centerY, dotRadius, dotPaint); // 終了点

        // 状態・時間ラベル
        float labelRow1Y = barBottom + barHeight;
        float labelRow2Y = labelRow1Y + 13f * density;

        float stateCenterX = (startX + middleX) / 2f;
        float eventCenterX = (middleX + endX) / 2f;

        Paint subtextPaint = textPaint;
        subtextPaint.setTextSize(9f * density);
        subtextPaint.setTextAlign(Paint.Align.CENTER);

        String stateLabel;
        // The three states are pending (negative), zero awake minutes, and a positive count passed
        // into the format string.
        if (awakeMinutes < 0) stateLabel = getContext().getString(R.string.sleep_timeline_judging);
        else if (awakeMinutes == 0) stateLabel = getContext().getString(R.string.sleep_timeline_phase_justice);
        else stateLabel = getContext().getString(R.string.sleep_timeline_phase_broken, awakeMinutes);

        subtextPaint.setColor(Color.parseColor("#E0FFFFFF"));
        canvas.drawText(stateLabel, stateCenterX, labelRow1Y, subtextPaint);
        subtextPaint.setColor(Color.parseColor("#808B96"));
        canvas.drawText(getContext().getString(R.string.sleep_timeline_state), stateCenterX, labelRow2Y, subtextPaint);

        String durationLabel;
        // 383 minutes becomes the hours form with 6 and 23; anything under 60 uses the minutes
        // form.
        if (liveAwakeMin >= 60) {
            durationLabel = getContext().getString(R.string.sleep_timeline_duration_hours, liveAwakeMin / 60, liveAwakeMin % 60);
        } else {
            durationLabel = getContext().getString(R.string.sleep_timeline_duration_minutes, liveAwakeMin);
        }

        subtextPaint.setColor(Color.parseColor("#E0FFFFFF"));
        canvas.drawText(getContext().getString(R.string.sleep_timeline_time, durationLabel), eventCenterX, labelRow1Y, subtextPaint);
    }
}
