/*
 * Runnable that removes a progress bar from the layout by setting it GONE; every kind does the
 * same.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.widget.ProgressBar;

public final class ProgressHider implements Runnable {
    public final int kind;
    public final ProgressBar bar;

    public ProgressHider(ProgressBar bar, int kind) {
        this.kind = kind;
        this.bar = bar;
    }

    @Override
    public final void run() {
        View barView = this.bar;
        switch (kind) {
            case 0:
                {
                    int defaultFlag = NexusActivity.DEFAULT_FLAG;
                    // GONE, unlike INVISIBLE, frees the bar's space in the layout; as a view
                    // change, this must run on the thread that owns the bar, normally the main
                    // thread.
                    barView.setVisibility(View.GONE);
                    return;
                }
            case 1:
                {
                    int defaultFlag = OpenPlatformActivity.DEFAULT_FLAG;
                    barView.setVisibility(View.GONE);
                    return;
                }
            default:
                {
                    int defaultFlag = ResearchActivity.DEFAULT_FLAG;
                    barView.setVisibility(View.GONE);
                    return;
                }
        }
    }
}
