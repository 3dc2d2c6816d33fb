// Stand-in for a renamed dismiss runnable (app/billing/DispatchRunnable case 3): dismisses its dialog.
package channel;

import android.content.DialogInterface;

public final class DialogDismissListener {
    public final DialogInterface listener;

    public DialogDismissListener(DialogInterface listener) {
        this.listener = listener;
    }
}
