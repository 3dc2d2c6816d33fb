/*
 * Runnable that reports a failed step on the report screen. It chooses the message by kind and
 * fills in the exception's message. Kinds 3 and above also turn off the loading state before
 * showing the text.
 */
package app.handlers;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;

public final class ReportErrorNotifier implements Runnable {

    public final int kind;
    public final SleepReportActivity activity;
    public final Exception error;

    public ReportErrorNotifier(SleepReportActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SleepReportActivity a = this.activity;
                final Exception e = this.error;
                a.showMessage(a.getString(R.string.report_forecast_fail, e.getMessage()));
                return;
            }
            case 1: {
                SleepReportActivity a = this.activity;
                final Exception e = this.error;
                a.showMessage(a.getString(R.string.report_run_fail, e.getMessage()));
                return;
            }
            // Kind 2 shows the same run-failure text as kind 1.
            case 2: {
                SleepReportActivity a = this.activity;
                final Exception e = this.error;
                a.showMessage(a.getString(R.string.report_run_fail, e.getMessage()));
                return;
            }
            case 3: {
                SleepReportActivity a = this.activity;
                final Exception e = this.error;
                a.setLoading(false);
                a.showMessage(a.getString(R.string.report_download_fail, e.getMessage()));
                return;
            }
            // Any kind above 3 ends up here and shows a fixed English text instead of a string
            // resource.
            default: {
                SleepReportActivity a = this.activity;
                final Exception e = this.error;
                a.setLoading(false);
                a.showMessage("Download error: " + e.getMessage());
                return;
            }
        }
    }
}
