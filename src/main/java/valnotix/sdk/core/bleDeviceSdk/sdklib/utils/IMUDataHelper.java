package valnotix.sdk.core.bleDeviceSdk.sdklib.utils;

/**
 * Converts the headband's sample bytes. A one-second packet carries 500 EEG bytes (250 signed
 * 16-bit big-endian samples, one count = 1 uV) and 120 IMU bytes: 10 frames of
 * ax ay az gx gy gz, each a signed 16-bit big-endian value.
 */
public final class IMUDataHelper {

    public static final int IMU_ACCEL = 1;
    public static final int IMU_GYROS = 2;

    private static final int FRAME_BYTES = 12;

    private IMUDataHelper() {
    }

    /** The accelerometer half (first 6 bytes) of every IMU frame, frame after frame. */
    public static byte[] getAccelBytes(byte[] imu) {
        return half(imu, 0);
    }

    /** The gyroscope half (last 6 bytes) of every IMU frame, frame after frame. */
    public static byte[] getGyrosBytes(byte[] imu) {
        return half(imu, 6);
    }

    private static byte[] half(byte[] imu, int offset) {
        int frames = imu == null ? 0 : imu.length / FRAME_BYTES;
        byte[] out = new byte[frames * 6];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(imu, f * FRAME_BYTES + offset, out, f * 6, 6);
        }
        return out;
    }

    /** Signed 16-bit big-endian samples as they are (EEG: uV). */
    public static float[] accelByteToFloatArray(byte[] data) {
        int n = data == null ? 0 : data.length / 2;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            out[i] = (short) (((data[i * 2] & 0xff) << 8) | (data[i * 2 + 1] & 0xff));
        }
        return out;
    }

    /**
     * Signed 16-bit big-endian IMU values in physical units: acceleration (IMU_ACCEL) in g,
     * angular rate (IMU_GYROS) in degrees per second. The BM05B headbands (device types 7 and 8)
     * run the accelerometer at +-4 g (8192 counts/g), the others at +-2 g (16384 counts/g); the
     * gyroscope always at +-2000 dps (16.4 counts/dps).
     */
    public static float[] imuByteToFloatArray(byte[] data, int deviceType, int imuType) {
        float countsPerUnit;
        if (imuType == IMU_GYROS) {
            countsPerUnit = 16.4f;
        } else {
            countsPerUnit = (deviceType == 7 || deviceType == 8) ? 8192f : 16384f;
        }
        float[] raw = accelByteToFloatArray(data);
        for (int i = 0; i < raw.length; i++) {
            raw[i] = raw[i] / countsPerUnit;
        }
        return raw;
    }
}
