package valnotix.sdk.core.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;

/**
 * Recording callbacks of AppSDK.startRecord, plus the merge callbacks of the recording's offline
 * part.
 */
public interface RecordListener {
    void onStartRecord(String filePath);

    void onRecording();

    /**
     * @param isExistOfflineData true when the connection was made by reconnectBleDevice, so the
     *                           device may hold data to merge
     */
    void onStopRecord(boolean isExistOfflineData);

    void onAutoStopRecord();

    void onRecordFailure(RecordEventCode errorCode);

    void mergeStart();

    void mergeProgress(int progress);

    void mergeFinish(String filePath);

    void mergeFailure(MergeDataEvent event);
}
