package epoch;


/**
 * This task is posted to the main looper, so the callback always runs on the UI thread.
 */
public final class ProgressTask implements Runnable {
    public final int position;
    public final int segment;
    public final SleepFastEngine engine;

    public ProgressTask(SleepFastEngine engine, int position, int segment) {
        this.engine = engine;
        this.position = position;
        this.segment = segment;
    }

    @Override
    public final void run() {
        SleepFastEngine eng = this.engine;
        SleepFastEngine.Callback callback = eng.callback;
        if (callback == null) {
            return;
        }
        // 2100 is the total length in seconds, matching the 92,610,000-sample cap in SynthTask.
        callback.onProgress(this.position, 2100, this.segment, SleepFastEngine.stageLabel(eng.mode, this.segment));
    }
}
