package app.handlers;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;

/**
 * Shows a failed report load on the main thread: kind 4 is a failed download of a cloud
 * recording, any other kind a failed analysis.
 */
public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final SleepReportActivity activity;
    public final Exception error;

    public ErrorRunnable(SleepReportActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        activity.setLoading(false);
        if (kind == 4) {
            activity.showError(activity.getString(R.string.report_download_fail, error.getMessage()));
        } else {
            activity.showError(activity.getString(R.string.report_run_fail, error.getMessage()));
        }
    }
}
