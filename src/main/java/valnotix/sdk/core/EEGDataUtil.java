/*
 * Runs a once-per-second countdown that sends the registered listener a random value from 0 to 100
 * and maps it to stage 0, 1 or 2. Calling start replaces any running timer. Clearing the listener
 * cancels the timer. The native library loads with the class.
 */
package valnotix.sdk.core;

import android.os.CountDownTimer;

import valnotix.sdk.core.fsm.MeditationFsmStateListener;

public class EEGDataUtil {
    MeditationFsmStateListener meditationFsmStateListener;
    CountDownTimer classCountDown;

    static {
        System.loadLibrary("ldp_1780933006.");
    }

    public void setMeditationFSMListener(MeditationFsmStateListener value) {
        this.meditationFsmStateListener = value;
        // Only clearing the listener cancels the timer; setting a new listener does not restart
        // it.
        if (meditationFsmStateListener == null && classCountDown != null) {
            classCountDown.cancel();
        }
    }

    public void start(long  lastTime) {
        if (classCountDown != null) {
            classCountDown.cancel();
        }
        // For lastTime 60 the timer spans 60100 ms; the extra 100 ms pads past the whole seconds.
        classCountDown = new CountDownTimer(lastTime * 1000 + 100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The listener is read on every tick, so clearing it mid-run stops output at once.
                if (meditationFsmStateListener != null) {
                    float ran = (float) Math.random() * 100f;
                    meditationFsmStateListener.stageValue(ran);
                    // Example: 15 gives stage 0, 45 gives stage 1, and 75 gives stage 2.
                    if (ran < 20) {
                        meditationFsmStateListener.onlineStage(0);
                    } else if (ran < 60) {
                        meditationFsmStateListener.onlineStage(1);
                    } else {
                        meditationFsmStateListener.onlineStage(2);
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        };
        classCountDown.start();
    }

}
