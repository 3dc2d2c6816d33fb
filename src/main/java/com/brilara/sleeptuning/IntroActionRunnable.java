/*
 * Runnable that updates the intro screen's status line. It picks one of two actions by actionId
 * and reaches the screen through the target of the given UserManager.
 */
package com.brilara.sleeptuning;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

// Status updates on the intro screen; actionId selects the action.
public final class IntroActionRunnable implements Runnable {

    public final UserManager host;
    public final int actionId;

    public IntroActionRunnable(UserManager host, int id) {
        this.actionId = id;
        this.host = host;
    }

    @Override
    public void run() {
        UserManager h = this.host;
        switch (actionId) {
            case 0: {
                // host.target must hold a BciIntroActivity, or this cast throws
                // ClassCastException.
                BciIntroActivity a = (BciIntroActivity) h.target;
                a.setStatus(Color.YELLOW, a.getString(R.string.cm_btn_scan));
                break;
            }
            default: { // Start scanning
                BciIntroActivity a = (BciIntroActivity) h.target;
                // Every id other than 0 lands here. The follow-up BciIntroTask with id 1 is posted
                // to the main looper and runs one second after the status changes.
                a.reconnecting = true;
                a.setStatus(Color.parseColor("#00FBFF"),
                        a.getString(R.string.bi_start_scan));
                // Small delay before continuing
                new Handler(Looper.getMainLooper()).postDelayed(new BciIntroTask(a, 1), 1000);
                break;
            }
        }
    }

}
