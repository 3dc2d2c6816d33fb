package app.handlers;

import com.brilara.sleeptuning.report.SleepReportActivity;

/**
 * Shows a SleepAuditResult on the report screen (main thread). Mode 1 is the demo night: shown,
 * not saved; mode 0 is an audit of the user's own night: shown and saved.
 */
public final class ReportResultRunnable implements Runnable {
    public final int mode;
    public final SleepReportActivity activity;
    public final SleepAuditResult result;

    public ReportResultRunnable(SleepReportActivity activity, SleepAuditResult result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        activity.setLoading(false);
        if (result.status < 0 || result.report == null) {
            activity.showError(result.errorMessage != null ? result.errorMessage : "");
            return;
        }
        if (result.date != null && result.report.date == null) {
            result.report.date = result.date;
        }
        activity.showReport(result.report);
        if (mode == 0) {
            activity.saveReport(result.report);
        }
    }
}
