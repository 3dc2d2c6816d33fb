package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ScanResultEvent;

/**
 * Actions and outcome of the scan state machine (BleScanFSM).
 */
public interface ScanStateListener {
    void startScan();

    void closeScan();

    void finish(ScanResultEvent finalState);
}
