package valnotix.sdk.core.bleDeviceSdk.edfplus;

/**
 * One EDF+ annotation read by EDFreader. Onset (from the file start) and duration are in units of
 * 100 nanoseconds; duration is -1 when the annotation has none.
 */
public class EDFAnnotationStruct {
    public long onset;
    public long duration;
    public String description;

    public EDFAnnotationStruct(long onset, long duration, String description) {
        this.onset = onset;
        this.duration = duration;
        this.description = description;
    }
}
