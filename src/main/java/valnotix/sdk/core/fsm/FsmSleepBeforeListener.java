package valnotix.sdk.core.fsm;

/**
 * Output of the falling-asleep (fade-out) FSM.
 */
public interface FsmSleepBeforeListener {
    void stableSleep();

    void stimulateVolume(float db);

    /** The FSM ran out of its minutes. */
    void timeout(int number, String timeLabel);
}
