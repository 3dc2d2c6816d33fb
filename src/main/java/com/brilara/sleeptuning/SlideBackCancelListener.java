/*
 * When a dialog is cancelled, animates the given container back to translationX 0 over 150 ms,
 * returning it to its unshifted horizontal position.
 */
package com.brilara.sleeptuning;

import android.content.DialogInterface;
import android.widget.LinearLayout;

public final class SlideBackCancelListener implements DialogInterface.OnCancelListener {
    public final LinearLayout container;

    public SlideBackCancelListener(LinearLayout container) {
        this.container = container;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        container.animate().translationX(0).setDuration(150).start();
    }
}
