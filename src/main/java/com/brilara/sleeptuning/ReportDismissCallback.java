package com.brilara.sleeptuning;

/**
 * Pairs a swipe callback with the dated file it refers to.
 */
public final class ReportDismissCallback {
    public final SwipeDeleteCallback swipeCallback;
    public final DatedFile datedFile;

    public ReportDismissCallback(SwipeDeleteCallback swipeDeleteCallback, DatedFile datedFile) {
        this.swipeCallback = swipeDeleteCallback;
        this.datedFile = datedFile;
    }
}
