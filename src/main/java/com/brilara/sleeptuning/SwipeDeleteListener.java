/*
 * Touch handler for swipe-to-delete on one profile row in SleepProfileActivity. A down records the
 * start point, and moves slide the row left once a mostly horizontal leftward drag passes a
 * threshold. On release, a drag past a third of the row's width asks for confirmation; anything
 * shorter springs back. The swiping flag carries the gesture state between events and is false
 * again after every down, up and cancel.
 */
package com.brilara.sleeptuning;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class SwipeDeleteListener implements View.OnTouchListener {
    public float downX;
    public float downY;
    public final SleepProfileActivity activity;
    public final String profileName;
    public final LinearLayout itemLayout;
    public boolean swiping;

    public SwipeDeleteListener(SleepProfileActivity sleepProfileActivity, String string, LinearLayout linearLayout) {
        this.activity = sleepProfileActivity;
        this.profileName = string;
        this.itemLayout = linearLayout;
        this.swiping = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int n = motionEvent.getActionMasked();
        // Masked actions: 0 is down, 1 up, 2 move, 3 cancel. Up and cancel both fall through to
        // the release code below.
        if (n != 0) {
            SleepProfileActivity activity = this.activity;
            if (n != 1) {
                if (n == 2) {
                    // A positive value means the finger is left of where it went down.
                    float f = this.downX - motionEvent.getRawX();
                    float f2 = Math.abs(motionEvent.getRawY() - this.downY);
                    if (!this.swiping) {
                        int value = SleepProfileActivity.INITIAL_STATE;
                        // Start swiping only on a mostly horizontal drag to the left
                        if (f > (float) activity.dp(48) && f2 < (float) activity.dp(20)) {
                            this.swiping = true;
                        }
                    }
                    if (this.swiping) {
                        // The row follows the finger but is clamped at 0, so it can only move
                        // left; returning true consumes the move.
                        view.setTranslationX(Math.min(0.0f, -(this.downX - motionEvent.getRawX())));
                        return true;
                    }
                    return false;
                }
                if (n != 3) {
                    return false;
                }
            }
            if (this.swiping) {
                float f = this.downX - motionEvent.getRawX();
                this.swiping = false;
                // Only a real up counts. With a 900 px row, a release 350 px left of the start
                // (more than 300) opens the dialog; a cancel or shorter drag animates back.
                if (motionEvent.getActionMasked() == 1 && f > (float) view.getWidth() / 3.0f) {
                    app.billing.AlertDialogBuilder alertDialogBuilder = new app.billing.AlertDialogBuilder(activity);
                    alertDialogBuilder.setMessageRes(R.string.swipe_delete_message);
                    alertDialogBuilder.setTitleRes(R.string.swipe_delete_title);
                    LinearLayout itemLayout = this.itemLayout;
                    String profileName = this.profileName;
                    alertDialogBuilder.setNegativeButton(R.string.remove_button, new app.handlers.SleepDialogClickListener(this, profileName, itemLayout, 2));
                    // Remove sits on the negative button and Cancel on the positive one. Cancel
                    // uses DialogClickListener kind 2 and dismissal uses SlideBackCancelListener,
                    // each given the row.
                    alertDialogBuilder.setPositiveButton(R.string.cancel_button, new DialogClickListener(itemLayout, 2));
                    ((alert.AlertDialogParams) alertDialogBuilder.host).cancelListener = new SlideBackCancelListener(itemLayout);
                    alertDialogBuilder.show();
                } else {
                    view.animate().translationX(0.0f).setDuration(150L).start();
                }
                return true;
            }
            return false;
        }
        this.downX = motionEvent.getRawX();
        this.downY = motionEvent.getRawY();
        this.swiping = false;
        // Returning false on down leaves the event unconsumed when no swipe follows.
        return false;
    }
}
