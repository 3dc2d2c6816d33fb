/*
 * Failure callback for a Play services task that makes the sleep profile screen's follow button
 * tappable again. It reads the button from the activity at the moment the task fails.
 */
package com.brilara.sleeptuning;

import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Re-enables SleepProfileActivity's followButton when a task fails.
 * Both modes behave the same.
 */
public final class EnableOnFailureListener implements OnFailureListener {
    public final SleepProfileActivity activity;
    /**
     * Stored but only used to choose a switch branch, and every branch does the same work.
     */
    public final int mode;

    public EnableOnFailureListener(SleepProfileActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onFailure(Exception e) {
        switch (mode) {
            case 0: {
                TextView followButton = activity.followButton;
                // The activity may not have set its button yet, so a null button is skipped rather
                // than throwing.
                if (followButton != null) {
                    followButton.setEnabled(true);
                }
                break;
            }
            default: {
                TextView followButton = activity.followButton;
                if (followButton != null) {
                    followButton.setEnabled(true);
                }
                break;
            }
        }
    }
}
