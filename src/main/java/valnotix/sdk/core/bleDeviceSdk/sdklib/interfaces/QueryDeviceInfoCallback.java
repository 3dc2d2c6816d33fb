package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;

/**
 * Answer to a device query command (AA01C1BB).
 */
public interface QueryDeviceInfoCallback {
    void onDeviceInfo(DeviceInfo deviceInfo);
}
