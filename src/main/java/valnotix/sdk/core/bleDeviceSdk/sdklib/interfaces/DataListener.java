package valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces;

/**
 * Unpacked headband data delivered by EEGHandlerRunnable.
 */
public interface DataListener {
    /** EEG, channel 1 and channel 2 as doubles, for the native algorithms. */
    void onRealTimeData(double[] eeg, double[] ch1, double[] ch2, boolean isRealTime);

    /** EEG of one packet in uV. */
    void onRealTimeData(float[] eegSource, boolean isRealTime);

    /** EEG of one packet after the band-pass filter. */
    void onRealTimeFilterData(float[] filteredEeg);
}
