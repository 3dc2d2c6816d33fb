package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;

/**
 * Callbacks of the EDF recording in BleEEGService / StorageRunnable.
 */
public interface StorageListener {
    void onStartRecord(String filePath);

    void onRecording();

    void onStopRecord();

    void onAutoStopRecord();

    void onRecordFailure(RecordEventCode errorCode);
}
