/*
 * Resets a sync button TextView: mode 0 enables it again, and every other mode restores its label
 * to sleep_sync_btn. It holds the view so the reset can run later, and like any view change it
 * must run on the UI thread.
 */
package com.brilara.sleeptuning;

import android.widget.TextView;

public final class ViewUpdateRunnable implements Runnable {

    public final int field;
    public final TextView view;

    public ViewUpdateRunnable(TextView textView, int i) {
        field = i;
        view = textView;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0:
                int state = SleepProfileActivity.INITIAL_STATE;
                view.setEnabled(true);
                return;
            case 1:
                int state1 = SleepProfileActivity.INITIAL_STATE;
                view.setText(R.string.sleep_sync_btn);
                return;
            default:
                int state2 = SleepProfileActivity.INITIAL_STATE;
                view.setText(R.string.sleep_sync_btn);
        }
    }
}
