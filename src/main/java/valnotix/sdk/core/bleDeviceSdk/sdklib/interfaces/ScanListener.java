/*
 * Receives each device a scan finds, then the scan's final ScanResultEvent once it ends.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

import android.bluetooth.BluetoothDevice;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ScanResultEvent;

public interface ScanListener {
    /** A named device was found. */
    void onScanResult(BluetoothDevice device);

    void onScanFinish(ScanResultEvent finalState);
}
