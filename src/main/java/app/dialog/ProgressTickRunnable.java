/*
 * Performs one of two deferred updates, chosen by type, on the ProgressDialogFragment reached
 * through a DialogHolder. Type 0 handles a result by resetting the timer and choosing the pending,
 * retry or progress screen. Any other type applies a countdown tick to the status text, progress
 * bar and message. The logic matches CountdownRunnable's cases 1 and 0, with the holder typed
 * directly instead of cast from Object.
 */
package app.dialog;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilara.sleeptuning.R;

public final class ProgressTickRunnable implements Runnable {
    public final int type;
    public final DialogHolder holder;
    public final int code;
    public final float value;

    /**
     * Argument order is holder, code, value, type, with the selecting type last.
     */
    public ProgressTickRunnable(DialogHolder dialogHolder, int i2, float f2, int i3) {
        this.type = i3;
        this.holder = dialogHolder;
        this.code = i2;
        this.value = f2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ProgressDialogFragment progressDialogFragment = this.holder.dialog;
                int i2 = this.code;
                float f2 = this.value;
                progressDialogFragment.timer.reset();
                // Example: codes 2, 2, 2 raise retryCount to 1, 2 and 3, showing progress,
                // progress, then retry. A code 1 at any point shows pending without counting.
                if (i2 == 1) {
                    ProgressDialogFragment.showPendingState(progressDialogFragment);
                    return;
                }
                int i3 = progressDialogFragment.retryCount + 1;
                progressDialogFragment.retryCount = i3;
                if (i3 >= 3) {
                    ProgressDialogFragment.showRetryState(progressDialogFragment);
                    return;
                } else {
                    ProgressDialogFragment.showProgressState(progressDialogFragment, i2, f2);
                    return;
                }
            default:
                ProgressDialogFragment progressDialogFragment2 = this.holder.dialog;
                TextView textView = progressDialogFragment2.statusView;
                int i4 = this.code;
                if (textView != null) {
                    // e.g. code 5 shows "5s / 5s" and sets the bar to (5*100)/5 = 100.
                    textView.setText(i4 + "s / 5s");
                }
                ProgressBar progressBar = progressDialogFragment2.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress((i4 * 100) / 5);
                }
                TextView textView2 = progressDialogFragment2.messageView;
                if (textView2 != null) {
                    // value is boxed as a Float to fill the format argument of
                    // dialog_sending_signal.
                    textView2.setText(progressDialogFragment2.getString(R.string.dialog_sending_signal, Float.valueOf(this.value)));
                    return;
                }
                return;
        }
    }
}
