package valnotix.sdk.core.bleDeviceSdk.fsm.comon;

/**
 * A state machine run by FSMRunnable: getFsmXml describes states and transitions by name, and the
 * names are bound to the machine's own state (executeState) and condition (executeCondition)
 * methods.
 */
public interface BaseFSM {
    /** Runs the state method; 0 on success, -1 when it is missing or throws. */
    int executeState(String methodName);

    /** Answers the condition method; null when it is missing or throws. */
    Boolean executeCondition(String methodName);

    /** The machine's description (see FSMRunnable). */
    String getFsmXml();

    void release();

    /** Called when the machine cannot go on (bad description, failing state or condition). */
    void onAbnormalExit();
}
