package app.edf;

import com.brilara.sleeptuning.OfflineEdfExporter;
import com.brilara.sleeptuning.StringResultCallback;

/**
 * Pending STOP callback of the EDF controller. Kind 7: the recording that was open when a new
 * session started has been finalised, so the new session's recording starts now.
 */
public final class BatchResultCallback implements StringResultCallback {
    public final OfflineEdfExporter exporter;
    public final int kind;

    public BatchResultCallback(OfflineEdfExporter exporter, int kind) {
        this.exporter = exporter;
        this.kind = kind;
    }

    @Override
    public final void onResult(String finishedPath) {
        if (kind == 7) {
            exporter.startSdkRecording(false);
        }
    }
}
