/*
 * Handles the dialog's button clicks, with behaviour set by the type that ProgressDialogFragment
 * assigns when wiring each button. Types 0 and 1 reset the timer and dismiss. Type 2 and the
 * default do the same, then call the listener's onCancelled if one is set. Type 3 restarts: it
 * puts the layout back to its initial state and installs a fresh ScrollState as both the
 * fragment's timer and the shared instance, repeating the setup in onCreateDialog.
 */
package app.dialog;

import android.view.View;

import trace.ClasTraceLogger;
import app.scroll.ScrollState;

public final class DialogButtonListener implements View.OnClickListener {
    public final int type;
    public final ProgressDialogFragment fragment;

    public DialogButtonListener(ProgressDialogFragment progressDialogFragment, int i2) {
        this.type = i2;
        this.fragment = progressDialogFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.fragment.timer.reset();
                this.fragment.dismiss();
                return;
            case 1:
                this.fragment.timer.reset();
                this.fragment.dismiss();
                return;
            case 2:
                this.fragment.timer.reset();
                this.fragment.dismiss();
                // The listener is optional, so dismissal happens whether or not anyone is told of
                // the cancel.
                ClasTraceLogger clasTraceLogger = this.fragment.listener;
                if (clasTraceLogger != null) {
                    clasTraceLogger.onCancelled();
                    return;
                }
                return;
            case 3:
                this.fragment.showInitialState();
                this.fragment.retryCount = this.fragment.retryCount;
                // retryCount is not reset on restart, so the counter keeps climbing toward the
                // limit of 3 across runs.
                ScrollState scrollState = new ScrollState();
                this.fragment.timer = scrollState;
                // A holder of type 1 marks this tracker as a restart, where onCreateDialog's first
                // tracker uses type 0.
                scrollState.callback = new DialogHolder(this.fragment, 1);
                // These starting values match onCreateDialog: active, the current time as
                // lastTime, zeroed counters and no samples.
                scrollState.active = true;
                scrollState.lastTime = System.currentTimeMillis();
                scrollState.pendingCount = 0;
                scrollState.frameIndex = 0;
                scrollState.mode = 0;
                scrollState.samples.clear();
                // Make the new tracker the active one
                ScrollState.instance = scrollState;
                return;
            // Reached by type 4 from showProgressState; it behaves like type 2.
            default:
                this.fragment.timer.reset();
                this.fragment.dismiss();
                ClasTraceLogger clasTraceLogger2 = this.fragment.listener;
                if (clasTraceLogger2 != null) {
                    clasTraceLogger2.onCancelled();
                    return;
                }
                return;
        }
    }
}
