package valnotix.sdk.core.natives;

/**
 * JNI entry points of the SDK's native library ("ldp_1780933006.", loaded by the static blocks of
 * AppSDK and BleConnectSDK): the state-machine descriptions the FSM engine runs, QuickLZ
 * decompression of offline packets and EDF annotations. Without that library a call throws
 * UnsatisfiedLinkError.
 */
public final class NativeInterface {

    private NativeInterface() {
    }

    /** XML description of the connect state machine (see FSMRunnable for the format). */
    public static native String getConnectFSMStr();

    /** XML description of the scan state machine (see FSMRunnable for the format). */
    public static native String getScanFSMStr();

    /** Decompresses one QuickLZ block; null when the block is corrupt. */
    public static native byte[] decompressQuicklz(byte[] compressed);

    /** Writes an annotation at a device time (ns) and phone time (ms); negative on failure. */
    public static native int writeAnnotation(long timeNs, long rtcMs, String text);
}
