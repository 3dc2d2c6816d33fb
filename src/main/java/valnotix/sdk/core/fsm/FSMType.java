package valnotix.sdk.core.fsm;

/**
 * The sleep state machines of the SDK: before sleep (fade-out), staging and deep sleep.
 */
public enum FSMType {
    /** Every FSM below. */
    ALL,
    /** Falling-asleep FSM (FsmSleepBeforeListener). */
    FADEOUT,
    /** Online staging FSM (FsmSleepStageListener). */
    STAGE,
    /** Deep-sleep stimulation FSM (FsmSleepDeepListener). */
    DEEP
}
