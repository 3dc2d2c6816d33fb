/*
 * Reacts to a successful task by mode. Modes 0 to 2 do nothing, and any other value half-closes
 * the call passed in as the result.
 */
package com.brilara.sleeptuning;

import com.google.android.gms.tasks.OnSuccessListener;

import rpc.StreamingCall;

/** 按 _mode 分派的 OnSuccessListener */
public final class TaskSuccessListener implements OnSuccessListener {
    public final int _mode;

    public TaskSuccessListener(int mode) { _mode = mode; }

    @Override
    public final void onSuccess(Object result) {
        switch (_mode) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            default: // case 3
                ((StreamingCall) result).halfClose();
                break;
        }
    }
}
