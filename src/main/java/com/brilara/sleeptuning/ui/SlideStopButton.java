package com.brilara.sleeptuning.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.task.TaskRunnable;

/**
 * "Slide to stop": a track with a round thumb that the user drags to the right end to stop the
 * running programme. Only shown while a programme runs (setActive); a completed slide runs
 * TaskRunnable kind 3, which ends the programme of the slide listener's session controller.
 */
public class SlideStopButton extends FrameLayout {
    /** The session controller's listener (a StatusCallbackListener). */
    public Object slideListener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private float thumbOffset = 0f;
    private boolean dragging = false;
    private float dragStartX;

    public SlideStopButton(Context context) {
        this(context, null);
    }

    public SlideStopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        this.trackPaint.setColor(Color.parseColor("#3300FBFF"));
        this.thumbPaint.setColor(Color.parseColor("#00FBFF"));
        setVisibility(GONE);
    }

    public void setOnSlideListener(Object listener) {
        this.slideListener = listener;
    }

    /** Shows the button, reset to its start, while a programme runs; hides it otherwise. */
    public void setActive(boolean active) {
        this.thumbOffset = 0f;
        this.dragging = false;
        setEnabled(active);
        setVisibility(active ? VISIBLE : GONE);
        invalidate();
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    private float maxOffset() {
        return Math.max(0f, getWidth() - 2f * thumbRadius());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        this.track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(this.track, r, r, this.trackPaint);
        canvas.drawCircle(r + this.thumbOffset, r, r * 0.85f, this.thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press on the thumb starts a slide.
                if (event.getX() <= this.thumbOffset + 2f * thumbRadius()) {
                    this.dragging = true;
                    this.dragStartX = event.getX() - this.thumbOffset;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!this.dragging) return false;
                this.thumbOffset = Math.max(0f, Math.min(maxOffset(), event.getX() - this.dragStartX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!this.dragging) return false;
                this.dragging = false;
                boolean completed = event.getActionMasked() == MotionEvent.ACTION_UP
                        && maxOffset() > 0f && this.thumbOffset >= maxOffset() * 0.9f;
                this.thumbOffset = 0f;
                invalidate();
                if (completed && this.slideListener != null) {
                    performClick();
                    new TaskRunnable(this, 3).run();
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
