/*
 * Declares the meditation session calls: an EDF recording that reports to a StorageListener, the
 * meditation FSM and signal check configured by a paramList string, and two end calls.
 */
package valnotix.sdk.core.interfaces;

import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.SignalCheckCallback;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StorageListener;

/**
 * Meditation API of MeditationSDK.
 */
public interface MeditationInterface {
    void startEdfRecord(String filename, String filepath, String subjectId, int buffSize, StorageListener listener);

    void startMeditationFSM(String paramList);

    void meditationCheck(SignalCheckCallback signalCheckCallback, String paramList);

    void stopMeditationCheck();

    float getMeditationValue();

    void endMeditation();

    void endMeditation2();
}
