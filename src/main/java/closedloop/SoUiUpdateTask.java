package closedloop;

/**
 * Reports one detected slow oscillation to the stimulator's callback on the thread it is posted
 * to. The values are copied when the task is built.
 */
public final class SoUiUpdateTask implements Runnable {
    public final SpindleStimulator controller;
    public final float peak;
    public final float threshold;

    public SoUiUpdateTask(SpindleStimulator controller, float peak, float threshold) {
        this.controller = controller;
        this.peak = peak;
        this.threshold = threshold;
    }

    @Override
    public void run() {
        SpindleStimulator.Callback callback = this.controller.callback;
        if (callback != null) {
            callback.onSODetected(this.peak, this.threshold);
        }
    }
}
