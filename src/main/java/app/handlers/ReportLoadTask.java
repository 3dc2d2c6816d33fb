package app.handlers;

import com.brilara.sleeptuning.report.SleepReportActivity;

/**
 * Hands a loaded report to the screen. Mode 0 (reload, on the executor) posts it back to the main
 * thread as mode 3; mode 2 shows a report read from an archive JSON as it is; mode 3 shows an
 * analysed recording and saves it (SleepTask kind 0: summary, then the JSON cache).
 */
public final class ReportLoadTask implements Runnable {
    public final int mode;
    public final SleepReportActivity activity;
    public final SleepReport report;

    public ReportLoadTask(SleepReportActivity activity, SleepReport report, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.report = report;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.mainHandler.post(new ReportLoadTask(activity, report, 3));
                return;
            case 2:
                activity.setLoading(false);
                activity.showReport(report);
                return;
            default:
                String source = report.source;
                new SleepTask(activity, report, new java.io.File(source == null || source.isEmpty() ? "report" : source), 0).run();
                return;
        }
    }
}
