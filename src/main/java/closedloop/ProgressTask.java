/*
 * A Runnable that, when run, passes a stored stage and two float values to the three-argument
 * onProgress on the stimulator's callback. The values are fixed at construction, so the callback
 * receives them as they were when the task was built.
 */
package closedloop;



public final class ProgressTask implements Runnable {
    public final SpindleStimulator controller;
    public final int stage;
    public final float value;
    public final float extra;

    public ProgressTask(SpindleStimulator controller, int stage, float value, float extra) {
        this.controller = controller;
        this.stage = stage;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        SpindleStimulator.Callback deepProController$Callback = this.controller.callback;
        float f = this.value;
        float f2 = this.extra;
        deepProController$Callback.onProgress(this.stage, f, f2);
    }
}
