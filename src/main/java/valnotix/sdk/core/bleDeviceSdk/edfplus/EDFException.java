package valnotix.sdk.core.bleDeviceSdk.edfplus;

/**
 * An EDF+ file that is not valid, or an EDFwriter used against its rules.
 */
public class EDFException extends Exception {
    public EDFException(String message) {
        super(message);
    }
}
