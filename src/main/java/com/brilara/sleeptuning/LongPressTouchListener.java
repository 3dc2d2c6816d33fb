/*
 * Turns one slot's raw touch stream into a long-press decision. ACTION_DOWN records the start
 * point and posts a delayed runnable, ACTION_MOVE can flag a scroll and withdraw that runnable,
 * and UP or CANCEL always withdraw it. The runnable's handle is kept in pendingLongPress so that
 * any later event can remove it from the view's queue.
 */
package com.brilara.sleeptuning;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Long press on a programme slot ends the running programme (resultCallback.onStarted). A press
 * that moves farther than touchSlop is a scroll and cancels the long press; a short press is left
 * to the slot's click listener. The one-element arrays are the slot's state shared with
 * ProductDrawerController.
 */
public final class LongPressTouchListener implements View.OnTouchListener {
    public final boolean[] isLongPressed;
    public final boolean[] isScrolling;
    public final float[] downX;
    public final float[] downY;
    public final Runnable[] pendingLongPress;
    public final ResultCallback resultCallback;
    public final ProductItem product;
    public final float touchSlop;

    public LongPressTouchListener(boolean[] isLongPressed, boolean[] isScrolling, float[] downX, float[] downY,
                                  Runnable[] pendingLongPress, ResultCallback resultCallback, ProductItem product,
                                  float touchSlop) {
        this.isLongPressed = isLongPressed;
        this.isScrolling = isScrolling;
        this.downX = downX;
        this.downY = downY;
        this.pendingLongPress = pendingLongPress;
        this.resultCallback = resultCallback;
        this.product = product;
        this.touchSlop = touchSlop;
    }

    /**
     * Removes the posted long-press runnable, if there is one, and clears the handle, so a second
     * call does nothing.
     */
    private void cancelPending(View view) {
        Runnable pending = this.pendingLongPress[0];
        if (pending != null) {
            view.removeCallbacks(pending);
            this.pendingLongPress[0] = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                this.isLongPressed[0] = false;
                this.isScrolling[0] = false;
                this.downX[0] = event.getRawX();
                this.downY[0] = event.getRawY();
                cancelPending(view);
                // When it fires, it first clears its own handle. It then checks isScrolling again,
                // so a scroll already flagged suppresses it. Otherwise it marks the press as long,
                // gives haptic feedback and reports the product.
                Runnable longPress = () -> {
                    this.pendingLongPress[0] = null;
                    if (this.isScrolling[0]) return;
                    this.isLongPressed[0] = true;
                    view.performHapticFeedback(0);
                    if (this.resultCallback != null) {
                        this.resultCallback.onStarted(this.product);
                    }
                };
                this.pendingLongPress[0] = longPress;
                view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                // Returning false lets the view's own touch handling see the press, so its click
                // still works.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - this.downX[0];
                float dy = event.getRawY() - this.downY[0];
                // Compares squared distances, so no square root is needed. With touchSlop 8 px, a
                // move of dx 6 and dy 6 gives 72, which is over 64, so it counts as a scroll.
                if (!this.isScrolling[0] && dx * dx + dy * dy > this.touchSlop * this.touchSlop) {
                    this.isScrolling[0] = true;
                    cancelPending(view);
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
                cancelPending(view);
                // A completed long press or a scroll must not also count as a click.
                return this.isLongPressed[0] || this.isScrolling[0];
            // A cancelled gesture resets both flags, so no stale state carries into the next
            // press.
            case MotionEvent.ACTION_CANCEL:
                cancelPending(view);
                this.isLongPressed[0] = false;
                this.isScrolling[0] = false;
                return false;
            default:
                return false;
        }
    }
}
