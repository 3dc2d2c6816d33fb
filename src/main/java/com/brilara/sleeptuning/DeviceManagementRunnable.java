/*
 * Deferred action that, when run, calls showSetupForm on the DeviceManagementActivity it was built
 * with; kind is read, but both of its switch branches make that same call.
 */
package com.brilara.sleeptuning;

public final class DeviceManagementRunnable implements Runnable {
    public final int kind;
    public final DeviceManagementActivity activity;

    public DeviceManagementRunnable(DeviceManagementActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                this.activity.showSetupForm();
                break;
            default:
                this.activity.showSetupForm();
        }

    }
}
