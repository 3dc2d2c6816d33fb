/*
 * Drives a Bluetooth LE device connection as a state machine whose definition string comes from
 * NativeInterface.getConnectFSMStr. Callers of the BaseFSM methods pass method names, which are
 * resolved by reflection to private no-argument methods here: names ending in _FSM are actions and
 * names ending in _FSMC are conditions. Actions write the permission flags, manufacturer, device
 * type, pull result and timestamps into fields that later conditions read, and all device work
 * goes through the StateListener. A successful path starts EEGHandlerRunnable unpacking with a
 * mode for each device type and then calls connectSuccess; failure paths call connectFailure, some
 * after closing the device and unbinding the service. Without a listener, actions skip their calls
 * and listener-backed conditions return false.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.ble;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.cyteria.common.base.BaseApplication;
import com.cyteria.common.util.MyLog;
import com.cyteria.net.oss.SDKLogManager;

import valnotix.sdk.core.bleDeviceSdk.fsm.comon.BaseFSM;
import valnotix.sdk.core.bleDeviceSdk.sdklib.BleDiagLog;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StateListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.storage.EEGHandlerRunnable;
import valnotix.sdk.core.bleDeviceSdk.sdklib.utils.AppUtil;
import valnotix.sdk.core.natives.NativeInterface;

import java.lang.reflect.InvocationTargetException;

/**
 * All machine state lives in instance fields, and reflection always targets getInstance(), so
 * every call reaches whichever object is current, including a new one created after release().
 */
public class BleConnectFSM implements BaseFSM {
    private static BleConnectFSM instance;

    private StateListener listener;
    private final String TAG = BleConnectFSM.class.getSimpleName();

    //设备制造商
    private String deviceManufacturer;

    private BleConnectFSM() {
    }

    /**
     * Created lazily on first use and again after release() clears it; a new object starts with no
     * listener, so setStateListener must be called again.
     */
    public static BleConnectFSM getInstance() {
        if (null == instance) {
            instance = new BleConnectFSM();
        }
        return instance;
    }

