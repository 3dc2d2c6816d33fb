/*
 * Cancels the hub's pending loading-timeout task whenever its dialog is dismissed, so the task
 * cannot run for a dialog that is already gone.
 */
package app.torvebex.ui;

import android.content.DialogInterface;

import app.tasks.DismissTask;

import com.brilara.sleeptuning.cbti.CbtiHubActivity;

public final class HubDismissListener implements DialogInterface.OnDismissListener {
    public final CbtiHubActivity activity;

    public HubDismissListener(CbtiHubActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int initialTab = CbtiHubActivity.INITIAL_TAB;
        CbtiHubActivity activity = this.activity;
        DismissTask task = activity.dismissTask;
        // No task exists until the loading-dialog path posts one, so null is skipped.
        // removeCallbacks on a task that has already run does no harm.
        if (task != null) {
            activity.mainHandler.removeCallbacks(task);
        }
    }
}
