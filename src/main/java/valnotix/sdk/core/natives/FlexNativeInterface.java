package valnotix.sdk.core.natives;

/**
 * JNI entry points of the SDK's native sleep/signal algorithms (library "ldp_1780933006.", loaded
 * by the static blocks of AppSDK, BleConnectSDK, MeditationSDK and EEGDataUtil). Where that library
 * is not present (a JVM, a device without it) those static blocks already fail with
 * UnsatisfiedLinkError, and a call here throws UnsatisfiedLinkError too.
 */
public final class FlexNativeInterface {

    private FlexNativeInterface() {
    }

    /** Initialises the native algorithms; called once from AppSDK.initSDK. */
    public static native void init();

    /**
     * Feeds one packet: EEG, channel 1 and channel 2 with their lengths.
     */
    public static native void inputData(double[] eeg, int eegLength, double[] ch1, int ch1Length,
                                        double[] ch2, int ch2Length);

    /** True when the signal fed so far passes the native quality check. */
    public static native boolean checkSignal();
}
