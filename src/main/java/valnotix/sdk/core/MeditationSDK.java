/*
 * Lazy singleton that gates the SDK entry points on authorization and starts and stops the
 * meditation FSM, registering itself to receive values and keep the latest one. meditationCheck
 * runs in two phases on a Handler. First, after 10 s, a native signal check runs. If it passes,
 * meditation values are counted over 5 s windows, with one retry allowed. stopMeditationCheck
 * cancels every pending step and drops the callback.
 */
package valnotix.sdk.core;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyteria.common.util.ByteUtil;

import valnotix.sdk.core.bleDeviceSdk.sdklib.BleConnectSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.SignalCheckCallback;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StorageListener;
import valnotix.sdk.core.fsm.MeditationManager;
import valnotix.sdk.core.interfaces.MeditationInterface;
import valnotix.sdk.core.natives.FlexNativeInterface;
import valnotix.sdk.core.util.AuthManager;

import java.util.Arrays;

public class MeditationSDK implements MeditationInterface, MeditationManager.MeditationValueListener {
    private static final String FORMAT_PARA_LIST = "{\"dfa_para\":139,\"band_para\":[0.3,35],\"eeg_meditation\":40,\"imu_meditation\":0.05,\"eog_time\":30,\"eog_meditation_start\":0.5,\"eog_meditation_middle\":0.6,\"eog_meditation_finally\":1}";
    private static final String TAG = "MeditationSDK";
    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static MeditationSDK instance;
    // 评估次数上限
    private static final int STATE_CHECK_NUM = 3;
    private SignalCheckCallback mSignalCheckCallback;
    /**
     * The value -1 means no value has arrived since the last start or end; getMeditationValue
     * returns it as is.
     */
    private float lastMValue = -1f;

    static {
        System.loadLibrary("ldp_1780933006.");
    }

    String deviceType = "BM05";
    /**
     * Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * needs a Looper, and every posted check runs on it.
     */
    private final Handler mHandler = new Handler();
    private String mParamList = null;

    private MeditationSDK() {
    }

    public static MeditationSDK getInstance() {
        if (instance == null) {
            instance = new MeditationSDK();
        }
        return instance;
    }

    @Override
    public void startEdfRecord(String filename, String filepath, String subjectId, int buffSize, StorageListener listener) {
        if (!ensureAuth()) {
            return;
        }
        BleConnectSDK.getInstance().startRecord(filename, filepath, subjectId, buffSize, listener);
    }



    @Override
    public void startMeditationFSM(String paramList) {
        if (!ensureAuth()) {
            return;
        }
        // A null or empty paramList is replaced by "BM05".
        this.mParamList = TextUtils.isEmpty(paramList) ? "BM05" : paramList;
        // The value is reset so getMeditationValue reports -1 until the FSM sends its first value.
        lastMValue = -1f;
        // initMeditationSDK must run before startMeditation, which registers this object as the
        // value listener.
        MeditationManager.getInstance().initMeditationSDK();
        MeditationManager.getInstance().startMeditation(this);
    }

    private boolean ensureAuth() {
        if (!AuthManager.isAuthorized()) {
            Log.w(TAG, "SDK 未授权，请先调用 AppSDK.getAuth");
            return false;
        }
        return true;
    }

    @Override
    public void endMeditation() {
        // Unlike endMeditation2, this also clears the real-data listener and stops recording.
        AppSDK.getInstance().setRealDataListener(null);
        BleConnectSDK.getInstance().setImuDataListener(null);
        MeditationManager.getInstance().releaseMeditationSDK();
        BleConnectSDK.getInstance().stopRecord();
        lastMValue = -1f;
    }

    @Override
    public void endMeditation2() {
        BleConnectSDK.getInstance().setImuDataListener(null);
        MeditationManager.getInstance().releaseMeditationSDK();
        lastMValue = -1f;
    }

    @Override
    public float getMeditationValue() {
        return lastMValue;
    }

