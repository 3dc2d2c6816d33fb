package valnotix.sdk.core.fsm;

/**
 * Output of the deep-sleep FSM.
 */
public interface FsmSleepDeepListener {
    void arousal();

    void arousalCnt(int count);

    void vValue(float v);

    void pValue(float p);
}
