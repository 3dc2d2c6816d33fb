/*
 * Click handler for the intro screen's two buttons. Id 0 starts a connection attempt through the
 * activity's BleReconnectManager, and any other id leaves for the guide flow.
 */
package com.brilara.sleeptuning;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

// Click handler for the intro screen; actionId selects the action.
public final class IntroClickListener implements View.OnClickListener {

    public final int actionId;
    public final BciIntroActivity activity;

    public IntroClickListener(BciIntroActivity activity, int id) {
        this.actionId = id;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BciIntroActivity a = activity;
        switch (actionId) {
            case 0:
                // The flag is set before the connection check, so it is true even when the screen
                // is left at once through proceed().
                a.reconnecting = true;
                // If already connected, navigate straight to main screen
                if (BleReconnectManager.isConnected2()) {
                    a.proceed();
                    break;
                }
                BleReconnectManager bci = a.bciManager;
                // pendingStart chooses between resuming a reconnect and starting a fresh scan, and
                // the yellow status text follows that same choice.
                if (bci.pendingStart) {
                    bci.startReconnect(a);
                    a.setStatus(Color.YELLOW, a.getString(R.string.bi_reconnecting));
                } else {
                    bci.startScan(a);
                    a.setStatus(Color.YELLOW, a.getString(R.string.bi_scanning));
                }
                break;
            default: {
                // Jump to guide flow
                {
                    Intent intent = new Intent(a, GuideFlowActivity.class);
                    a.startActivity(intent);
                    a.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // finish() removes the intro screen from the back stack, so Back from the
                    // guide flow does not return here.
                    a.finish();
                }
                break;
            }
        }
    }

}
