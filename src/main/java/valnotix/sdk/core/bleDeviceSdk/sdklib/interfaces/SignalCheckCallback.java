package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

/**
 * Result of a signal-quality check: on failure the data checked, on success null.
 */
public interface SignalCheckCallback {
    void onResult(boolean result, float[] signalData);
}