    @Override
    public int executeState(String methodName) {
        try {
            // Reflection from inside this class may invoke its private methods; returns 0 on
            // success and -1 when the name is unknown or the invoked method throws, because the
            // exception arrives wrapped in InvocationTargetException.
            getInstance().getClass().getDeclaredMethod(methodName).invoke(getInstance());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public Boolean executeCondition(String methodName) {
        try {
            // Returns the condition's Boolean result, or null when the method is missing or
            // throws; a void action name also yields null, because invoke returns null for void
            // methods.
            return (Boolean) getInstance().getClass().getDeclaredMethod(methodName).invoke(getInstance());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getFsmXml() {
        return NativeInterface.getConnectFSMStr();
    }

    @Override
    public void release() {
        // Only drops the static reference; the old object keeps its fields and its listener but is
        // no longer reached through getInstance().
        instance = null;
    }

    @Override
    public void onAbnormalExit() {
        print("onAbnormalExit");
        // Any exception thrown by the listener is printed and swallowed, so an abnormal exit never
        // propagates a listener error.
        try {
            if (null != listener) {
                listener.connectFailure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /******************************************条件函数*****************************************************/

    /**
     * 超时
     */
    private long lastExecuteTime = 0;
    /**
     * startTime anchors the 15000 ms timeout window and lastExecuteTime the short retry interval;
     * both hold System.currentTimeMillis values and init_FSM resets both to 0.
     */
    private long startTime = 0;

    private final long TIMEOUT = 15000;

    private boolean timeout_FSMC() {
        // Requires a preceding state to have set startTime: with the 0 left by init_FSM the
        // elapsed time exceeds 15000 at once. Math.abs keeps a clock set backwards from producing
        // a negative gap.
        if (Math.abs(System.currentTimeMillis() - startTime) > TIMEOUT) {
            BleDiagLog.d(TAG, "FSM timeout triggered startTime=" + startTime + " timeoutMs=" + TIMEOUT + " elapsedMs=" + Math.abs(System.currentTimeMillis() - startTime));
            // Restarting the window on each firing means a later check waits another full 15 s
            // before it reports a timeout again.
            startTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private boolean not_available_FSMC() {
        // Available only when all three flags hold; for example, Bluetooth on, location true, but
        // permission false gives not_available true.
        return !(isOpenBluetooth && isOpenLocationPermission && isOpenBluePermission);
    }

    private boolean available_FSMC() {
        return isOpenBluetooth && isOpenLocationPermission && isOpenBluePermission;
    }

    private boolean is_bind_service_FSMC() {
        if (null != listener) {
            return listener.getBindBleServiceResult();
        }
        return false;
    }

    private boolean is_find_device_FSMC() {
        if (null != listener) {
            return listener.getFindDeviceResult();
        }
        return false;
    }

    private boolean is_connected_FSMC() {
        if (null != listener) {
            return listener.isConnected();
        }
        return false;
    }

    private boolean is_hgy_FSMC() {
        // Exact, case-sensitive match; check_device_manufacturer turns an empty or null
        // manufacturer into "HGY", so this condition holds by default.
        return "HGY".equals(deviceManufacturer);
    }

    private boolean is_zy_FSMC() {
        return "ZY".equals(deviceManufacturer);
    }

    private boolean is_bm01_FSMC() {
        return "BM01".equals(zyDeviceType);
    }

    private boolean is_bm03_FSMC() {
        return "BM03".equals(zyDeviceType);
    }

    private boolean is_bm05_FSMC() {
        return "BM05".equals(zyDeviceType);
    }

    private boolean is_bm05b_FSMC() {
        // Covers both BM05B variants; bm05b_unpack_mode_FSM then picks the unpack mode from the
        // exact string.
        return "BM05BF".equals(zyDeviceType) || "BM05BU".equals(zyDeviceType);
    }

    private boolean is_bm07_FSMC() {
        return "BM07".equals(zyDeviceType);
    }

    private boolean is_bm09_FSMC() {
        TextUtils.equals("BM09", zyDeviceType);
        return "BM09".equals(zyDeviceType);
    }

    private boolean received_message_FSMC() {
        if (null != listener) {
            return listener.isReceiveMessage();
        }
        return false;
    }

    /**
     * Written in this class only by parse_message_FSM and init_FSM, and read by the pull_success
     * and pull_failure conditions.
     */
    boolean isPullSuccess = false;

    private boolean pull_success_FSMC() {
        return isPullSuccess;
    }

    private boolean pull_failure_FSMC() {
        return !isPullSuccess;
    }

    private boolean over_6s_FSMC() {
        // Holds once more than 1000 ms have passed since lastExecuteTime, which the connect, query
        // and pull actions refresh on every entry.
        long nDiff = Math.abs(System.currentTimeMillis() - lastExecuteTime);
        return nDiff > 1000;
    }

    private boolean over_2s_FSMC() {
        // Same measure as over_6s_FSMC but with a 2000 ms threshold.
        long nDiff = Math.abs(System.currentTimeMillis() - lastExecuteTime);
        return nDiff > 2000;
    }

    /**
     * Always true, giving the machine an unconditional transition.
     */
    private boolean true_FSMC() {
        return true;
    }

    /**********************************************状态函数*******************************************************/

    /**
     * 初始化
     */
    private boolean isInitQueryStartTime = false;
    private boolean isInitQueryHgyStartTime = false;
    private boolean isInitStartPullStartTime = false;

    /**
     * Resets every flag and timer for a fresh attempt; zyDeviceType and the listener are left as
     * they are.
     */
    private void init_FSM() {
        isOpenBluePermission = false;
        isOpenLocationPermission = false;
        isOpenBluetooth = false;
        isActivityReady = false;
        deviceManufacturer = "";
        isPullSuccess = false;
        lastExecuteTime = 0;
        startTime = 0;
        isInitQueryStartTime = false;
        isInitQueryHgyStartTime = false;
        isInitStartPullStartTime = false;

        print("init_FSM");
    }

    /**
     * 检查蓝牙权限，是否打开
     */
    private boolean isActivityReady = false;
    private boolean isOpenBluePermission = false;
    private boolean isOpenLocationPermission = false;
    private boolean isOpenBluetooth = false;

    private void check_bluetooth_FSM() {
        print("check_bluetooth_FSM");
        Activity currentActivity = BaseApplication.getCurrentActivity();
        // With no foreground Activity it returns early, leaving the three permission flags at
        // their current values, which are false after init_FSM, so not_available_FSMC holds.
        isActivityReady = currentActivity != null;
        if (!isActivityReady) {
            print("check_bluetooth_FSM currentActivity is null");
            return;
        }

        // Takes the Bluetooth permission flag from
        // PermissionManage.checkStorageRequiredPermission.
        isOpenBluePermission = PermissionManage.checkStorageRequiredPermission(currentActivity);

        // On API 31 and later location is treated as satisfied without checking GPS status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //12
            isOpenLocationPermission = true;
        } else {
            isOpenLocationPermission = AppUtil.getGpsStatus(BaseApplication.getContext());
        }

        // Builds a new BluetoothControl on each check just to read whether the adapter is enabled.
        isOpenBluetooth = new BluetoothControl(BaseApplication.getContext()).isBlueEnabled();
        BleDiagLog.d(TAG, "check_bluetooth result permission=" + isOpenBluePermission
            + " location=" + isOpenLocationPermission + " bluetooth=" + isOpenBluetooth);
    }

    /**
     * 提示打开蓝牙
     */
    private void prompt_open_bluetooth_FSM() {
        print("prompt_open_bluetooth_FSM");
        // Checks run in order: Activity, permission, location, then Bluetooth; the first failure
        // reports connectFailure and stops, and if all pass nothing is reported.
        if (!isActivityReady) {
            if (null != listener) {
                listener.connectFailure();
            }
            return;
        }

        if (!isOpenBluePermission) {
            if (null != listener) {
                listener.connectFailure();
            }
            return;
        }

        if (!isOpenLocationPermission) {
            if (null != listener) {
                listener.connectFailure();
            }
            return;
        }

        if (!isOpenBluetooth) {
            if (null != listener) {
                listener.connectFailure();
            }
        }
    }

    /**
     * 获取设备制造商    zy、hgy
     */
    private void check_device_manufacturer_FSM() {
        print("check_device_manufacturer_FSM");
        if (null != listener) {
            deviceManufacturer = listener.getDeviceManufacturer();
        }

        // Both a null and an empty manufacturer from the listener fall back to "HGY".
        if (TextUtils.isEmpty(deviceManufacturer)) {
            deviceManufacturer = "HGY";
        }
    }

    private String zyDeviceType;

    private void check_device_type_FSM() {
        print("check_device_type_FSM");
        if (null != listener) {
            // The listener's value is stored as returned; a null type makes every is_bm condition
            // false. "BM01" is used only when there is no listener.
            zyDeviceType =  listener.getZYDeviceType();
        }else {
            zyDeviceType =  "BM01";
        }
        MyLog.diag("DIAG_CONN", "check_device_type 设备类型 type=[" + zyDeviceType + "]");

    }

    private void check_device_type_2_FSM() {
        print("check_device_type_2_FSM");
        if (null != listener) {
            zyDeviceType =  listener.getZYDeviceType();
        }else {
            zyDeviceType =  "BM01";
        }
        MyLog.diag("DIAG_CONN", "check_device_type_2 设备类型 type=[" + zyDeviceType + "]");
        // Same as check_device_type_FSM, but also sends the diagnostic line through SDKLogManager.
        SDKLogManager.getInstance().sendLog(TAG, "DIAG_CONN check_device_type_2 设备类型 type=[" + zyDeviceType + "]");
    }


    private void bind_ble_service_FSM() {
        print("bind_ble_service_FSM");
        // Starts the 15 s window for the bind step, and closes any running device search before
        // binding.
        startTime = System.currentTimeMillis();
        if (null != listener) {
            listener.closeFindDevice();
            listener.bindBleService();
        }
    }


    /**
     * 提示绑定蓝牙服务超时
     */
    private void prompt_bind_service_timeout_FSM() {
        print("prompt_bind_service_timeout_FSM");
        if (null != listener) {
            listener.connectFailure();
        }
    }

    /**
     * 开始查找设备
     */
    private void find_device_FSM() {
        print("find_device_FSM");
        // Restarts the timeout window, so the search gets its own 15 s.
        startTime = System.currentTimeMillis();
        if (null != listener) {
            listener.findDevice();
        }
    }

    /**
     * 提示查找设备超时
     */
    private void prompt_find_device_timeout_FSM() {
        print("prompt_find_device_timeout_FSM");
        // The search is closed before failure is reported, so the listener is not left scanning.
        if (null != listener) {
            listener.closeFindDevice();
        }

        if (null != listener) {
            listener.connectFailure();
        }
    }

    /**
     * 连接设备
     */
    private void connect_device_FSM() {
        print("connect_device_FSM");
        // Sets both timers, giving the connect step a fresh 15 s window and a retry baseline for
        // the over_ conditions.
        startTime = System.currentTimeMillis();
        lastExecuteTime = System.currentTimeMillis();
        if (null != listener) {
            listener.connectDevice();
        }
    }

    /**
     * 发送查询命令
     */
    private void send_query_command_FSM() {
        print("send_query_command_FSM");
        // The start time is set only on the first entry after init_FSM, so repeated query attempts
        // share one 15 s window while lastExecuteTime moves on each send.
        if (!isInitQueryStartTime) {
            isInitQueryStartTime = true;
            startTime = System.currentTimeMillis();
        }
        lastExecuteTime = System.currentTimeMillis();
        if (null != listener) {
            listener.sendQueryCommand();
        }
    }

    /**
     * 发送查询命令 HGY
     */
    private void send_query_command_hgy_FSM() {
        print("send_query_command_hgy_FSM");
        // A separate flag gives the HGY query its own single start time, independent of the other
        // query path.
        if (!isInitQueryHgyStartTime) {
            isInitQueryHgyStartTime = true;
            startTime = System.currentTimeMillis();
        }
        lastExecuteTime = System.currentTimeMillis();
        if (null != listener) {
            listener.sendQueryCommandHyg();
        }
    }

    /**
     * 提示查询超时
     */
    private void prompt_query_timeout_FSM() {
        print("prompt_query_timeout_FSM");
        // Teardown order is close the device, unbind the service, then report failure.
        if (null != listener) {
            listener.closeDevice();
            listener.unbindBleService();
            listener.connectFailure();
        }
    }

    /**
     * BM05 设置算法参数
     */
    private void set_bm05_param_FSM() {
        // The parameter-setting actions only log; they send nothing to the device.
        print("set_bm05_param_FSM");
    }

    /**
     * BM03 设置算法参数
     */
    private void set_bm03_param_FSM() {
        print("set_bm03_param_FSM");
    }

    /**
     * BM05B 设置算法参数
     */
    private void set_bm05b_param_FSM() {
        print("set_bm05b_param_FSM");
    }

    /**
     * BM07 设置算法参数
     */
    private void set_bm07_param_FSM() {
        print("set_bm07_param_FSM");
    }

    /**
     * BM09 设置算法参数
     */
    private void set_bm09_param_FSM() {
        print("set_bm09_param_FSM");
    }

    /**
     * BM01 设置算法参数
     */
    private void set_bm01_param_FSM() {
        print("set_bm01_param_FSM");
    }

    /**
     * bm05 启动算法数据拆包
     */
    private void bm05_unpack_mode_FSM() {
        print("bm05_unpack_mode_FSM");
        // Unpacking starts with mode 4 before connectSuccess, so it is already running when the
        // listener is told.
        EEGHandlerRunnable.getInstance().startUnpack(true, 4);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    /**
     * bm03 启动算法数据拆包
     */
    private void bm03_unpack_mode_FSM() {
        print("bm03_unpack_mode_FSM");
        EEGHandlerRunnable.getInstance().startUnpack(true, 3);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    /**
     * bm05b 启动算法数据拆包
     */
    private void bm05b_unpack_mode_FSM() {
        print("bm05b_unpack_mode_FSM");
        int mode = 7;
        // Mode 7 applies to every type other than "BM05BU", which gets 8; for example, "BM05BF"
        // starts unpacking with 7.
        if("BM05BU".equals(zyDeviceType)){
            mode = 8;
        }
        EEGHandlerRunnable.getInstance().startUnpack(true, mode);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    /**
     * bm07 启动算法数据拆包
     */
    private void bm07_unpack_mode_FSM() {
        print("bm07_unpack_mode_FSM");
        EEGHandlerRunnable.getInstance().startUnpack(true, 5);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    /**
     * bm09 启动算法数据拆包
     */
    private void bm09_unpack_mode_FSM() {
        print("bm09_unpack_mode_FSM");
        EEGHandlerRunnable.getInstance().startUnpack(true, 6);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    /**
     * bm01 启动算法数据拆包
     */
    private void bm01_unpack_mode_FSM() {
        print("bm01_unpack_mode_FSM");
        EEGHandlerRunnable.getInstance().startUnpack(true, 2);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    /**
     * 启动算法数据拆包
     */
    private void start_hgy_unpack_FSM() {
        print("start_hgy_unpack_FSM");
        // The HGY path starts unpacking with mode 1 and then reports success.
        EEGHandlerRunnable.getInstance().startUnpack(true, 1);
        if (null != listener) {
            listener.connectSuccess();
        }
    }

    private void start_zy_unpack_FSM() {
        // Only logs; for that path success is reported by the per-type unpack actions.
        print("start_zy_unpack_FSM");
    }



    /**
     * 提示连接超时
     */
    private void prompt_connect_timeout_FSM() {
        print("prompt_connect_timeout_FSM");
        if (null != listener) {
            listener.closeDevice();
            listener.unbindBleService();
            listener.connectFailure();
        }
    }

    /**
     * 发送开始拉取数据命令
     */
    private void send_pull_command_FSM() {
        print("send_pull_command_FSM");
        // Like the query actions, the pull window starts only on the first entry, and each retry
        // refreshes lastExecuteTime.
        if (!isInitStartPullStartTime) {
            isInitStartPullStartTime = true;
            startTime = System.currentTimeMillis();
        }
        lastExecuteTime = System.currentTimeMillis();
        if (null != listener) {
            listener.sendPullCommand();
        }
    }

    /**
     * 提示发送拉取命令超时
     */
    private void prompt_send_pull_command_timeout_FSM() {
        print("prompt_send_pull_command_timeout_FSM");
        if (null != listener) {
            listener.closeDevice();
            listener.unbindBleService();
            listener.connectFailure();
        }
    }

    /**
     * 解析返回内容
     */
    private void parse_message_FSM() {
        print("parse_message_FSM");
        // Stores the listener's pull result for pull_success_FSMC and pull_failure_FSMC; with no
        // listener it counts as failure.
        isPullSuccess = listener != null ? listener.getPullResult() : false;
    }

    /**
     * 提示数据异常
     */
    private void prompt_data_abnormal_FSM() {
        print("prompt_data_abnormal_FSM");
        // Uses the same close, unbind, then report sequence as the timeout prompts.
        if (null != listener) {
            listener.closeDevice();
            listener.unbindBleService();
            listener.connectFailure();
        }
    }

    private void prompt_connect_failure_FSM() {
        // Reports failure without closing the device or unbinding the service.
        print("prompt_connect_failure_FSM");
        if (null != listener) {
            listener.connectFailure();
        }
    }

    /**
     * 不操作
     */
    private void finish_FSM() {
        // Terminal action that only logs.
        print("finish_FSM");
    }

    private void print(String state) {
        // Routes every state log through BleDiagLog with an "FSM state=" prefix.
        BleDiagLog.d(TAG, "FSM state=" + state);
    }
}
