package valnotix.sdk.core.bean;

/**
 * Sleep schemes: SCHEME_ALL runs every FSM, SCHEME_1 the fade-out FSM, SCHEME_2 the deep-sleep FSM.
 */
public enum SleepSchemeType {
    SCHEME_ALL(0),
    SCHEME_1(1),
    SCHEME_2(2);

    private final int value;

    SleepSchemeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
