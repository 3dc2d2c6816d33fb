package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

/**
 * IMU data of one packet: acceleration in g and angular rate in dps, x/y/z interleaved.
 */
public interface ImuDataListener {
    void onImuData(float[] accel, float[] gyros);
}
