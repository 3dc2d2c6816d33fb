/*
 * Callback that receives the outcome of a connection attempt as a ConnectResultType.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ConnectResultType;

public interface ConnectListener {
    void onConnectResult(ConnectResultType result);
}
