/*
 * A Runnable that, when run, passes its stored level to onArousalProtection on the given
 * stimulator's callback. ControllerCallback, the callback ClosedLoopController installs, ignores
 * that call.
 */
package closedloop;

public final class ArousalTask implements Runnable {
    public final SpindleStimulator controller;
    public final float level;

    public ArousalTask(SpindleStimulator controller, float f) {
        this.controller = controller;
        this.level = f;
    }

    @Override
    public final void run() {
        this.controller.callback.onArousalProtection(this.level);
    }
}
