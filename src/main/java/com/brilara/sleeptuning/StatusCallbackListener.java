/*
 * Callback that marks the owner's session manager inactive whenever a result arrives; the status
 * string itself is ignored.
 */
package com.brilara.sleeptuning;

import dialog.DialogCallback;

public final class StatusCallbackListener implements DialogCallback, StringResultCallback {
    public final SleepSessionController owner;

    public StatusCallbackListener(SleepSessionController owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String status) {
        owner.sessionManager.setActive(false);
    }
}
