package valnotix.sdk.core.bleDeviceSdk.sdklib.utils;

/**
 * Device type codes of the headbands, as BleEEGService.deviceType holds them: 1 HGY, 2 BM01,
 * 3 BM03, 4 BM05, 5 BM07, 6 BM09, 7 BM05BF, 8 BM05BU.
 */
public final class EEGDataHelper {

    private EEGDataHelper() {
    }

    /** The type code named in a device (type) name, e.g. "FLEX-BM05BU" gives 8; unknown gives 2. */
    public static int getDeviceTypeByDeviceName(String name) {
        if (name == null) {
            return 2;
        }
        String n = name.toUpperCase(java.util.Locale.US);
        if (n.contains("BM05BU")) return 8;
        if (n.contains("BM05BF") || n.contains("BM05B")) return 7;
        if (n.contains("BM09")) return 6;
        if (n.contains("BM07")) return 5;
        if (n.contains("BM05")) return 4;
        if (n.contains("BM03")) return 3;
        if (n.contains("BM01")) return 2;
        if (n.contains("HGY") || n.contains("AIRDREAM")) return 1;
        return 2;
    }
}
