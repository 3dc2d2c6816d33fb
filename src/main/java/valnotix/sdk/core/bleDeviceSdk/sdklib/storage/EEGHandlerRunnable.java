package valnotix.sdk.core.bleDeviceSdk.sdklib.storage;

import java.util.Locale;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DataPackageBean;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.PackageBean;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.DataListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ImuDataListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.utils.IMUDataHelper;

/**
 * Unpacks the headband's sample stream. BleEEGService queues every notification in
 * MessageEEGQueue; this thread joins them into frames and cuts out the samples. A frame is the
 * same one-second packet the device stores offline:
 * <pre>
 * 0x7A, EEG length (2 bytes, big-endian, 500), IMU length (1 byte, 120),
 * EEG: 250 signed 16-bit big-endian samples (uV), IMU: 10 frames of ax ay az gx gy gz
 * </pre>
 * Each frame's EEG (uV), acceleration (g) and angular rate (dps) are passed to the listeners and
 * kept until StorageRunnable picks them (pickData / pickAllSecondData). The last seconds also give
 * the wear state (EEG neither flat nor railed) and the body position (from gravity: 1 supine, 2 left
 * side, 3 prone, 4 right side, 5 upright, 0 unknown; axes x to the left ear, y to the top of the
 * head, z out of the forehead).
 */
public class EEGHandlerRunnable implements Runnable {

    public static final int EEG_PER_SECOND = 250;
    public static final int IMU_PER_SECOND = 30;
    private static final int FRAME_MARK = 0x7A;
    private static final int MAX_BUFFER_SECONDS = 600;
    private static final int RECENT_EEG = 2500;

    private static EEGHandlerRunnable instance;

    private volatile boolean running = false;
    private volatile Thread thread;
    private volatile int unpackMode = 0;

    private DataListener dataListener;
    private ImuDataListener imuDataListener;

    /** bytes received but not yet a whole frame */
    private byte[] pending = new byte[0];

    // samples waiting for StorageRunnable
    private float[] eegBuf = new float[0];
    private float[] accelBuf = new float[0];
    private float[] gyrosBuf = new float[0];

    // last samples, for pickDataByPointStamp
    private final float[] recentEeg = new float[RECENT_EEG];
    private long eegStamp = 0;

    private volatile int battery = -1;
    private volatile int bodyPosition = 0;
    private volatile boolean wearPatch = false;
    private volatile float packageLossRate = 0f;

    // band-pass for onRealTimeFilterData
    private double[][] filterCoef = new double[0][];
    private double[][] filterState = new double[0][];

    public static synchronized EEGHandlerRunnable getInstance() {
        if (instance == null) {
            instance = new EEGHandlerRunnable();
            instance.setFilterParam(0.5, 35, 2);
        }
        return instance;
    }

    private EEGHandlerRunnable() {
    }

    /**
     * Starts (or keeps) the unpacking thread for a device's unpack mode (1 HGY, 2 BM01, 3 BM03, 4
     * BM05, 5 BM07, 6 BM09, 7 BM05BF, 8 BM05BU); start false stops it.
     */
    public synchronized void startUnpack(boolean start, int mode) {
        unpackMode = mode;
        if (!start) {
            stopDataHandler();
            return;
        }
        if (running && thread != null && thread.isAlive()) {
            return;
        }
        pending = new byte[0];
        running = true;
        thread = new Thread(this, "EEGHandler");
        thread.setDaemon(true);
        thread.start();
    }

    public int getUnpackMode() {
        return unpackMode;
    }

    public synchronized void stopDataHandler() {
        running = false;
        thread = null;
    }

