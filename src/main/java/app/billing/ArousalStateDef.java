package app.billing;

/**
 * One falling-asleep feeling: the string resource that describes it and the state key
 * (RecordData.STATE_KEYS) it belongs to.
 */
public final class ArousalStateDef {
    public final int labelRes;
    public final String fileName;

    public ArousalStateDef(int labelRes, String fileName) {
        this.labelRes = labelRes;
        this.fileName = fileName;
    }
}
