/*
 * Click handler for BciEntryActivity whose kind picks the action. Kind 0 continues straight on if
 * the SDK already reports a connection. Otherwise it starts a reconnect or a scan and shows a
 * matching status line. Every other kind opens the guide with a fade and closes this screen.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.view.View;

public final class SwitchingClickListener implements View.OnClickListener {
    public final int kind;
    public final BciEntryActivity activity;

    public SwitchingClickListener(BciEntryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }


    @Override public final void onClick(View unused) {
        BciEntryActivity bluetoothEntryActivity = this.activity;
        switch (this.kind) {
            case 0:
                bluetoothEntryActivity.reconnectManager.getClass();
                if (BleReconnectManager.isConnected2()) {
                    bluetoothEntryActivity.handleConnected();
                } else {
                    BleReconnectManager manager = bluetoothEntryActivity.reconnectManager;
                    manager.getClass();
                    // pendingStart chooses a full reconnect, which also queues the reconnect task,
                    // over a plain scan.
                    if (manager.pendingStart) {
                        manager.startReconnect(bluetoothEntryActivity);
                        bluetoothEntryActivity.showStatus(bluetoothEntryActivity.getString(R.string.reconnecting_headband));
                    } else {
                        // startScan returns quietly when permissions are not ready or a scan is
                        // running, but the scanning status is still shown.
                        manager.startScan(bluetoothEntryActivity);
                        bluetoothEntryActivity.showStatus(bluetoothEntryActivity.getString(R.string.scanning_headband));
                    }
                }
                return;
            default:
                int flags = BciEntryActivity.INITIAL_STATE;
                Intent intent = new Intent(bluetoothEntryActivity, (Class)GuideFlowActivity.class);
                bluetoothEntryActivity.startActivity(intent);
                bluetoothEntryActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finished after starting the guide, so Back does not come back to this screen.
                bluetoothEntryActivity.finish();
        }
    }
}
