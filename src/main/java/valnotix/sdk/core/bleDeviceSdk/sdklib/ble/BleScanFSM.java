/*
 * Runs a Bluetooth LE scan as a state machine whose definition string comes from
 * NativeInterface.getScanFSMStr, with callers naming private methods that are invoked by
 * reflection: _FSM actions and _FSMC conditions. Actions check the Activity, permission, location
 * and Bluetooth state, start the scan and handle its timeout, and every failure is reported
 * through ScanStateListener.finish with its own ScanResultEvent. The print helper and
 * onAbnormalExit do nothing, so this machine writes no logs.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.ble;

import android.app.Activity;
import android.os.Build;

import com.cyteria.common.base.BaseApplication;

import valnotix.sdk.core.bleDeviceSdk.fsm.comon.BaseFSM;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ScanResultEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ScanStateListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.utils.AppUtil;
import valnotix.sdk.core.natives.NativeInterface;

import java.lang.reflect.InvocationTargetException;

public class BleScanFSM implements BaseFSM {
    private static BleScanFSM instance;

    private ScanStateListener listener;
    private final String TAG = BleScanFSM.class.getSimpleName();

    private BleScanFSM() {
    }

    public static BleScanFSM getInstance() {
        if (null == instance) {
            instance = new BleScanFSM();
        }
        return instance;
    }

    /**
     * Returns 0 on success and -1 when the method is missing or throws; void actions give null
     * from invoke, which is discarded here.
     */
    @Override
    public int executeState(String methodName) {
        try {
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
            return (Boolean) getInstance().getClass().getDeclaredMethod(methodName).invoke(getInstance());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getFsmXml() {
        return NativeInterface.getScanFSMStr();
    }

    @Override
    public void release() {
        // Drops only the static reference; the next getInstance() builds a new object with no
        // listener.
        instance = null;
    }

    /**
     * Does nothing, so an abnormal exit sends no finish event to the listener.
     */
    @Override
    public void onAbnormalExit() {
    }

    public void setStateListener(ScanStateListener listener) {
        this.listener = listener;
    }

    /******************************************条件函数*****************************************************/

    /**
     * 超时
     */
    private long startTime = 0;

    private final long TIMEOUT = 15000;

    private boolean timeout_FSMC() {
        // Fires once more than 15000 ms have passed since find_device_FSM set startTime, then
        // restarts the window; the 0 from init_FSM makes it fire at once.
        if (Math.abs(System.currentTimeMillis() - startTime) > TIMEOUT) {
            startTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private boolean not_available_FSMC() {
        return !(isOpenBluetooth && isOpenLocationPermission && isOpenBluePermission);
    }

    private boolean available_FSMC() {
        return isOpenBluetooth && isOpenLocationPermission && isOpenBluePermission;
    }

    boolean isPullSuccess = false;

    private boolean true_FSMC() {
        return true;
    }

    /**********************************************状态函数*******************************************************/

    /**
     * 初始化
     */

    private void init_FSM() {
        // Resets the flags and timer for a new scan; the listener is kept.
        isOpenBluePermission = false;
        isOpenLocationPermission = false;
        isOpenBluetooth = false;
        isActivityReady = false;
        isPullSuccess = false;
        startTime = 0;
        print("init_FSM");
    }


    /**
     * 检查蓝牙权限，是否打开
     */
    private boolean isActivityReady;
    private boolean isOpenBluePermission;
    private boolean isOpenLocationPermission;
    private boolean isOpenBluetooth;

    private void check_bluetooth_FSM() {
        print("check_bluetooth_FSM");
        Activity currentActivity = BaseApplication.getCurrentActivity();
        isActivityReady = currentActivity != null;
        if (!isActivityReady) {
            print("check_bluetooth_FSM currentActivity is null");
            return;
        }

        // Uses checkRequiredPermission, while the connect machine uses
        // checkStorageRequiredPermission.
        isOpenBluePermission = PermissionManage.checkRequiredPermission(currentActivity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //12
            isOpenLocationPermission = true;
        } else {
            isOpenLocationPermission = AppUtil.getGpsStatus(BaseApplication.getContext());
        }

        isOpenBluetooth = new BluetoothControl(BaseApplication.getContext()).isBlueEnabled();
    }

    /**
     * 提示打开蓝牙
     */
    private void prompt_open_bluetooth_FSM() {
        print("prompt_open_bluetooth_FSM");
        // Each failed check maps to its own event: no Activity gives EVENT_6, permission EVENT_1,
        // location EVENT_2 and Bluetooth off EVENT_3; only the first failure is reported.
        if (!isActivityReady) {
            if (null != listener) {
                listener.finish(ScanResultEvent.EVENT_6);
            }
            return;
        }

        if (!isOpenBluePermission) {
            if (null != listener) {
                listener.finish(ScanResultEvent.EVENT_1);
            }
            return;
        }

        if (!isOpenLocationPermission) {
            if (null != listener) {
                listener.finish(ScanResultEvent.EVENT_2);
            }
            return;
        }

        if (!isOpenBluetooth) {
            if (null != listener) {
                listener.finish(ScanResultEvent.EVENT_3);
            }
        }
    }


    /**
     * 开始查找设备
     */
    private void find_device_FSM() {
        print("find_device_FSM");
        // Sets startTime first, so the scan gets a full 15 s window.
        startTime = System.currentTimeMillis();
        if (null != listener) {
            listener.startScan();
        }
    }

    /**
     * 提示查找设备超时
     */
    private void prompt_find_device_timeout_FSM() {
        print("prompt_find_device_timeout_FSM");
        // The scan is stopped before EVENT_4 is reported.
        if (null != listener) {
            listener.closeScan();
        }

        if (null != listener) {
            listener.finish(ScanResultEvent.EVENT_4);
        }
    }

    /**
     * 不操作
     */
    private void finish_FSM() {
        print("finish_FSM");
    }

    /**
     * Empty, so every state log call here does nothing.
     */
    private void print(String state) {
    }
}
