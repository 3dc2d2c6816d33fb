package valnotix.sdk.core.fsm;

/**
 * Output of the online sleep-staging FSM.
 */
public interface FsmSleepStageListener {
    /** 0 N3, 1 N2, 2 REM, 3 wake. */
    void onlineStage(int sleepStage);

    void onlineCntN3(int n3Count);

    void onlineCntN2(int n2Count);

    void onlineCntWK(int wkCount);

    void sleepDepth(float depth);

    void signalQuality(int signalQuality);

    /** Running time of the FSM in seconds. */
    void totalRunningTime(int sleepTime);
}
