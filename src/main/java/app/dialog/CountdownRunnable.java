/*
 * Runs one of three deferred actions on an owner whose class depends on type. Case 0 is a
 * countdown tick on a ProgressDialogFragment's status text, bar and message. Case 1 handles a
 * result by resetting the dialog's timer and choosing the next screen, and any other type passes
 * code and value to a SpindleStimulator's callback. Cases 0 and 1 repeat ProgressTickRunnable's
 * default and 0 cases.
 */
package app.dialog;

import android.widget.ProgressBar;
import android.widget.TextView;

import closedloop.SpindleStimulator;

import com.brilara.sleeptuning.R;

public final class CountdownRunnable implements Runnable {
    public final int type;
    public final Object owner;
    public final int code;
    public final float value;

    /**
     * Argument order is owner, code, value, type, with the selecting type last.
     */
    public CountdownRunnable(Object obj, int i2, float f2, int i3) {
        this.type = i3;
        this.owner = obj;
        this.code = i2;
        this.value = f2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ProgressDialogFragment progressDialogFragment = ((DialogHolder) this.owner).dialog;
                TextView textView = progressDialogFragment.statusView;
                // Code is elapsed seconds of five: 3 gives "3s / 5s" and progress (3*100)/5 = 60.
                // Integer division truncates, though whole seconds divide evenly.
                int i2 = this.code;
                // Each view may be null until onCreateDialog binds it, so every update is guarded
                // separately.
                if (textView != null) {
                    textView.setText(i2 + "s / 5s");
                }
                ProgressBar progressBar = progressDialogFragment.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress((i2 * 100) / 5);
                }
                TextView textView2 = progressDialogFragment.messageView;
                if (textView2 != null) {
                    textView2.setText(progressDialogFragment.getString(R.string.dialog_sending_signal, Float.valueOf(this.value)));
                    return;
                }
                return;
            case 1:
                ProgressDialogFragment progressDialogFragment2 = ((DialogHolder) this.owner).dialog;
                int i3 = this.code;
                float f2 = this.value;
                progressDialogFragment2.timer.reset();
                // Code 1 goes straight to the pending screen without counting. Any other code
                // increments retryCount, and the third such result (count 3) shows the retry
                // screen instead of the progress screen.
                if (i3 == 1) {
                    ProgressDialogFragment.showPendingState(progressDialogFragment2);
                    return;
                }
                int i4 = progressDialogFragment2.retryCount + 1;
                progressDialogFragment2.retryCount = i4;
                if (i4 >= 3) {
                    ProgressDialogFragment.showRetryState(progressDialogFragment2);
                    return;
                } else {
                    ProgressDialogFragment.showProgressState(progressDialogFragment2, i3, f2);
                    return;
                }
            default:
                ((SpindleStimulator) this.owner).callback.onStimFired(this.code, this.value);
                return;
        }
    }
}
