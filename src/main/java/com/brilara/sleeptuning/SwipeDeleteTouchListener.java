package com.brilara.sleeptuning;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Swipe-to-delete on an archived report's card: a mostly horizontal drag to the left slides the
 * card; let go past a third of its width, the card slides back and the delete confirmation opens
 * (the same one as its ✕ button). Taps pass through to the card's click listener.
 */
public final class SwipeDeleteTouchListener implements View.OnTouchListener {
    public final ReportArchiveActivity activity;
    public final File file;
    public final LinearLayout container;
    public final LinearLayout card;
    public float downX;
    public float downY;
    public boolean swiping;

    public SwipeDeleteTouchListener(ReportArchiveActivity activity, File file, LinearLayout container, LinearLayout card) {
        this.activity = activity;
        this.file = file;
        this.container = container;
        this.card = card;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        float density = view.getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = downX - event.getRawX();
                float dy = Math.abs(event.getRawY() - downY);
                if (!swiping && dx > 48 * density && dy < 20 * density) {
                    swiping = true;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    view.setTranslationX(Math.min(0f, -dx));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!swiping) return false;
                swiping = false;
                float dx = downX - event.getRawX();
                view.animate().translationX(0f).setDuration(150L).start();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > view.getWidth() / 3f) {
                    new ActionClickListener2(activity, file, card, container, 2).onClick(view);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
