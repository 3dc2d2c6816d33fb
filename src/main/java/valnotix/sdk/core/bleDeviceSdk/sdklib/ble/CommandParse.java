/*
 * Declares static native parsers that turn raw device response bytes into typed results: a command
 * type, device info for both manufacturers, fault info, a string, integer results for name and
 * serial changes, and byte statuses for starting and stopping pulls. Each is implemented in native
 * code through JNI.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.ble;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.CommandType;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceFaultInfo;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;

public class CommandParse {
    private static String TAG = CommandParse.class.getSimpleName();

    public static native CommandType getCommandType(byte[] data);

    private static native int getDataLength(byte[] data, int offset);

    public static native DeviceInfo parseQueryCommand(byte[] data);

    public static native DeviceFaultInfo parseFaultCode(byte[] data);

    // HGY query command
    public static native DeviceInfo parseQueryCommandHGY(byte[] data);

    public static native String parseBarrierCommand(byte[] data);

    public static native int parseModifyDeviceName(byte[] data);

    public static native int parseModifyDeviceSn(byte[] data);

    public static native byte parseStartPull(byte[] data);

    public static native byte parseStopPull(byte[] data);
}
