/*
 * Click listener that marks a DemoFlowActivity as ready; all three branches, including the
 * default, set the same flag, so the action code does not change the outcome.
 */
package com.brilara.sleeptuning;

import android.view.View;

public final class DemoFlowClickListener implements View.OnClickListener {
    public final int action;
    public final DemoFlowActivity activity;

    public DemoFlowClickListener(DemoFlowActivity demoFlowActivity, int i) {
        this.action = i;
        this.activity = demoFlowActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.ready = true;
                return;
            case 1:
                this.activity.ready = true;
                return;
            default:
                this.activity.ready = true;
                return;
        }
    }
}
