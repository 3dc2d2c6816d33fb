/*
 * Forwards a position and offset from a ScrollState to its DialogHolder callback. Depending on the
 * holder's type, it posts a CountdownRunnable or a ProgressTickRunnable onto the dialog's own
 * handler, but only while the dialog fragment is added. The two modes differ in capping the
 * position and in the last flag passed, which swaps between the two runnable kinds.
 */
package app.scroll;

import app.dialog.CountdownRunnable;
import app.dialog.DialogHolder;
import app.dialog.ProgressDialogFragment;
import app.dialog.ProgressTickRunnable;

public final class ScrollRunnable implements Runnable {
    public final int mode;
    public final ScrollState target;
    public final int position;
    public final float offset;

    public ScrollRunnable(ScrollState target, int position, float offset, int mode) {
        this.mode = mode;
        this.target = target;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 caps the position at 5, so position 8 is sent as 5. It passes flag 0 to
            // CountdownRunnable but 1 to ProgressTickRunnable.
            case 0: {
                // The callback is read on each run, and a null callback makes the run do nothing.
                DialogHolder holder = target.callback;
                if (holder != null) {
                    int min = Math.min(position, 5);
                    float offset = this.offset;
                    switch (holder.type) {
                        case 0: {
                            ProgressDialogFragment dialog = holder.dialog;
                            // When the fragment is not added to an activity, nothing is posted and
                            // this tick is dropped.
                            if (!dialog.isAdded()) break;
                            dialog.handler.post(new CountdownRunnable(holder, min, offset, 0));
                            break;
                        }
                        default: {
                            ProgressDialogFragment dialog = holder.dialog;
                            if (!dialog.isAdded()) break;
                            dialog.handler.post(new ProgressTickRunnable(holder, min, offset, 1));
                            break;
                        }
                    }
                }
                return;
            }
            // Other modes pass the position uncapped and reverse the flags: 1 goes to
            // CountdownRunnable and 0 to ProgressTickRunnable.
            default: {
                DialogHolder holder = target.callback;
                if (holder != null) {
                    int pos = position;
                    float offset = this.offset;
                    switch (holder.type) {
                        case 0: {
                            ProgressDialogFragment dialog = holder.dialog;
                            if (!dialog.isAdded()) break;
                            dialog.handler.post(new CountdownRunnable(holder, pos, offset, 1));
                            break;
                        }
                        default: {
                            ProgressDialogFragment dialog = holder.dialog;
                            if (!dialog.isAdded()) break;
                            dialog.handler.post(new ProgressTickRunnable(holder, pos, offset, 0));
                            break;
                        }
                    }
                }
                return;
            }
        }
    }
}
