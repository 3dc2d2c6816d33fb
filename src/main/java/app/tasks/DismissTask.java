package app.tasks;

import android.app.Dialog;

import com.brilara.sleeptuning.cbti.CbtiHubActivity;

/**
 * Posted by the hub 30 s after its loading dialog opens, and closes that dialog if it is still
 * showing. The hub removes it from its handler when the dialog closes sooner (HubDismissListener)
 * or its cancel button is pressed (DialogClickListener).
 */
public final class DismissTask implements Runnable {
    public final CbtiHubActivity activity;
    /** The caller's code; the hub posts this task with 2. */
    public final int kind;

    public DismissTask(CbtiHubActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CbtiHubActivity activity = this.activity;
        activity.dismissTask = null;
        Dialog dialog = activity.dialog;
        // Nothing to close when the dialog was already dismissed or the hub is going away.
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
