/*
 * Acts as the SDK's single entry point: a lazily created singleton that checks authorization and
 * then forwards device, recording and offline-storage calls to the BLE connection singleton, the
 * sleep state machine manager and native code. Connecting installs a data listener that sends raw
 * channel arrays into native code and passes float EEG to the app's real-time listener. Offline
 * merging starts a download runnable. Its callbacks either copy the EDF file or hand the
 * downloaded data to an OfflineHandler on a pool thread. The download runnable field doubles as
 * the "merge in progress" marker shared with cancelDataMerge. initSDK sets up the helpers, thread
 * pool, native layer, state machine and BLE layer that the other methods call.
 */
package valnotix.sdk.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyteria.common.base.BaseApplication;
import com.cyteria.common.util.ByteUtil;
import com.cyteria.common.util.MMKVUtil;
import com.cyteria.net.oss.SDKLogManager;

import valnotix.sdk.core.bean.SchemeInfoBean;
import valnotix.sdk.core.bean.SleepSchemeType;
import valnotix.sdk.core.bean.UserInfoBean;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleConnectSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleConnectionHealthPolicy;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleDiagLog;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.MergeDataEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ConnectListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.DataListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.EventListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.QueryDeviceInfoCallback;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ScanListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.SignalCheckCallback;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StorageListener;
import valnotix.sdk.core.fsm.FSMManage;
import valnotix.sdk.core.fsm.FSMType;
import valnotix.sdk.core.fsm.FsmSleepBeforeListener;
import valnotix.sdk.core.fsm.FsmSleepDeepListener;
import valnotix.sdk.core.fsm.FsmSleepStageListener;
import valnotix.sdk.core.fsm.SleepManager;
import valnotix.sdk.core.interfaces.AuthorityInterface;
import valnotix.sdk.core.interfaces.DataMergeListener;
import valnotix.sdk.core.interfaces.DeviceInterface;
import valnotix.sdk.core.interfaces.EdfInterface;
import valnotix.sdk.core.interfaces.RealTimeDataListener;
import valnotix.sdk.core.interfaces.RecordInterface;
import valnotix.sdk.core.interfaces.RecordListener;
import valnotix.sdk.core.natives.FlexNativeInterface;
import valnotix.sdk.core.natives.NativeInterface;
import valnotix.sdk.core.offlineDownload.DownLoadOfflineDataRunnable;
import valnotix.sdk.core.offlineDownload.MessageOfflineDataQueue;
import valnotix.sdk.core.offlineDownload.OfflineHandler;
import valnotix.sdk.core.util.AuthManager;
import com.cyteria.common.util.FileUtil;
import valnotix.sdk.core.util.GenerateEDFUtil;
import valnotix.sdk.core.util.SdkThreadManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class AppSDK implements DeviceInterface, EdfInterface, RecordInterface {

    private static final String TAG = "AppSDK";
    /**
     * Length of the erase window passed to BleConnectSDK.markEraseWindow by eraseOfflineData:
     * 10_000 ms, that is 10 seconds.
     */
    private static final long ERASE_WINDOW_DURATION_MS = 10_000L;

    /**
     * Created on the first getInstance call; the private constructor makes getInstance the only
     * way to obtain an AppSDK.
     */
    private static AppSDK instance;

    /**
     * 检查 SDK 是否已通过 getAuth() 授权，未授权返回 false。
     */
    private boolean ensureAuth() {
        // Every gated method calls this first. When it returns false, the method returns its own
        // sentinel (false, null, -1 or nothing) without touching the BLE layer, and the warning is
        // logged on each rejected call.
        if (!AuthManager.isAuthorized()) {
            Log.w(TAG, "SDK 未授权，请先调用 getAuth");
            return false;
        }
        return true;
    }

    public static AppSDK getInstance() {
        if (instance == null) {
            instance = new AppSDK();
        }
        return instance;
    }

    private AppSDK() {

    }

    /**
     * Listener of the merge in progress. cancelDataMerge and onFailure set it to null, and
     * onFinish treats null as a cancelled merge and skips its work.
     */
    private DataMergeListener mDataMergeListener;
    /**
     * Handler of the latest merge, kept so cancelDataMerge can call cancelMerge on it; each
     * onFinish that receives downloaded data replaces it.
     */
    private OfflineHandler mOfflineHandler;
    private RecordListener mRecordListener;

    /**
     * Read on every incoming float sample batch by the DataListener installed in connectBleDevice
     * or reconnectBleDevice, so replacing it later takes effect without reconnecting; while it is
     * null the data is dropped.
     */
    RealTimeDataListener realTimeDataListener;


    /**
     * Authorization state lives in AuthManager; isAuthorized and every ensureAuth check read it
     * from there rather than from a field of this class.
     */
    public void getAuth(Context context, final AuthorityInterface authorityInterface) {
        AuthManager.requestAuth(context, authorityInterface);
    }

    public boolean isAuthorized() {
        return AuthManager.isAuthorized();
    }

    @Override
    public boolean isWearPatch() {
        if (!ensureAuth()) return false;
        return BleConnectSDK.getInstance().isWearPatch();
    }

    @Override
    public void setRealDataListener(RealTimeDataListener realTimeDataListener) {
        this.realTimeDataListener = realTimeDataListener;
    }

    @Override
    public void scanBleDevice(int scanType, ScanListener scanListener) {
        if (!ensureAuth()) return;
        BleDiagLog.d(TAG, "scanBleDevice request type=" + scanType);
        BleConnectSDK.getInstance().scanBleDevice(scanType, scanListener);
    }


    @Override
    public void stopScan() {
        if (!ensureAuth()) return;
        BleDiagLog.d(TAG, "stopScan request");
        BleConnectSDK.getInstance().stopScan();
    }

    boolean isStartFsm = false;

    // 是否暂停实时脑电数据的标志
    private volatile boolean pauseRealTimeEEG = false;

    /**
     * True when the last connection was opened through reconnectBleDevice and false after
     * connectBleDevice; onStopRecord reports this value to the RecordListener.
     */
    boolean isExistOfflineData = false;

    @Override
    public boolean connectBleDevice(Activity activity, String deviceName, String deviceMac, final ConnectListener connectListener) {
        if (!ensureAuth()) return false;
        BleDiagLog.d(TAG, "connectBleDevice request name=" + deviceName + " mac=" + deviceMac + " activity=" + (activity == null ? "null" : activity.getClass().getSimpleName()));
        // A new DataListener is handed to the BLE layer on each call, routing double arrays to
        // native code and float arrays to the app listener.
        BleConnectSDK.getInstance().setRealDataListener(new DataListener() {
            @Override
            public void onRealTimeData(double[] e, double[] ch1, double[] ch2, boolean isRealTime) {
                // Null arrays become empty arrays with length 0, so native inputData always
                // receives three arrays with matching lengths; for example, a null ch2 is passed
                // as (new double[0], 0).
                FlexNativeInterface.inputData(e == null ? new double[0] : e, e == null ? 0 : e.length,
                        ch1 == null ? new double[0] : ch1, ch1 == null ? 0 : ch1.length,
                        ch2 == null ? new double[0] : ch2, ch2 != null ? ch2.length : 0);

            }

            @Override
            public void onRealTimeData(float[] eegSource, boolean isRealTime) {
                // The field is read at call time, so a listener set after connecting still
                // receives data.
                if (realTimeDataListener != null) {
                    realTimeDataListener.onRealTimeData(eegSource);
                }
            }

            @Override
            public void onRealTimeFilterData(float[] filteredEeg) {
                if (realTimeDataListener != null) {
                    realTimeDataListener.onRealTimeFilterData(filteredEeg);
                }
            }

        });
        // Marks this session as a fresh connection, which onStopRecord later reports as false.
        isExistOfflineData = false;

        // The boolean from the BLE layer is logged as "started" and returned unchanged.
        boolean started = BleConnectSDK.getInstance().connectBleDevice(activity, deviceName, deviceMac, connectListener, false);
        BleDiagLog.d(TAG, "connectBleDevice result started=" + started + " name=" + deviceName + " mac=" + deviceMac);
        return started;
    }




    @Override
    public boolean reconnectBleDevice(Activity activity, String deviceName, String deviceMac, final ConnectListener connectListener) {
        if (!ensureAuth()) return false;
        BleDiagLog.d(TAG, "reconnectBleDevice request name=" + deviceName + " mac=" + deviceMac + " activity=" + (activity == null ? "null" : activity.getClass().getSimpleName()));
        // Installs the same data routing as connectBleDevice; the two methods differ only in the
        // isExistOfflineData value and in calling the BLE layer's reconnect instead of connect.
        BleConnectSDK.getInstance().setRealDataListener(new DataListener() {

            @Override
            public void onRealTimeData(double[] e, double[] ch1, double[] ch2, boolean isRealTime) {
                FlexNativeInterface.inputData(e == null ? new double[0] : e, e == null ? 0 : e.length,
                        ch1 == null ? new double[0] : ch1, ch1 == null ? 0 : ch1.length,
                        ch2 == null ? new double[0] : ch2, ch2 != null ? ch2.length : 0);
            }

            @Override
            public void onRealTimeData(float[] eegSource, boolean isRealTime) {
                if (realTimeDataListener != null) {
                    realTimeDataListener.onRealTimeData(eegSource);
                }

            }

            @Override
            public void onRealTimeFilterData(float[] filteredEeg) {
                if (realTimeDataListener != null) {
                    realTimeDataListener.onRealTimeFilterData(filteredEeg);
                }
            }

        });
        // Marks the session as reconnected, which onStopRecord reports to the RecordListener as
        // true.
        isExistOfflineData = true;

        boolean started = BleConnectSDK.getInstance().reconnectBleDevice(activity, deviceName, deviceMac, connectListener);
        BleDiagLog.d(TAG, "reconnectBleDevice result started=" + started + " name=" + deviceName + " mac=" + deviceMac);
        return started;
    }

    public boolean recoverBleConnectionIfNeeded(Activity activity,
                                                String deviceName,
                                                String deviceMac,
                                                boolean reconnect,
                                                ConnectListener connectListener,
                                                String reason) {
        // The health decision is taken before the name and MAC are checked, so even a skipped
        // recovery logs its decision. This method has no authorization check of its own; the
        // connect methods it calls run one.
        BleConnectionHealthPolicy.Decision decision = BleConnectSDK.getInstance().evaluateConnectionHealth(reason);
        BleDiagLog.d(TAG, "recoverBleConnectionIfNeeded reason=" + reason
                + " decision=" + decision.action
                + " decisionReason=" + decision.reason
                + " name=" + deviceName
                + " mac=" + deviceMac
                + " reconnect=" + reconnect);

        // KEEP_CONNECTED and WAIT both mean no action; any other action goes on to the recovery
        // steps below.
        if (decision.action == BleConnectionHealthPolicy.Action.KEEP_CONNECTED
                || decision.action == BleConnectionHealthPolicy.Action.WAIT) {
            return false;
        }
        // Recovery needs a known device; with an empty name or MAC, nothing is closed or reopened.
        if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(deviceMac)) {
            BleDiagLog.d(TAG, "recoverBleConnectionIfNeeded skipped: empty device name/mac");
            return false;
        }
        // When the decision asks for a reset, the old link is closed first, tagged with both
        // reasons. The caller's thread then blocks for 500 ms before the new attempt.
        if (decision.shouldResetBeforeReconnect()) {
            BleConnectSDK.getInstance().closeDevice("healthRecover:" + reason + ":" + decision.reason);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up; in that case the device stays closed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // The reconnect flag picks the entry point, and with it whether isExistOfflineData ends up
        // true or false.
        if (reconnect) {
            return reconnectBleDevice(activity, deviceName, deviceMac, connectListener);
        }
        return connectBleDevice(activity, deviceName, deviceMac, connectListener);
    }



    @Override
    public boolean isConnected() {
        if (!ensureAuth()) return false;
        return BleConnectSDK.getInstance().isConnected();
    }

    @Override
    public void setFilterParam(double lowParam, double highParam, int order) {
        if (!ensureAuth()) return;
        BleConnectSDK.getInstance().setFilterParam(lowParam, highParam, order);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (!ensureAuth()) return null;
        return BleConnectSDK.getInstance().getDeviceInfo();
    }


    /**
     * 获取离线收集的 UID，如果没有数据返回 null
     */
    public String isExistOfflineData() {
        if (!ensureAuth()) return null;
        // Only the device type tested by isBM05BType has offline UIDs; any other type yields null
        // even when connected.
        if (!BleConnectSDK.getInstance().isBM05BType()) return null;
        DeviceInfo deviceInfo = getDeviceInfo();
        if(null == deviceInfo){
            return null;
        }
        // After eraseOfflineData has run, this is the empty string rather than null, because
        // erasing replaces the cached UID with "".
        return deviceInfo.getUID();
    }

    /**
     * Returns an array of at least 2500 samples. Null or empty input gives 2500 zeros, shorter
     * input is padded with copies of its last sample, and longer input is returned unchanged. For
     * example, 1000 samples ending in 3.5 get 1500 copies of 3.5 appended, giving 2500.
     */
    private float[] getSignalCheckData(float[] eegDatas) {
        if (eegDatas == null || eegDatas.length == 0) {
            return new float[2500];
        }
        if (eegDatas.length < 2500) {
            float lastData = eegDatas[eegDatas.length - 1];
            float[] tempData = new float[2500 - eegDatas.length];
            Arrays.fill(tempData, lastData);
            eegDatas = ByteUtil.floatMerger(eegDatas, tempData);
        }
        return eegDatas;
    }


    @Override
    public void setEventListener(EventListener eventListener) {
        // Not gated by ensureAuth, so event listeners can be registered before authorization
        // completes.
        BleConnectSDK.getInstance().setEventListener(eventListener);
    }

    @Override
    public void setRecordListener(RecordListener mRecordListener) {
        // startRecord overwrites this with its own argument. The StorageListener reads the field
        // at each callback, so the most recent assignment wins.
        this.mRecordListener = mRecordListener;
    }


    public BluetoothAdapter getBluetoothAdapter() {
        // Not gated by ensureAuth; the adapter is available before authorization.
        return BleConnectSDK.getInstance().getBlueToothAdapter();
    }

    /**
     * 发送设备查询指令
     *
     * @param queryDeviceInfoCallback 查询指令的回调
     */
    public void sendQueryDeviceInfo(QueryDeviceInfoCallback queryDeviceInfoCallback) {
        if (!ensureAuth()) return;
        BleConnectSDK.getInstance().sendQueryCom(queryDeviceInfoCallback);
    }

    /**
     * 删除设备离线数据缓存
     */
    public void eraseOfflineData() {
        if (!ensureAuth()) return;
        // Reads the cached DeviceInfo straight from the BLE layer; the UID is logged before it is
        // cleared, so the log shows what was erased.
        DeviceInfo deviceInfo = BleConnectSDK.getInstance().getDeviceInfo();
        String beforeUid = deviceInfo == null ? "<null>" : deviceInfo.getUID();
        SDKLogManager.getInstance().sendLog(TAG, "eraseOfflineData enter, beforeUID=\"" + beforeUid + "\"");
        if (deviceInfo != null) {
            // Clearing the cached UID makes later startDataMerge calls fail with EVENT_3 and makes
            // isExistOfflineData return an empty string.
            deviceInfo.setUID("");
            BleConnectSDK.getInstance().updateDeviceInfo(deviceInfo);
        }
        // 标记一个固定时长的擦除窗口
        BleConnectSDK.getInstance().markEraseWindow(ERASE_WINDOW_DURATION_MS);
        SDKLogManager.getInstance().sendLog(TAG, "eraseOfflineData markEraseWindow(" + ERASE_WINDOW_DURATION_MS + "ms) (Bug 3 race guard armed)");
        BleConnectSDK.getInstance().sendEraseDataCommand();
        // Then sends the same pull command used by startOnlineWorkMode and stopOfflineStorage,
        // with its own argument values and an empty UID.
        BleConnectSDK.getInstance().startPullDataComV2((byte) 33, (byte) 0, (byte) 1, (byte) 0, "");
    }

    /**
     * 拉取在线工作指令
     */
    public void startOnlineWorkMode(String uid) {
        if (!ensureAuth()) return;
        // Differs from the pull call in eraseOfflineData only in the fourth byte and in passing
        // the caller's UID.
        BleConnectSDK.getInstance().startPullDataComV2((byte) 33, (byte) 0, (byte) 1, (byte) 1, uid);
    }

    /**
     * 停止存储指令
     */
    public void stopOfflineStorage() {
        if (!ensureAuth()) return;
        // Differs from the pull call in eraseOfflineData only in the second byte.
        BleConnectSDK.getInstance().startPullDataComV2((byte) 33, (byte) 1, (byte) 1, (byte) 0, "");
    }

    /**
     * 合并设备离线数据，会回传收集的离线数据，并将此次收集的数据与 edfPath 路径文件合并。
     *
     * @param edfPath           edf 文件的路径
     * @param dataMergeListener 合并离线数据的回调
     */
    public void startDataMerge(String edfPath, String uid, DataMergeListener dataMergeListener) {
        // Without authorization, the caller's listener gets EVENT_4, the same event as a
        // disconnected device, and mDataMergeListener is left untouched.
        if (!ensureAuth()) {
            if (dataMergeListener != null) {
                dataMergeListener.mergeFailure(MergeDataEvent.EVENT_4);
            }
            return;
        }
        // A non-null runnable means a merge is running; a second call then returns without any
        // callback and without replacing the stored listener.
        if (downLoadOfflineDataRunnable != null) {
            SDKLogManager.getInstance().sendLog(TAG, "startDataMerge reject: merge in progress (Bug 1 SDK guard fired) edfPath=" + edfPath + " UID=\"" + uid + "\"");
            return;
        }
        // Stored before validation, so every failure below reports through it. The checks run in
        // order: empty path gives EVENT_1, not connected EVENT_4, empty UID EVENT_2, no device
        // info EVENT_5, empty device UID EVENT_3, and a UID mismatch EVENT_10.
        mDataMergeListener = dataMergeListener;
        if (TextUtils.isEmpty(edfPath)) {
            if (null != mDataMergeListener) {
                mDataMergeListener.mergeFailure(MergeDataEvent.EVENT_1);
            }
            return;
        }

        if (!isConnected()) {
            if (null != mDataMergeListener) {
                mDataMergeListener.mergeFailure(MergeDataEvent.EVENT_4);

            }
            return;
        }

        if (TextUtils.isEmpty(uid)) {
            if (null != mDataMergeListener) {
                mDataMergeListener.mergeFailure(MergeDataEvent.EVENT_2);
            }
            return;
        }

        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo == null) {
            if (null != mDataMergeListener) {
                mDataMergeListener.mergeFailure(MergeDataEvent.EVENT_5);
            }
            return;
        }
        
        if (TextUtils.isEmpty(deviceInfo.getUID())) {
            if (null != mDataMergeListener) {
                mDataMergeListener.mergeFailure(MergeDataEvent.EVENT_3);
            }
            return;
        }
        
        // 校验 UID 是否匹配
        // 当前已连接设备的 UID 必须与传入的 UID 一致，否则拒绝合并
        if (!TextUtils.equals(deviceInfo.getUID(), uid)) {
            if (null != mDataMergeListener) {
                mDataMergeListener.mergeFailure(MergeDataEvent.EVENT_10);
            }
            return;
        }

        // Assigning the field before start() is what lets the guard above reject overlapping
        // merges; the callbacks below clear it again when the merge ends or fails.
        downLoadOfflineDataRunnable = new DownLoadOfflineDataRunnable(BleConnectSDK.getInstance().getmContext(), uid, new DownLoadOfflineDataRunnable.DownLoadOfflineDataListener() {
            // Remembers the last progress value seen; each call still forwards its progress
            // unchanged to the merge listener.
            private int lastDispatchedProgress = -1;
            
            @Override
            public void onStart(int fileCount) {
                if (null != mDataMergeListener) {
                    mDataMergeListener.mergeStart(fileCount);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (progress != lastDispatchedProgress) {

                    lastDispatchedProgress = progress;

                }

                if (null != mDataMergeListener) {
                    mDataMergeListener.mergeProgress(progress);
                }
            }

            @Override
            public void onFailure(MergeDataEvent mergeDataEvent) {

                // Resumes real-time EEG and releases the in-progress marker before reporting, so
                // the listener may start a new merge from inside mergeFailure.
                setPauseRealTimeEEG(false);
                if (downLoadOfflineDataRunnable != null) {
                    downLoadOfflineDataRunnable.stopThread();
                    downLoadOfflineDataRunnable = null;
                }
                if (null != mDataMergeListener) {
                    mDataMergeListener.mergeFailure(mergeDataEvent);
                }
                // Cleared after reporting, so a late onFinish sees null and does nothing.
                mDataMergeListener = null;
            }

            @Override
            public void onFinish(DownLoadOfflineDataRunnable.OfflineFileBean offlineFileBean) {

                // A null listener means cancelDataMerge or onFailure has already run; nothing is
                // copied, erased or merged in that case.
                if (null == mDataMergeListener) {


                    Log.w(TAG, "onFinish: 同步已取消，跳过后续处理");


                    return;


                }

                                // Polls once per second until GenerateEDFUtil reports that no EDF
                                // is being generated, so the steps below start only after
                                // generation has stopped. The callback thread blocks for the whole
                                // wait.
                                while (true) {                    if (GenerateEDFUtil.isIsGenerating()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // Checked again because cancelDataMerge may have cleared the listener during the
                // wait.
                if (null != mDataMergeListener) {
                    // A null bean is handled as nothing to merge: the EDF is copied, the erase
                    // command is sent, and finish is reported with the copy's path.
                    if (offlineFileBean == null) {

                        // 合并一个copy，这里为了放置APP把原来的edf文件覆盖
                        String mergePath = edfPath.replace(".edf", "_new.edf");
                        FileUtil.copyFileByStream(new File(edfPath), new File
                                (mergePath));
                        // （或采集时无需合并）  完成 → 发送 65 擦除指令
                        try {

                            BleConnectSDK bleConnectSDK = BleConnectSDK.getInstance();
                            // The erase command goes out only on a live connection; a send failure
                            // is logged and does not stop the finish report.
                            if (bleConnectSDK != null && bleConnectSDK.isConnected()) {

                                bleConnectSDK.sendEraseDataCommand();
                            } else {

                                Log.w(TAG, "设备未连接，无法发送65指令");
                            }
                        } catch (Exception e) {

                            Log.e(TAG, "发送65指令失败", e);
                        }

                        // Uses the method's own argument rather than the field, so finish is
                        // reported even if the field has been cleared since the check above.
                        if (null != dataMergeListener) {
                            dataMergeListener.mergeFinish(mergePath);
                        }
                        if (downLoadOfflineDataRunnable != null) {
                            downLoadOfflineDataRunnable.stopThread();
                            downLoadOfflineDataRunnable = null;
                        }
                        // Within this class, real-time EEG is resumed only here and in onFailure.
                        setPauseRealTimeEEG(false);
                        return;
                    }

                    String fileNewPath = offlineFileBean.getUID();
                    String filePath = offlineFileBean.getFilePath();
                    // Each merge gets a new handler that replaces the previous one, so
                    // cancelDataMerge cancels the most recent merge.
                    mOfflineHandler = new OfflineHandler();


                    // Local copies are taken because cancelDataMerge may null the fields while the
                    // pool thread is still merging; the lambda keeps working with this merge's
                    // objects.
                    DownLoadOfflineDataRunnable downloadRef = downLoadOfflineDataRunnable;
                    OfflineHandler handlerRef = mOfflineHandler;
                    DataMergeListener listenerRef = mDataMergeListener;
                    String mergePath = edfPath;

                    // The merge runs on the SDK pool, so this callback returns at once.
                    SdkThreadManager.getInstance().executeRunnable(() -> {

                        android.os.PowerManager.WakeLock mergeWakeLock = null;
                        try {
                            Context mctx = BleConnectSDK.getInstance().getmContext();
                            if (mctx != null) {
                                PowerManager pm = (PowerManager) mctx.getSystemService(Context.POWER_SERVICE);
                                if (pm != null) {
                                    // A partial wake lock keeps the CPU running during the merge
                                    // even with the screen off; it is acquired without a timeout
                                    // and released in the finally block.
                                    mergeWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "airdream:offline_merge");
                                    mergeWakeLock.acquire();
                                }
                            }
                            // The listener and EDF path captured above are handed to mergeData
                            // together with the downloaded file bean.
                            handlerRef.mergeData(offlineFileBean, listenerRef, mergePath);

                        } finally {
                            // 释放WakeLock
                            if (mergeWakeLock != null && mergeWakeLock.isHeld()) {
                                mergeWakeLock.release();
                            }

                            if (downloadRef != null) {
                                downloadRef.stopThread();
                            }



                            // Clears the field from the pool thread only while it still refers to
                            // this merge's download runnable.
                            clearDownloadRunnableRefIfSame(downloadRef);

                        }
                    });
                    return;
                }
                // Reached only when the listener was cleared while waiting for EDF generation to
                // end.
                Log.w(TAG, "onFinish: 等待EDF生成期间同步已取消，跳过后续处理");

            }
        });
        downLoadOfflineDataRunnable.start();
    }


    public boolean isPauseRealTimeEEG() {
        return pauseRealTimeEEG;
    }

    /**
     * Written from merge callbacks on other threads, which is why the field is volatile.
     */
    public void setPauseRealTimeEEG(boolean pauseRealTimeEEG) {
        this.pauseRealTimeEEG = pauseRealTimeEEG;
    }


    /**
     * Non-null from startDataMerge until the merge finishes, fails or is cancelled; startDataMerge
     * uses it as the in-progress guard.
     */
    private volatile DownLoadOfflineDataRunnable downLoadOfflineDataRunnable;

    public void clearDownloadRunnableRef() {
        // Clears the guard unconditionally, unlike clearDownloadRunnableRefIfSame, so a running
        // merge no longer blocks a new startDataMerge.
        downLoadOfflineDataRunnable = null;
    }

    /**
     * Compares by identity: if a newer merge has already stored its own runnable, the finishing
     * pool thread leaves it in place. The method is synchronized, so the test and the clear happen
     * as one step for callers of this method.
     */
    private synchronized void clearDownloadRunnableRefIfSame(DownLoadOfflineDataRunnable ref) {
        if (downLoadOfflineDataRunnable == ref) {
            downLoadOfflineDataRunnable = null;
        }
    }

    /**
     * 取消合并离线数据
     */
    public void cancelDataMerge() {

        // 清空离线数据队列
        MessageOfflineDataQueue.getInstance().clear();

        // Both interrupt and stopThread are called on the running download, and only when a merge
        // is in progress.
        if (null != downLoadOfflineDataRunnable) {
            downLoadOfflineDataRunnable.interrupt();
            downLoadOfflineDataRunnable.stopThread();
        }



        if (null != mOfflineHandler) {
            // Cancels the handler of the latest merge, even if that merge has already finished.
            mOfflineHandler.cancelMerge();
        }
        // Nulling the listener makes a pending onFinish skip its work, and nulling the runnable
        // lets a new merge start at once; no failure callback is sent for a cancel.
        mDataMergeListener = null;
        downLoadOfflineDataRunnable = null;
    }

    @Override
    public void checkSignalQuality(int mode, int batch, String uid, final SignalCheckCallback signalCheckListener) {
        if (!ensureAuth()) return;
        // The wait and the check run on the pool, so this method returns at once and the result
        // arrives on a pool thread.
        SdkThreadManager.getInstance().executeRunnable(() -> {
            try {
                // mode is the delay in seconds before the check, so mode 3 waits 3000 ms; an
                // interrupt ends the wait early and the check still runs.
                Thread.sleep(mode * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean checkResult = FlexNativeInterface.checkSignal();
            if (signalCheckListener != null) {
                // On success the data argument is null; on failure it is a one-element array
                // holding 0.0.
                signalCheckListener.onResult(checkResult, checkResult ? null : new float[1]);
            }
        });

    }

    @Override
    public int writeAnnotation(long timeNs, long rtcMs, String text) {
        if (!ensureAuth()) return -1;
        // Returns the native result unchanged, or -1 when not authorized.
        return NativeInterface.writeAnnotation(timeNs, rtcMs, text);
    }

    @Override
    public void addEvent(Date startTime, Date endTime, String eventName) {
        if (!ensureAuth()) return;
        BleConnectSDK.getInstance().addEvent(startTime, endTime, eventName);
    }

    @Override
    public void setBleConnectionPriority(int mode) {
        if (!ensureAuth()) return;
        BleConnectSDK.getInstance().setBleConnectionPriority(mode);
    }

    @Override
    public int getBattery() {
        if (!ensureAuth()) return -1;
        return BleConnectSDK.getInstance().getBattery();
    }

    @Override
    public int getBodyPosition() {
        if (!ensureAuth()) return -1;
        return BleConnectSDK.getInstance().getBodyPosition();
    }

    @Override
    public int getDeviceRssi() {
        if (!ensureAuth()) return -1;
        return BleConnectSDK.getInstance().getDeviceRssi();
    }

    @Override
    public String getPackageLossRate() {
        if (!ensureAuth()) return null;
        return BleConnectSDK.getInstance().getPackageLossRate();
    }

    @Override
    public int getPackageMode() {
        if (!ensureAuth()) return -1;
        return BleConnectSDK.getInstance().getPackageMode();
    }

    @Override
    public void startRecord(String userId, UserInfoBean userInfoBean, SchemeInfoBean schemeInfoBean, final RecordListener recordListener) {
        if (!ensureAuth()) return;
        // Replaces any listener set earlier through setRecordListener.
        mRecordListener = recordListener;
        // The sleep scheme picks the state machine type: SCHEME_ALL starts ALL, SCHEME_1 FADEOUT
        // and SCHEME_2 DEEP, with getSleepCnt as the minutes. A null bean or any other scheme
        // starts no state machine, and recording still begins.
        if (null != schemeInfoBean) {
            int minutes = schemeInfoBean.getSleepCnt();
            if (schemeInfoBean.getSleepScheme() == SleepSchemeType.SCHEME_ALL.getValue()) {
                FSMManage.getInstance().startFSM(FSMType.ALL, minutes);
            } else if (schemeInfoBean.getSleepScheme() == SleepSchemeType.SCHEME_1.getValue()) {
                FSMManage.getInstance().startFSM(FSMType.FADEOUT, minutes);
            } else if (schemeInfoBean.getSleepScheme() == SleepSchemeType.SCHEME_2.getValue()) {
                FSMManage.getInstance().startFSM(FSMType.DEEP, minutes);
            }

        }

        // userInfoBean is dereferenced here, so it must not be null; its name, birthday and sex go
        // to the BLE layer along with userId.
        BleConnectSDK.getInstance().startRecord(userId, userInfoBean.getName(), userInfoBean.getBirthday(), userInfoBean.getSex(), new StorageListener() {
            @Override
            public void onAutoStopRecord() {
                // Stops every state machine through FSMType.ALL, whichever type was started.
                FSMManage.getInstance().stopFsm(FSMType.ALL);
                isStartFsm = false;
                if (null != mRecordListener) {
                    mRecordListener.onAutoStopRecord();
                }
            }

            @Override
            public void onRecordFailure(RecordEventCode errorCode) {
                FSMManage.getInstance().stopFsm(FSMType.ALL);
                if (null != mRecordListener) {
                    mRecordListener.onRecordFailure(errorCode);
                }
            }

            @Override
            public void onRecording() {
                if (null != mRecordListener) {
                    mRecordListener.onRecording();
                }
            }

            @Override
            public void onStartRecord(String filePath) {
                if (null != mRecordListener) {
                    mRecordListener.onStartRecord(filePath);
                }
            }

            @Override
            public void onStopRecord() {
                FSMManage.getInstance().stopFsm(FSMType.ALL);
                isStartFsm = false;
                if (null != mRecordListener) {
                    // Passes whether the session was opened through reconnectBleDevice.
                    mRecordListener.onStopRecord(isExistOfflineData);
                }
            }
        });
    }

    @Override
    public void stopRecord() {
        if (!ensureAuth()) return;
        BleConnectSDK.getInstance().stopRecord();
    }

    public void setFsmSleepBeforeListener(FsmSleepBeforeListener fsmSleepBeforeListener) {
        SleepManager.getInstance().setFsmSleepBeforeListener(fsmSleepBeforeListener);
    }

    public void setFsmSleepStageListener(FsmSleepStageListener fsmSleepStageListener) {
        SleepManager.getInstance().setFsmSleepStageListener(fsmSleepStageListener);
    }


    public void setFsmSleepDeepListener(FsmSleepDeepListener fsmSleepDeepListener) {
        SleepManager.getInstance().setFsmSleepDeepListener(fsmSleepDeepListener);
    }

    /**
     * 离线数据信息
     */
    public class OfflineDataInfo {
        /**
         * OfflineDataInfo is a non-static inner class, so each instance holds a reference to an
         * AppSDK and must be created through one.
         */
        String uid;
        String filePath;
        int order;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }


    static {
        // Loads the native library when the class is first initialized, before getInstance or any
        // native call from this class can run.
        System.loadLibrary("ldp_1780933006.");
    }

    public boolean initSDK(Context appContext) {
        // The shared helpers are initialized first and the state machine and BLE layer last; a
        // false return leaves the earlier steps in place.
        BaseApplication.init(appContext);
        MMKVUtil.init(appContext);
        SdkThreadManager.getInstance().initThreadPool();
        FlexNativeInterface.init();
        int initResult;
        try {
            // A negative result or an IOException from the state machine makes initSDK return
            // false before the BLE layer is set up.
            initResult = FSMManage.getInstance().initFSM(appContext);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (initResult < 0) {
            return false;
        }
        boolean bleInitResult = BleConnectSDK.getInstance().init(appContext);
        if (!bleInitResult) {
            return false;
        }
        return true;
    }

    public void sendDataPull(boolean needContinue) {
        if (!ensureAuth()) return;
        BleConnectSDK.getInstance().sendDataPull(needContinue);
    }


    public void release() {
        // closeDevice returns early without authorization, but the state machine is released
        // either way.
        closeDevice();
        FSMManage.getInstance().releaseFSM();
    }

    @Override
    public void closeDevice() {
        if (!ensureAuth()) return;
        BleDiagLog.d(TAG, "closeDevice request");
        BleConnectSDK.getInstance().closeDevice();
    }



}
