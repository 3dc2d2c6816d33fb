/*
 * Click handler for the progress screen. Action 0 closes the screen, and any other value calls the
 * activity's loadProgress while the screen stays open.
 */
package app.torvebex.ui;

import android.view.View;

import com.brilara.sleeptuning.cbti.CbtiProgressActivity;

public final class ProgressClickListener implements View.OnClickListener {

    public final CbtiProgressActivity activity;
    public final int action;

    public ProgressClickListener(CbtiProgressActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CbtiProgressActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.finish();
                return;
            default:
                int i = CbtiProgressActivity.DEFAULT_POSITION;
                activity.loadProgress();
        }
    }
}
