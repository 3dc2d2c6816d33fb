/*
 * Declares an empty final class with no members or behavior.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.ble;

public final class BluetoothControl_IA {
}
