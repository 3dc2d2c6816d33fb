package valnotix.sdk.core.bean;

/**
 * Sleep scheme of a recording: which FSM runs (a SleepSchemeType value) and for how many minutes.
 */
public class SchemeInfoBean {
    private int sleepScheme;
    private int sleepCnt;

    public int getSleepScheme() {
        return sleepScheme;
    }

    public void setSleepScheme(int sleepScheme) {
        this.sleepScheme = sleepScheme;
    }

    public int getSleepCnt() {
        return sleepCnt;
    }

    public void setSleepCnt(int sleepCnt) {
        this.sleepCnt = sleepCnt;
    }
}
