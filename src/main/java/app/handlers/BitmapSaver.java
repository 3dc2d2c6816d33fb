/*
 * Writes a bitmap to storage through one of two AnalyticsLogger save routines chosen by kind, then
 * frees the bitmap and posts a follow-up to the activity's main handler. Success posts a
 * ReportFileLoader2 and failure posts a ReportErrorNotifier, each tagged 2 for kind 0 and 1
 * otherwise.
 */
package app.handlers;

import android.graphics.Bitmap;
import android.os.Handler;

import com.brilara.sleeptuning.AnalyticsLogger;
import com.brilara.sleeptuning.report.SleepReportActivity;

// Saves the bitmap off the main thread, recycles it and reports the outcome on the activity's handler.
public final class BitmapSaver implements Runnable {
    /**
     * 0 picks savePdfReport with follow-up code 2; any other value picks savePngToGallery with
     * code 1.
     */
    public final int kind;
    public final SleepReportActivity activity;
    public final Bitmap bitmap;
    public final String fileName;

    public BitmapSaver(SleepReportActivity sleepReportActivity, Bitmap bitmap, String fileName, int kind) {
        this.kind = kind;
        this.activity = sleepReportActivity;
        this.bitmap = bitmap;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Bitmap bitmap = this.bitmap;
                String fileName = this.fileName;
                SleepReportActivity sleepReportActivity = this.activity;
                Handler handler = sleepReportActivity.mainHandler;
                try {
                    AnalyticsLogger.savePdfReport(sleepReportActivity, bitmap, fileName);
                    // The bitmap is recycled before the follow-up is posted, on success and on
                    // failure alike, so it must not be used after run.
                    bitmap.recycle();
                    handler.post(new ReportFileLoader2(sleepReportActivity, 2));
                    return;
                } catch (Exception e) {
                    bitmap.recycle();
                    // The caught exception goes to the notifier so the activity can report the
                    // failed save on its handler's thread.
                    handler.post(new ReportErrorNotifier(sleepReportActivity, e, 2));
                    return;
                }
            }
            default: {
                Bitmap bitmap = this.bitmap;
                String fileName = this.fileName;
                SleepReportActivity sleepReportActivity = this.activity;
                Handler handler = sleepReportActivity.mainHandler;
                try {
                    AnalyticsLogger.savePngToGallery(sleepReportActivity, bitmap, fileName);
                    bitmap.recycle();
                    handler.post(new ReportFileLoader2(sleepReportActivity, 1));
                    return;
                } catch (Exception e) {
                    bitmap.recycle();
                    handler.post(new ReportErrorNotifier(sleepReportActivity, e, 1));
                    return;
                }
            }
        }
    }
}
