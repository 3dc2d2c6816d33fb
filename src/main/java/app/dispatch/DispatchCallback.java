package app.dispatch;

import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.StringResultCallback;

/**
 * Result of stopping the session's recording (kind 5): the finished EDF path is kept on the
 * service, its follow-up (the adaptation-night calibration) runs, and the session controller's
 * callback is told.
 */
public final class DispatchCallback implements StringResultCallback {
    public final int kind;
    public final NeuralForegroundService service;
    public final StringResultCallback next;

    public DispatchCallback(int kind, NeuralForegroundService service, StringResultCallback next) {
        this.kind = kind;
        this.service = service;
        this.next = next;
    }

    @Override
    public void onResult(String path) {
        if (path != null && !path.isEmpty()) {
            this.service.lastEdfPath = path;
            this.service.runAdaptationIfNeeded();
        }
        if (this.next != null) {
            this.next.onResult(path);
        }
    }
}
