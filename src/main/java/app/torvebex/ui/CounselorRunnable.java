/*
 * Runs one of two tasks for the counselor activity, fixed by which constructor built it: mode 0
 * scrolls the message view to the bottom, and mode 1 fetches a reply and hands it back to the main
 * thread.
 */
package app.torvebex.ui;

import android.os.Handler;
import android.util.Log;

import com.brilara.sleeptuning.cbti.CbtiCounselorActivity;

public final class CounselorRunnable implements Runnable {
    public final int mode;
    public final CbtiCounselorActivity activity;

    public CounselorRunnable(CbtiCounselorActivity activity) {
        this.mode = 0;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // 130 is View.FOCUS_DOWN, so fullScroll jumps to the end of the scroll view.
                this.activity.scrollView.fullScroll(130);
                return;
            default:
                CbtiCounselorActivity activity = this.activity;
                Handler mainHandler = activity.mainHandler;
                try {
                    // fetchReply runs on whatever thread runs this task. The reply or the failure
                    // is then posted to the main handler, because the views may only be touched on
                    // the main thread.
                    String reply = activity.fetchReply();
                    mainHandler.post(() -> activity.showReply(reply));
                } catch (Exception exception) {
                    Log.e("CbtiCounselor", "Counselor call failed", exception);
                    mainHandler.post(() -> activity.showError(exception));
                }
                return;
        }
    }

    public CounselorRunnable(CbtiCounselorActivity activity, String text) {
        this.mode = 1;
        this.activity = activity;
    }
}
