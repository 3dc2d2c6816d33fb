/*
 * Wraps the Android BLE scanner in three scan modes that share one ScanCallback. Each public start
 * method sets targetName and headbandsOnly, then start() launches or relaunches the scan. handle()
 * filters each result by those two fields before passing it on to the listener. start and stop are
 * synchronized, and the scanning flag keeps a stop from running twice.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

/**
 * BLE scanning for the SDK. startScanBluetoothDevice() looks for the headbands (names with "Flex",
 * "FLEX" or "AirDream"), startScanAllBtDevice() reports every device, and
 * startScanBluetoothDevice(name) looks for one device by name and keeps it (getDevice). Results go
 * to the RFStarManageListener.
 */
@SuppressLint("MissingPermission")
public class BluetoothControl {

    /** Scan events. */
    public interface RFStarManageListener {
        /**
         * Called for each result that passes handle's filter. In name mode this also includes
         * devices whose name does not match.
         */
        void RFStartBLEManageListener(ScanResult scanResult);

        void RFStartBLEManageStartScan();

        void RFStartBLEManageStopScan();
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private volatile RFStarManageListener listener;
    private volatile BluetoothDevice device;
    private volatile String targetName;
    private volatile boolean headbandsOnly;
    /**
     * Only read and written inside the synchronized start and stop, so it does not need to be
     * volatile.
     */
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handle(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Ends the scan through the normal stop path, so the listener still gets
            // RFStartBLEManageStopScan after a failure.
            stopScanBluetoothDevice();
        }
    };

    public BluetoothControl(Context context) {
        this.context = context;
        BluetoothAdapter a = null;
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                a = manager.getAdapter();
            }
        }
        // Stays null when the context or the BluetoothManager is missing; isBlueEnabled then
        // answers false and no scan can start.
        this.adapter = a;
    }

    public boolean isBlueEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothAdapter getBleAdapter() {
        return adapter;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    /** The device found by startScanBluetoothDevice(name), or null. */
    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRFStartBLEManagerListener(RFStarManageListener listener) {
        this.listener = listener;
    }

    /** Scans for the headbands. */
    public void startScanBluetoothDevice() {
        targetName = null;
        headbandsOnly = true;
        start();
    }

    /** Scans for the device with this name; getDevice() gives it once seen. */
    public void startScanBluetoothDevice(String name) {
        targetName = name;
        headbandsOnly = false;
        // Clears the previous match, so getDevice() returns null until this name is seen again.
        device = null;
        start();
    }

    /** Scans for every device. */
    public void startScanAllBtDevice() {
        targetName = null;
        headbandsOnly = false;
        start();
    }

    public synchronized void stopScanBluetoothDevice() {
        if (!scanning) {
            return;
        }
        // Cleared before stopScan, so a second call (for example from onScanFailed) returns early
        // and the stop callback fires only once.
        scanning = false;
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                // stopScan can throw, for example when Bluetooth was switched off mid-scan; the
                // exception is swallowed so the listener is still told.
                scanner.stopScan(scanCallback);
            } catch (RuntimeException ignored) {
            }
        }
        RFStarManageListener l = listener;
        if (l != null) {
            l.RFStartBLEManageStopScan();
        }
    }

    private synchronized void start() {
        // Returns without calling RFStartBLEManageStartScan, so the caller gets no signal that
        // nothing started.
        if (!isBlueEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // A restart with new filter fields stops the running scan first; no stop callback is sent
        // for that stop.
        if (scanning) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException ignored) {
            }
        }
        scanning = true;
        scanner.startScan(scanCallback);
        RFStarManageListener l = listener;
        if (l != null) {
            l.RFStartBLEManageStartScan();
        }
    }

    private void handle(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return;
        }
        String name = result.getDevice().getName();
        // In name mode every result still reaches the listener, and a match only records the
        // device: target "FLEX-01" sets device on "FLEX-01" but also forwards "Other".
        if (targetName != null) {
            if (targetName.equals(name)) {
                device = result.getDevice();
            }
        } else if (headbandsOnly && (TextUtils.isEmpty(name)
                || !(name.contains("Flex") || name.contains("FLEX") || name.contains("AirDream")))) {
            // Headband mode drops nameless devices, and the check is case sensitive: "Flex-A" and
            // "FLEX-B" pass, but "flex-c" does not.
            return;
        }
        RFStarManageListener l = listener;
        if (l != null) {
            l.RFStartBLEManageListener(result);
        }
    }
}
