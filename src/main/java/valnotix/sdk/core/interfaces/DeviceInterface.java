/*
 * Declares the headband calls of the SDK. Scanning, connecting, reconnecting and the signal check
 * take a listener or callback for their results, while the status getters answer directly.
 */
package valnotix.sdk.core.interfaces;

import android.app.Activity;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ConnectListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.EventListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ScanListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.SignalCheckCallback;

/**
 * Headband scan, connection and status calls of the SDK.
 */
public interface DeviceInterface {
    void scanBleDevice(int scanType, ScanListener scanListener);

    void stopScan();

    boolean connectBleDevice(Activity activity, String deviceName, String deviceMac, ConnectListener connectListener);

    boolean reconnectBleDevice(Activity activity, String deviceName, String deviceMac, ConnectListener connectListener);

    boolean isConnected();

    boolean isWearPatch();

    DeviceInfo getDeviceInfo();

    void setFilterParam(double lowParam, double highParam, int order);

    void setEventListener(EventListener eventListener);

    /**
     * Returns nothing; the outcome of the check can only reach the caller through
     * signalCheckListener.
     */
    void checkSignalQuality(int mode, int batch, String uid, SignalCheckCallback signalCheckListener);

    void setBleConnectionPriority(int mode);

    int getBattery();

    int getBodyPosition();

    int getDeviceRssi();

    /**
     * Returned as a String rather than a number, so callers must parse it before doing arithmetic.
     */
    String getPackageLossRate();

    int getPackageMode();

    void closeDevice();
}
