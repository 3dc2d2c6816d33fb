/*
 * A Runnable that ClosedLoopController posts to the main thread. injectParams posts code 0 as the
 * front-stage timeout, and finish posts code 4. Codes 0 and 1 behave the same: they notify the
 * listener and then end the front stage if the state is still 1 or 2. The String constructor
 * always sets code 2, and the three-argument constructor keeps only the code.
 */
package closedloop;

import com.brilara.sleeptuning.ForegroundServiceListener;

// Codes 0 and 1 end the front stage; the other codes only touch the listener.
public final class ControllerTask implements Runnable {
    public final int code;
    public final ClosedLoopController controller;

    public ControllerTask(ClosedLoopController controller, int code) {
        this.code = code;
        this.controller = controller;
    }

    public ControllerTask(ClosedLoopController controller, String callback) {
        this.code = 2;
        this.controller = controller;
    }

    public ControllerTask(ClosedLoopController controller, int durationSec, int code) {
        this.code = code;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0:
                ClosedLoopController controller = this.controller;
                ForegroundServiceListener listener = controller.listener;
                if (listener != null) {
                    listener.logFrontEnd();
                }
                // Checking the state makes a timeout that fires after the front stage already
                // ended do nothing.
                if (controller.state == 1 || controller.state == 2) {
                    controller.finish("FRONT_SEGMENTS_DONE");
                    return;
                }
                return;
            case 1:
                controller = this.controller;
                listener = controller.listener;
                if (listener != null) {
                    listener.logFrontEnd();
                }
                if (controller.state == 1 || controller.state == 2) {
                    controller.finish("FRONT_SEGMENTS_DONE");
                    return;
                }
                return;
            case 2:
                // Codes 2 and above dereference listener, so they throw NullPointerException if no
                // listener is set.
                this.controller.listener.getClass();
                return;
            case 3:
                this.controller.listener.getClass();
                return;
            case 4:
                this.controller.listener.getClass();
                return;
            default:
                this.controller.listener.getClass();
                return;
        }
    }
}
