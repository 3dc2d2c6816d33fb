package valnotix.sdk.core.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;

/**
 * Progress of an offline-data download and EDF merge started by AppSDK.startDataMerge.
 */
public interface DataMergeListener {
    void mergeStart(int fileCount);

    void mergeProgress(int progress);

    void mergeFinish(String filePath);

    void mergeFailure(MergeDataEvent event);
}
