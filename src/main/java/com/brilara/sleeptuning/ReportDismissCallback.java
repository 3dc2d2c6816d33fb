package com.brilara.sleeptuning;

import com.google.android.material.snackbar.Snackbar;

/**
 * Pairs a swipe callback with the dated file it refers to. When the "deleted" snackbar goes away
 * without its undo action, the report is dropped from the list for good and its file deleted.
 */
public final class ReportDismissCallback extends Snackbar.Callback {
    public final SwipeDeleteCallback swipeCallback;
    public final DatedFile datedFile;

    public ReportDismissCallback(SwipeDeleteCallback swipeDeleteCallback, DatedFile datedFile) {
        this.swipeCallback = swipeDeleteCallback;
        this.datedFile = datedFile;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        if (event == DISMISS_EVENT_ACTION) {
            return;
        }
        swipeCallback.activity.allReports.remove(datedFile);
        if (datedFile.file != null && datedFile.file.exists()) {
            datedFile.file.delete();
        }
    }
}