    @Override
    public void run() {
        while (running && thread == Thread.currentThread()) {
            DataPackageBean bean = MessageEEGQueue.getInstance().poll();
            if (bean == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            onBytes(bean.getData());
        }
    }

    /** Adds received bytes and handles every whole frame in them. */
    public void onBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] buf;
        synchronized (this) {
            byte[] joined = new byte[pending.length + data.length];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(data, 0, joined, pending.length, data.length);
            buf = joined;
        }
        int p = 0;
        while (true) {
            while (p < buf.length && (buf[p] & 0xff) != FRAME_MARK) {
                p++;
            }
            if (p + 4 > buf.length) {
                break;
            }
            int eegLen = ((buf[p + 1] & 0xff) << 8) | (buf[p + 2] & 0xff);
            int imuLen = buf[p + 3] & 0xff;
            if (eegLen == 0 || eegLen % 2 != 0 || eegLen > 4000 || imuLen % 12 != 0) {
                p++;
                continue;
            }
            int end = p + 4 + eegLen + imuLen;
            if (end > buf.length) {
                break;
            }
            byte[] eeg = new byte[eegLen];
            byte[] imu = new byte[imuLen];
            System.arraycopy(buf, p + 4, eeg, 0, eegLen);
            System.arraycopy(buf, p + 4 + eegLen, imu, 0, imuLen);
            handleFrame(eeg, imu);
            p = end;
        }
        synchronized (this) {
            pending = java.util.Arrays.copyOfRange(buf, p, buf.length);
            if (pending.length > 8192) {
                pending = new byte[0];
            }
        }
    }

    private void handleFrame(byte[] eegBytes, byte[] imuBytes) {
        float[] eeg = IMUDataHelper.accelByteToFloatArray(eegBytes);
        float[] accel = IMUDataHelper.imuByteToFloatArray(IMUDataHelper.getAccelBytes(imuBytes), unpackMode, IMUDataHelper.IMU_ACCEL);
        float[] gyros = IMUDataHelper.imuByteToFloatArray(IMUDataHelper.getGyrosBytes(imuBytes), unpackMode, IMUDataHelper.IMU_GYROS);

        synchronized (this) {
            eegBuf = append(eegBuf, eeg, MAX_BUFFER_SECONDS * EEG_PER_SECOND);
            accelBuf = append(accelBuf, accel, MAX_BUFFER_SECONDS * IMU_PER_SECOND);
            gyrosBuf = append(gyrosBuf, gyros, MAX_BUFFER_SECONDS * IMU_PER_SECOND);
            for (float v : eeg) {
                recentEeg[(int) (eegStamp % RECENT_EEG)] = v;
                eegStamp++;
            }
        }
        wearPatch = isWorn(eeg);
        int position = positionOf(accel);
        if (position != 0) {
            bodyPosition = position;
        }

        float[] filtered = filter(eeg);
        DataListener listener = dataListener;
        if (listener != null) {
            listener.onRealTimeData(toDouble(eeg), toDouble(accel), toDouble(gyros), true);
            listener.onRealTimeData(eeg, true);
            listener.onRealTimeFilterData(filtered);
        }
        ImuDataListener imu = imuDataListener;
        if (imu != null) {
            imu.onImuData(accel, gyros);
        }
    }

    private static float[] append(float[] a, float[] b, int max) {
        float[] out = new float[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        if (out.length > max) {
            out = java.util.Arrays.copyOfRange(out, out.length - max, out.length);
        }
        return out;
    }

    private static double[] toDouble(float[] a) {
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }

    /** Worn when the EEG moves (standard deviation of at least 1 uV) and is not railed. */
    static boolean isWorn(float[] eeg) {
        if (eeg.length == 0) {
            return false;
        }
        double sum = 0, sq = 0;
        for (float v : eeg) {
            if (Math.abs(v) >= 32000) {
                return false;
            }
            sum += v;
            sq += (double) v * v;
        }
        double mean = sum / eeg.length;
        double var = sq / eeg.length - mean * mean;
        return Math.sqrt(Math.max(0, var)) >= 1.0;
    }

    /** Body position from the mean acceleration (x, y, z interleaved, g). */
    static int positionOf(float[] accel) {
        int n = accel.length / 3;
        if (n == 0) {
            return 0;
        }
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; i++) {
            x += accel[i * 3];
            y += accel[i * 3 + 1];
            z += accel[i * 3 + 2];
        }
        x /= n;
        y /= n;
        z /= n;
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax + ay + az < 0.3) {
            return 0;
        }
        if (ay >= ax && ay >= az) {
            return y > 0 ? 5 : 0;
        }
        if (az >= ax) {
            return z > 0 ? 1 : 3;
        }
        return x < 0 ? 2 : 4;
    }

    /**
     * Sets the band-pass of onRealTimeFilterData: a high-pass at low Hz and a low-pass at hight Hz,
     * each a cascade of second-order Butterworth sections (order / 2 of them, at least one).
     */
    public synchronized void setFilterParam(double low, double hight, int order) {
        int sections = Math.max(1, order / 2);
        double fs = EEG_PER_SECOND;
        java.util.List<double[]> coefs = new java.util.ArrayList<>();
        for (int i = 0; i < sections; i++) {
            if (low > 0 && low < fs / 2) {
                coefs.add(biquad(low, fs, true));
            }
            if (hight > 0 && hight < fs / 2) {
                coefs.add(biquad(hight, fs, false));
            }
        }
        filterCoef = coefs.toArray(new double[0][]);
        filterState = new double[filterCoef.length][4];
    }

    /** RBJ cookbook high-/low-pass with Q = 1/sqrt(2): b0 b1 b2 a1 a2 (a0 = 1). */
    private static double[] biquad(double f, double fs, boolean highPass) {
        double w = 2 * Math.PI * f / fs;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * Math.sqrt(0.5));
        double a0 = 1 + alpha;
        double b0, b1, b2;
        if (highPass) {
            b0 = (1 + cos) / 2;
            b1 = -(1 + cos);
            b2 = (1 + cos) / 2;
        } else {
            b0 = (1 - cos) / 2;
            b1 = 1 - cos;
            b2 = (1 - cos) / 2;
        }
        return new double[]{b0 / a0, b1 / a0, b2 / a0, (-2 * cos) / a0, (1 - alpha) / a0};
    }

    private synchronized float[] filter(float[] in) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            double x = in[i];
            for (int s = 0; s < filterCoef.length; s++) {
                double[] c = filterCoef[s];
                double[] st = filterState[s];
                double y = c[0] * x + c[1] * st[0] + c[2] * st[1] - c[3] * st[2] - c[4] * st[3];
                st[1] = st[0];
                st[0] = x;
                st[3] = st[2];
                st[2] = y;
                x = y;
            }
            out[i] = (float) x;
        }
        return out;
    }

    /**
     * Takes the samples of up to `second` seconds (oldest first): 250 EEG values and 30 values
     * each of acceleration and angular rate (x/y/z of 10 IMU frames) a second; secondCount is the
     * number of whole EEG seconds taken.
     */
    public synchronized PackageBean pickData(int second) {
        int eegN = Math.min(eegBuf.length, second * EEG_PER_SECOND);
        int imuN = Math.min(Math.min(accelBuf.length, gyrosBuf.length), second * IMU_PER_SECOND);
        imuN -= imuN % 3;
        PackageBean bean = new PackageBean(
                java.util.Arrays.copyOfRange(eegBuf, 0, eegN),
                java.util.Arrays.copyOfRange(accelBuf, 0, imuN),
                java.util.Arrays.copyOfRange(gyrosBuf, 0, imuN));
        eegBuf = java.util.Arrays.copyOfRange(eegBuf, eegN, eegBuf.length);
        accelBuf = java.util.Arrays.copyOfRange(accelBuf, imuN, accelBuf.length);
        gyrosBuf = java.util.Arrays.copyOfRange(gyrosBuf, imuN, gyrosBuf.length);
        bean.setBattery(battery);
        bean.setSecondCount(eegN / EEG_PER_SECOND);
        return bean;
    }

    /** Whole seconds of EEG waiting for StorageRunnable. */
    public synchronized int bufferedSeconds() {
        return eegBuf.length / EEG_PER_SECOND;
    }

    /** Takes everything buffered; secondCount counts started seconds. */
    public synchronized PackageBean pickAllSecondData() {
        int seconds = (eegBuf.length + EEG_PER_SECOND - 1) / EEG_PER_SECOND;
        PackageBean bean = pickData(seconds);
        bean.setSecondCount(seconds);
        return bean;
    }

    /** EEG samples received from sample number `index` on (at most the last 10 s). */
    public synchronized float[] pickDataByPointStamp(int index) {
        long from = Math.max(Math.max(0, index), eegStamp - RECENT_EEG);
        if (from >= eegStamp) {
            return new float[0];
        }
        float[] out = new float[(int) (eegStamp - from)];
        for (int i = 0; i < out.length; i++) {
            out[i] = recentEeg[(int) ((from + i) % RECENT_EEG)];
        }
        return out;
    }

    /** Drops samples waiting for StorageRunnable and half-received frames. */
    public synchronized void clearBuffer() {
        eegBuf = new float[0];
        accelBuf = new float[0];
        gyrosBuf = new float[0];
        pending = new byte[0];
    }

    /** Drops notifications not yet unpacked. */
    public void clearBlockingQueueData() {
        MessageEEGQueue.getInstance().clear();
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public void setImuDataListener(ImuDataListener listener) {
        this.imuDataListener = listener;
    }

    public int getBattery() {
        return battery;
    }

    /** Battery level (percent) as the device last reported it. */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBodyPosition() {
        return bodyPosition;
    }

    public boolean isWearPatch() {
        return wearPatch;
    }

    /** Share of samples filled in for lost packets in the last stored block (0..1). */
    public void setPackageLossRate(float rate) {
        this.packageLossRate = rate;
    }

    /** The loss rate as a percentage text, e.g. "2.40%". */
    public String getPackageLossRate() {
        return String.format(Locale.US, "%.2f%%", packageLossRate * 100f);
    }
}
