/*
 * Callback that receives events as RecordEventCode values, one call per event.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;

public interface EventListener {
    void onEvent(RecordEventCode code);
}
