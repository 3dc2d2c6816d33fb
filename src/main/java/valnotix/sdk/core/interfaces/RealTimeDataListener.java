package valnotix.sdk.core.interfaces;

/**
 * Real-time EEG of the connected headband, raw and filtered, one packet per call.
 */
public interface RealTimeDataListener {
    void onRealTimeData(float[] eegSource);

    void onRealTimeFilterData(float[] filteredEeg);
}
