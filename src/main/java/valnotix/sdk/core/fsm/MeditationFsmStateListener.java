package valnotix.sdk.core.fsm;

/**
 * Output of the meditation FSM: stage 0..2 and the value behind it (0..100).
 */
public interface MeditationFsmStateListener {
    void onlineStage(int stage);

    void stageValue(float value);
}