    @Override
    public void onMeditationValue(float value) {
        this.lastMValue = value;
        // Every value increments the counter, even outside a check; meditationValueCheck resets it
        // to 0 when a check starts.
        stageValueNum++;
    }

    private int stageValueNum = 0;

    /**
     * Succeeds if more than STATE_CHECK_NUM meditation values have arrived since the check began
     * (stageValueNum); otherwise one retry is allowed, then it
     * fails with signalCheckData. Each pass runs 5 s after being posted, so a failure arrives
     * about 10 s after the first.
     */
    private void checkStageValue(float[] signalCheckData) {
        mHandler.postDelayed(() -> {
            // With STATE_CHECK_NUM at 3, at least 4 values are needed. The counter is not reset
            // before the retry, so the second pass counts values from both 5 s windows.
            if (stageValueNum > STATE_CHECK_NUM) {
                // 完成信号评估
                finishCheck(true, null);
            } else {
                if (valueCheckRetry) {
                    // 阻抗评估失败
                    finishCheck(false, signalCheckData);
                } else {
                    valueCheckRetry = true;
                    // 没有到达评估次数，重新评估阻抗
                    checkStageValue(signalCheckData);
                }
            }
        }, 5 * 1000);
    }

    /**
     * Calling stopMeditationCheck afterwards cancels the remaining posts and clears the callback,
     * so the result is reported once.
     */
    private void finishCheck(boolean result, float[] signalCheckData) {
        SignalCheckCallback callback = mSignalCheckCallback;
        if (callback != null) {
            callback.onResult(result, signalCheckData);
        }
        stopMeditationCheck();
    }

    boolean valueCheckRetry = false;

    private void meditationValueCheck(float[] signalData) {
        valueCheckRetry = false;
        stageValueNum = 0;
        checkStageValue(signalData);
    }

    private float[] getSignalCheckData(float[] signalCheckData) {
        // 不足2500个点时用最后一个值补齐
        if (signalCheckData != null && signalCheckData.length != 0) {
            if (signalCheckData.length < 2500) {
                float[] lastData = new float[2500 - signalCheckData.length];
                Arrays.fill(lastData, signalCheckData[signalCheckData.length - 1]);
                signalCheckData = ByteUtil.floatMerger(signalCheckData, lastData);
            }
        } else {
            signalCheckData = new float[2500];
        }
        return signalCheckData;
    }

    private void signalCheck(String paramList, SignalCheckCallback callback) {
        // 清空数据，开始评估
        BleConnectSDK.getInstance().clearDataQueue();
        // The native result is read 10 s after the data queue is cleared. A failure passes a
        // one-element array and a success passes null.
        mHandler.postDelayed(() -> {
            boolean result = FlexNativeInterface.checkSignal();
            if (callback != null) {
                callback.onResult(result, result ? null : new float[1]);
            }
        }, 10 * 1000);
    }

    @Override
    public void meditationCheck(SignalCheckCallback signalCheckCallback, String paramList) {
        if (!ensureAuth()) {
            return;
        }
        // The callback is stored first so that finishCheck can reach it later. If
        // stopMeditationCheck runs in the meantime, it is cleared along with the pending posts.
        mSignalCheckCallback = signalCheckCallback;
        // 开始信号评估
        signalCheck(paramList, (s, signalData) -> {
            // A failure is reported directly without calling stopMeditationCheck, so the stored
            // callback stays set.
            if (!s) {
                // 阻抗评估未通过
                if (mSignalCheckCallback != null) {
                    mSignalCheckCallback.onResult(false, signalData);
                }
            } else {
                // 首先进行信号评估
                meditationValueCheck(signalData);
            }
        });
    }

    @Override
    public void stopMeditationCheck() {
        stageValueNum = 0;
        // Passing null removes every pending runnable on this handler, covering both the signal
        // check and the value-check passes.
        mHandler.removeCallbacksAndMessages(null);
        mSignalCheckCallback = null;
    }
}
