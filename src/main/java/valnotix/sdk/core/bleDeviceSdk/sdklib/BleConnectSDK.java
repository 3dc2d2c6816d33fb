/*
 * Coordinates a Bluetooth LE EEG device for the host app through one lazily created instance. It
 * starts and binds BleEEGService, runs scanning through BleScanFSM and connecting through
 * BleConnectFSM on their own FSMRunnable threads, and forwards recording, data, event and OTA
 * commands to the bound service. init must run first so the context, thread pool, service and
 * BluetoothControl exist. connectBleDevice then installs a StateListener whose callbacks the
 * connect FSM invokes to bind the service, find the device, connect, query and pull. A session
 * counter, advanced by connect and close, lets late callbacks from a superseded FSM be dropped.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cyteria.common.util.MyLog;

import valnotix.sdk.core.bleDeviceSdk.edfplus.AndroidApiHelper;
import valnotix.sdk.core.bleDeviceSdk.fsm.FSMRunnable;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ConnectResultType;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DeviceInfo;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.RecordEventCode;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ScanResultEvent;
import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BleConnectFSM;
import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BleEEGService;
import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BleScanFSM;
import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BluetoothControl;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ConnectListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.DataListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.EventListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ImuDataListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.QueryDeviceInfoCallback;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ScanListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ScanStateListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StateListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.StorageListener;
import valnotix.sdk.core.bleDeviceSdk.sdklib.storage.EEGHandlerRunnable;
import valnotix.sdk.core.bleDeviceSdk.sdklib.utils.AppUtil;
import com.cyteria.common.util.ByteUtil;
import valnotix.sdk.core.util.SdkThreadManager;
import com.cyteria.common.util.TimeUtil;

import java.util.Date;

public class BleConnectSDK{
	private final String TAG = "BleConnectSDK";
	private android.content.Context mContext = null;

	static {
		// Loads the native library once, when the class is first initialised; if it cannot be
		// found the JVM throws UnsatisfiedLinkError and class initialisation fails.
		System.loadLibrary("ldp_1780933006.");
	}
	/**
	 * Creates the single instance on first call. The constructor is private, so every caller
	 * shares the same scan, connect and service state.
	 */
	public static BleConnectSDK getInstance() {
		if (instance == null) {
			instance = new BleConnectSDK();
		}
		return instance;
	}
	/**
	 * Package-mode byte written into the pull commands built here; startPullDataCom with this
	 * value builds the same text as START_PULL_DATA.
	 */
	public static final byte packageMode = 0x21;
	public static final String START_PULL_DATA = "AA01D121BB";

	private static BleConnectSDK instance;

	/**
	 * When true, getDeviceManufacturer skips the device-name check and reports its first label.
	 */
	public boolean isSupportOld = false;

	/**
	 * True when the connect FSM must scan by name to learn the address because the caller gave no
	 * MAC; findDevice, closeFindDevice, getFindDeviceResult and connectDevice all branch on it.
	 */
	private boolean isUseFindDevice = false;
	
	/**
	 * Set by startPullData once the service reports status 2 after a successful connect;
	 * stopPullData halts the EEG data handler only when it is set, so repeated closes stop it at
	 * most once.
	 */
	private boolean mIsStartRecord = false;
	/**
	 * Thread bodies of the active connect FSM and scan FSM, replaced on each connect or scan and
	 * nulled once stopped.
	 */
	private FSMRunnable fsmRunnable = null;
	private FSMRunnable fsmScanRunnable = null;
	/**
	 * isConnecting spans from connectBleDevice until the session's success or failure callback or
	 * closeDevice; isConnected is only a flag, and isConnected() also requires the service status.
	 */
	private boolean isConnecting = false;
	private boolean isConnected = false;
	private boolean isScanning = false;

	private BluetoothControl blueControl = null;
	private BleEEGService bindService;
	private ScanListener mScanListener;
	private ConnectListener mConnectListener;

	private EventListener eventListener;
	private Intent eegServiceIntent;
	private boolean isBindBleService = false;
	/** 每次 connectBleDevice 递增；closeDevice 置失效。用于忽略过期的 FSM 回调 */
	private long connectSessionId = 0L;
	/**
	 * Epoch-millisecond timestamps where zero means none yet, which ageText prints as none; they
	 * feed the health policy and the diagnostics log.
	 */
	private long lastConnectStartMs = 0L;
	private long lastBleDataTimeMs = 0L;
	private long lastGattCallbackTimeMs = 0L;
	/**
	 * Time of the last markBleData log line, used to limit that log to one line per ten seconds.
	 */
	private long lastBleActivityLogMs = 0L;
	private String lastConnectReason = "";
	private String mDeviceName;
	int failTimes = 0;
	
	/**
	 * 停止并丢弃当前的连接 FSM。
	 *
	 * @param reason 诊断用原因标签
	 */
	private void stopCurrentFsm(String reason) {
		// Nulling the field after stopping means later calls of this method or stopRecord skip the
		// already stopped thread.
		if (fsmRunnable != null) {
			BleDiagLog.d(TAG, "stopCurrentFsm reason=" + reason + " session=" + connectSessionId);
			fsmRunnable.stopThread();
			fsmRunnable = null;
		}
	}
	/**
	 * ServiceConnection implementation
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BleDiagLog.d(TAG, "onServiceConnected component=" + componentName);
			// The cast assumes the binder is the service's LocalBinder, which holds only for a
			// same-process binding.
			bindService = ((BleEEGService.LocalBinder) service).getService();

			if (!bindService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				BleDiagLog.d(TAG, "onServiceConnected initialize=false");
			}

			// The bind flag is set even when initialize fails, so the connect FSM's
			// getBindBleServiceResult moves on either way; the failure is only logged.
			isBindBleService = true;
			BleDiagLog.d(TAG, "onServiceConnected isBindBleService=true bindService=" + (bindService != null));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared here; bindService keeps its reference until
			// unbindBleService runs.
			isBindBleService = false;
			BleDiagLog.d(TAG, "onServiceDisconnected component=" + componentName);
		}
	};

	private BleConnectSDK() {}

	/**
	 * SDK 初始化，初始化工作线程并启动 BleEEGService
	 * @return
	 */
	public boolean init(android.content.Context context) {
		// A null context is the only case that returns false, and nothing is set up then.
		if (context == null) {
			return false;
		}
		this.mContext = context;
		
		SdkThreadManager.getInstance().initThreadPool();
		
		if (eegServiceIntent == null) {
			eegServiceIntent = new Intent(context, BleEEGService.class);
		}
		
		// The service is started only when not already running; from Android 8.0 (API 26) a
		// background start must be a foreground start, which goes through
		// AndroidApiHelper.startForegroundCompat.
		if (!AppUtil.isServiceRunning(mContext, BleEEGService.class.getName())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AndroidApiHelper.startForegroundCompat(context, eegServiceIntent);
			} else {
				context.startService(eegServiceIntent);
			}
		}
		
		// BluetoothControl is created once and reused across later init calls.
		if (blueControl == null) {
			blueControl = new BluetoothControl(mContext);
		}

		// Resets find-device mode so a value left from an earlier connect does not carry into the
		// next FSM run.
		setUseFindDevice(false);
		
		return true;
	}

	/**
	 * 开始扫描蓝牙设备
	 * @param type 0:startScanBluetoothDevice 其他:扫描所有设备
	 * @param scanListener
	 */
	public void scanBleDevice(final int type, ScanListener scanListener) {
		BleDiagLog.d(TAG, "scanBleDevice request type=" + type + " isScanning=" + isScanning
				+ " blueControl=" + (blueControl != null));
		// The listener is replaced before the busy check, so a second call during a running scan
		// redirects that scan's results to the new listener and also sends it EVENT_5 at once.
		mScanListener = scanListener;
		if (isScanning) {
			BleDiagLog.d(TAG, "scanBleDevice ignored: already scanning type=" + type);
			mScanListener.onScanFinish(ScanResultEvent.EVENT_5);
			return;
		}
		// Set before the FSM thread starts so a concurrent call sees the scan as busy; finish,
		// closeScan and stopScan clear it.
		isScanning = true;
		
		// The FSM calls startScan to begin and finish or closeScan to end. The listener sits on
		// the BleScanFSM singleton, so each scan replaces the previous one's callbacks.
		BleScanFSM.getInstance().setStateListener(new ScanStateListener() {
			
			@Override
			public void startScan() {
				if (blueControl != null) {
					BleDiagLog.d(TAG, "scan FSM startScan type=" + type);
					// Type 0 uses startScanBluetoothDevice; any other type uses
					// startScanAllBtDevice.
					if (type == 0) {
						blueControl.startScanBluetoothDevice();
					}
					else {
						blueControl.startScanAllBtDevice();
					}
					
					blueControl.setRFStartBLEManagerListener(new BluetoothControl.RFStarManageListener() {
						
						@Override
						public void RFStartBLEManageStopScan() {
							BleDiagLog.d(TAG, "BluetoothControl stopScan callback type=" + type);
						}
						
						@Override
						public void RFStartBLEManageStartScan() {
							BleDiagLog.d(TAG, "BluetoothControl startScan callback type=" + type);
						}
						
						@Override
						public void RFStartBLEManageListener(ScanResult scanResult) {
							// Results with no device or an empty name are dropped, so listeners
							// only ever see named devices.
							if (scanResult == null)
								return;
							
							BluetoothDevice result = scanResult.getDevice();
							
							if (result == null) {
								return;
							}
							
							String name = result.getName();
							
							if (TextUtils.isEmpty(name)) {
								return;
							}
							
							BleDiagLog.d(TAG, "scan result name=" + name + " mac=" + result.getAddress() + " type=" + type);
							if (mScanListener != null) {
								mScanListener.onScanResult(result);
							}
						}
					});
				}
				else {
					BleDiagLog.d(TAG, "scan FSM startScan failed: blueControl null type=" + type);
				}
			}
			
			@Override
			public void finish(ScanResultEvent finalState) {
				BleDiagLog.d(TAG, "scan FSM finish event=" + finalState + " message=" + finalState.getMessage()
						+ " type=" + type);
				// The result listener is detached before the scan stops, so no late result reaches
				// the caller after onScanFinish.
				if (blueControl != null) {
					blueControl.setRFStartBLEManagerListener(null);
					blueControl.stopScanBluetoothDevice();
				}
				if (mScanListener != null) {
					mScanListener.onScanFinish(finalState);
				}
				isScanning = false;
			}
			
			@Override
			public void closeScan() {
				BleDiagLog.d(TAG, "scan FSM closeScan type=" + type);
				if (blueControl != null) {
					blueControl.setRFStartBLEManagerListener(null);
					blueControl.stopScanBluetoothDevice();
				}
				isScanning = false;
			}
		});
		
		fsmScanRunnable = new FSMRunnable(mContext, BleScanFSM.getInstance());
		new Thread(fsmScanRunnable).start();
		BleDiagLog.d(TAG, "scan FSM thread started type=" + type);
	}
	/**
	 * True only for a bound service whose deviceType is 7 or 8; the V2 pull command and the
	 * offline-mode stop command are sent only then.
	 */
	public boolean isBM05BType() {
		if (bindService == null)
			return false;

		int currentType = bindService.deviceType;
		return currentType == 0x07 || currentType == 0x08;
	}
	/**
	 * 停止扫描蓝牙设备
	 */
	public void stopScan() {
		// Clearing the listener first means the caller gets no onScanFinish; the FSM thread is
		// stopped and the radio scan halted.
		if (!isScanning) {
			BleDiagLog.d(TAG, "stopScan ignored: not scanning");
			return;
		}

		BleDiagLog.d(TAG, "stopScan executing");
		isScanning = false;
		mScanListener = null;
		if (fsmScanRunnable != null) {
			fsmScanRunnable.stopThread();
			fsmScanRunnable = null;
		}
		
		if (blueControl != null) {
			blueControl.setRFStartBLEManagerListener(null);
			blueControl.stopScanBluetoothDevice();
		}
	}

	/**
	 * 连接蓝牙设备
	 * @param activity 仅用于日志
	 * @param name 设备名称
	 * @param address 设备mac地址
	 * @param connectListener
	 * @return
	 */
	public synchronized boolean connectBleDevice(Activity activity, final String name, final String address, ConnectListener connectListener, final boolean isReconnect) {
		// Synchronized with closeDevice and the locked session checks in connectSuccess and
		// connectFailure, so a session number is never compared while it is being advanced.
		BleDiagLog.d(TAG, "connectBleDevice request name=" + name + " mac=" + address
				+ " reconnect=" + isReconnect + " activity=" + (activity == null ? "null" : activity.getClass().getSimpleName())
				+ " isConnecting=" + isConnecting + " isConnected=" + isConnected
				+ " bindService=" + (bindService != null) + " blueControl=" + (blueControl != null)
				+ " hasOldListener=" + (mConnectListener != null) + " oldSession=" + connectSessionId);
		// 上一次连接的监听器仍在时，通知其被中断
		if (mConnectListener != null) {
			BleDiagLog.d(TAG, "connectBleDevice interrupt previous listener");
			mConnectListener.onConnectResult(ConnectResultType.INTERRUPT);
		}
		mConnectListener = connectListener;
		// A leftover attempt is torn down through closeDevice, which also advances the session:
		// from session 4, closeDevice makes it 5 and the increment below makes the new one 6, so
		// callbacks captured with 4 are ignored.
		if (isConnecting) {
			BleDiagLog.d(TAG, "connectBleDevice isConnecting 残留=true, 强制 closeDevice 后重连. name=" + name
					+ " reconnect=" + isReconnect);
			closeDevice("newConnectWhileConnecting");
		} else {
			// 未处于连接尝试中，清理可能残留的上一轮 FSM
			stopCurrentFsm("newConnect");
		}

		// An empty name is rejected only after the previous attempt was stopped and the new
		// listener stored; no FSM starts and no result is delivered.
		if (TextUtils.isEmpty(name)) {
			BleDiagLog.d(TAG, "connectBleDevice reject: empty deviceName mac=" + address);
			return false;
		}

		// 有设备名称而没有mac地址的话，启动扫描查找设备mac地址
		if (TextUtils.isEmpty(address)) {
			isUseFindDevice = true;
		} else {
			isUseFindDevice = false;
		}
		mDeviceName = name;
		isConnected = false;
		isConnecting = true;
		lastConnectStartMs = System.currentTimeMillis();
		lastBleDataTimeMs = 0L;
		lastGattCallbackTimeMs = 0L;
		lastConnectReason = isReconnect ? "reconnect" : "connect";
		// Timestamps restart for this attempt, and the new session number is captured as a final
		// local that each callback below compares with connectSessionId.
		final long sessionId = ++connectSessionId;
		BleDiagLog.d(TAG, "connectBleDevice newSession=" + sessionId + " name=" + name
				+ " mac=" + address + " reconnect=" + isReconnect);

		// The connect FSM drives these callbacks from its own thread; the listener lives on the
		// BleConnectFSM singleton, so each connect replaces it with one capturing this call's
		// name, address and isReconnect.
		BleConnectFSM.getInstance().setStateListener(new StateListener() {
			
			
			@Override
			public void unbindBleService() {
				BleDiagLog.d(TAG, "FSM unbindBleService mContext=" + (mContext != null)
						+ " bindService=" + (bindService != null) + " isBindBleService=" + isBindBleService);
				if (mContext != null) {
					try {
						// Android throws IllegalArgumentException when the connection is not
						// bound; catching it lets the fields below still be cleared.
						mContext.unbindService(mServiceConnection);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					bindService = null;
					isBindBleService = false;
				}
				
			}
			
			@Override
			public void sendQueryCommandHyg() {
				MyLog.diag("DIAG_SYNC", "BleConnectSDK.sendQueryCommandHyg fired");
				if (bindService != null) {
					// Clearing isReceiveMessage before the write lets the FSM poll
					// isReceiveMessage to see whether the device answered this query.
					bindService.isReceiveMessage = false;
				}
				sendQueryCommandHgy();
			}
			
			@Override
			public void sendQueryCommand() {
				MyLog.diag("DIAG_SYNC", "BleConnectSDK.sendQueryCommand fired");
				if (bindService != null) {
					bindService.isReceiveMessage = false;
				}
				sendQueryCom();
			}
			
			@Override
			public void sendPullCommand() {
				if (bindService != null) {
					// Both flags are cleared before the pull command, so getPullResult and
					// isReceiveMessage only turn true from a fresh reply.
					bindService.isStartPull = false;
					bindService.isReceiveMessage = false;
					sendDataPull(isReconnect);
				}
			}
			
			@Override
			public String getZYDeviceType() {
				// Maps deviceType 2 to 8 to model labels; an unbound service or any other value
				// falls back to the label for type 2.
				if (bindService != null) {
					if (bindService.deviceType == 2) {
						return "BM01";
					}
					else if (bindService.deviceType == 3) {
						return "BM03";
					}
					else if(bindService.deviceType == 4){
						return "BM05";
					}
					else if(bindService.deviceType == 5){
						return "BM07";
					}
					else if(bindService.deviceType == 6){
						return "BM09";
					}
					else if(bindService.deviceType == 7){
						return "BM05BF";
					}
					else if(bindService.deviceType == 8){
						return "BM05BU";
					}
					else {
						return "BM01";
					}
					
				}
				else {
					return "BM01";
				}
			}
			
			@Override
			public String getDeviceManufacturer() {
				// isSupportOld forces the first label; otherwise the stored device name decides,
				// and a name matching neither substring also gets the first label.
				if (isSupportOld) {
					return "HGY";
				}
				
				if (mDeviceName.contains("AirDream")) {
					return "HGY";
				}
				else if (mDeviceName.contains("Flex")) {
					return "ZY";
				}
				else {
					return "HGY";
				}
			}
			
			@Override
			public boolean getPullResult() {
				if (bindService != null) {
					return bindService.isStartPull;
				}
				else {
					return false;
				}
			}
			
			@Override
			public boolean isConnected() {
				boolean isConnectedNow = false;
				if (bindService != null) {
					// Connected here means the service has discovered GATT services, not merely
					// that a link exists.
					isConnectedNow = bindService.isDiscoverServices();
				}

				if (isConnectedNow) {
					BleDiagLog.d(TAG, "FSM isConnected=true name=" + name + " mac=" + address);
				}
				
				return isConnectedNow;
			}
			
			@Override
			public boolean isReceiveMessage() {
				if (bindService != null) {
					boolean isReceive = bindService.isReceiveMessage;
					return isReceive;
				}
				else {
					return false;
				}
			}
			
			@Override
			public void findDevice() {
				BleDiagLog.d(TAG, "FSM findDevice useFindDevice=" + isUseFindDevice
						+ " targetName=" + name + " blueControl=" + (blueControl != null));
				if (isUseFindDevice && blueControl != null) {
					blueControl.startScanBluetoothDevice(name);
				}
			}
			
			@Override
			public boolean getFindDeviceResult() {
				// Outside find-device mode there is nothing to find, so the result is true; in
				// that mode it is true only once BluetoothControl holds a found device.
				boolean result = true;
				
				if (isUseFindDevice) {
					if (blueControl == null || blueControl.getDevice() == null) {
						result = false;
					}
				}
				
				if (result) {
					BleDiagLog.d(TAG, "FSM getFindDeviceResult=true useFindDevice=" + isUseFindDevice
							+ " targetName=" + name + " targetMac=" + address);
				}
				return result;
			}
			
			@Override
			public boolean getBindBleServiceResult() {
				boolean result = isBindBleService;
				if (result) {
					BleDiagLog.d(TAG, "FSM getBindBleServiceResult=true");
				}
				return result;
			}
			
			@Override
			public void closeFindDevice() {
				BleDiagLog.d(TAG, "FSM closeFindDevice useFindDevice=" + isUseFindDevice
						+ " targetName=" + name + " blueControl=" + (blueControl != null));
				if (isUseFindDevice && blueControl != null) {
					blueControl.stopScanBluetoothDevice();
				}
			}
			
			@Override
			public void closeDevice() {
				BleDiagLog.d(TAG, "FSM closeDevice bindService=" + (bindService != null)
						+ " name=" + name + " mac=" + address);
				if (bindService != null) {
					bindService.closeBluetooth();
				}
			}
			
			@Override
			public void connectSuccess() {
				// The session check under the instance lock drops callbacks from an FSM that
				// closeDevice or a newer connect has superseded.
				synchronized (BleConnectSDK.this) {
				if (sessionId != connectSessionId) {
					BleDiagLog.d(TAG, "connectSuccess ignored stale session=" + sessionId
							+ " activeSession=" + connectSessionId + " name=" + name + " mac=" + address);
					return;
				}
				isConnecting = false;
				isConnected = true;
				// Records a data timestamp so the health policy counts the moment of connection as
				// recent activity.
				markBleData("connectSuccess");
				BleDiagLog.d(TAG, "connectSuccess session=" + sessionId + " name=" + name + " mac=" + address);
				if (mConnectListener != null) {
					mConnectListener.onConnectResult(ConnectResultType.SUCCESS);
				}
				// Runs before the listener is cleared; it marks recording only if the service
				// status is 2.
				startPullData();
				// Cleared so the next connect does not send INTERRUPT to a listener that already
				// received SUCCESS.
				mConnectListener = null;
				}
			}
			
			@Override
			public void connectFailure() {
				synchronized (BleConnectSDK.this) {
				if (sessionId != connectSessionId) {
					BleDiagLog.d(TAG, "connectFailure ignored stale session=" + sessionId
							+ " activeSession=" + connectSessionId + " name=" + name + " mac=" + address);
					return;
				}
				isConnecting = false;
				isConnected = false;
				BleDiagLog.d(TAG, "connectFailure session=" + sessionId + " name=" + name + " mac=" + address);
				if (mConnectListener != null) {
					mConnectListener.onConnectResult(ConnectResultType.FAILURE);
				}
				mConnectListener = null;
				}
				
				// 再用扫描状态机扫描一遍，查看设备的状态
				if (!isScanning) {
				// After a failure a probe scan of type 0 with a no-op listener runs for three
				// seconds; it is skipped when a scan is already running.
				final ScanListener probeListener = new ScanListener() {
					
					@Override
					public void onScanResult(BluetoothDevice result) {
					}
					
					@Override
					public void onScanFinish(ScanResultEvent finalState) {
					}
				};
				scanBleDevice(0, probeListener);
				
				try {
					// The sleep runs on the calling thread outside the synchronized block, so
					// other locked SDK calls are not held up meanwhile.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The probe is stopped only if its listener is still current, so a scan a caller
				// started in between keeps running.
				if (mScanListener == probeListener) {
					stopScan();
				}
				}
			}
			
			@Override
			public void connectDevice() {
				// Clears the service's connection state before each connect attempt.
				BleConnectSDK.getInstance().clearConnectState();
				BleDiagLog.d(TAG, "FSM connect_device enter name=" + name + " mac=" + address
						+ " useFindDevice=" + isUseFindDevice + " bindService=" + (bindService != null)
						+ " blueControl=" + (blueControl != null));
				boolean connectInvoked = false;
				if (bindService != null && blueControl != null) {
					// In find-device mode the address and name come from the device
					// BluetoothControl found; otherwise the caller's values are used.
					boolean result = bindService.connect(blueControl.getBleAdapter(),
							isUseFindDevice ? blueControl.getDevice().getAddress() : address,
							isUseFindDevice ? blueControl.getDevice().getName() : name);
					BleDiagLog.d(TAG, "FSM connect_device invoked BleEEGService.connect result=" + result
							+ " name=" + name + " mac=" + address);
					connectInvoked = true;
				}
				if (!connectInvoked) {
					BleDiagLog.d(TAG, "FSM connect_device skipped: bindService=" + (bindService != null)
							+ " blueControl=" + (blueControl != null) + " name=" + name + " mac=" + address);
				}
			}
			
			@Override
			public void bindBleService() {
				BleDiagLog.d(TAG, "FSM bindBleService mContext=" + (mContext != null)
						+ " bindService=" + (bindService != null) + " isBindBleService=" + isBindBleService);
				if (mContext != null) {
					String bindLog = "FSM bindBleService skipped: existing bindService";
					// Binding happens only while no service reference is held; onServiceConnected
					// then sets the flag that getBindBleServiceResult reports.
					if (bindService == null) {
						Intent bleServiceIntent = new Intent(mContext, BleEEGService.class);
						boolean bindResult = mContext.bindService(bleServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
						bindLog = "FSM bindService invoked result=" + bindResult;
					}
					BleDiagLog.d(TAG, bindLog);
				}
			}
		});

		// The thread starts only after the listener is installed, because the FSM calls back
		// through the BleConnectFSM singleton.
		fsmRunnable = new FSMRunnable(mContext, BleConnectFSM.getInstance());
		new Thread(fsmRunnable).start();
		BleDiagLog.d(TAG, "connectBleDevice FSM started session=" + sessionId + " name=" + name
				+ " mac=" + address + " reconnect=" + isReconnect + " useFindDevice=" + isUseFindDevice);
		
		return true;
	}

	/**
	 * 重连蓝牙设备
	 * @param activity
	 * @param name 设备名称
	 * @param address 设备mac地址
	 * @param connectListener
	 * @return
	 */
	public boolean reconnectBleDevice(Activity activity, String name, String address, ConnectListener connectListener) {
		// Same as connectBleDevice with isReconnect true, which changes the pull command
		// sendDataPull builds for device types 7 and 8.
		return connectBleDevice(activity, name, address, connectListener, true);
	}

	private void sendQueryCommandHgy() {
		MyLog.d("DIAG_SYNC", "BleConnectSDK.sendQueryCommandHgy write=EF01010002BB"
				+ " bindService=" + (bindService != null));
		if (bindService != null) {
			bindService.writeData("EF01010002BB");
		}
	}
	
	public void sendQueryCom() {
		if (bindService != null) {
			bindService.writeData("AA01C1BB");
		}
	}

	public void sendQueryCom(QueryDeviceInfoCallback callback) {
		if (bindService != null) {
			bindService.sendQueryCom(callback);
		}
	}

	
	public void sendQueryBatteryCom() {

	}

	public void sendTransferCommand() {
		if (bindService != null) {
			bindService.writeData("AA01F100BB");
		}
	}

	/**
	 * The count is encoded with ByteUtil.intToByteArray and placed between the fixed prefix and
	 * trailer.
	 */
	public void sendReTransferCommand(int num) {
		if (bindService != null) {
			byte[] numBytes = ByteUtil.intToByteArray(num);
			String hexString = ByteUtil.byteArrayToHexString(numBytes);
			String commandString = "AA01F200" + hexString + "BB";
			
			bindService.writeData(commandString);
		}
	}

	public void sendReTransferCommand(int num, int length) {
		if (bindService != null) {
			byte[] numBytes = ByteUtil.intToByteArray(num);
			String hexString = ByteUtil.byteArrayToHexString(numBytes);
			// length is cast to a byte, so only its low 8 bits are sent; 300 becomes 0x2C.
			String length_str = ByteUtil.byteToHexString((byte)length);
			String commandString = "AA01F300" + hexString + length_str + "BB";
			
			bindService.writeData(commandString);
		}
	}

	/**
	 * Returns milliseconds since time, or none when time is zero or negative; now 10000 and time
	 * 7500 give 2500.
	 */
	private static String ageText(long now, long time) {
		return time <= 0 ? "none" : String.valueOf(now - time);
	}

	/**
	 * 关闭设备，默认原因为「external」
	 */
	public void closeDevice() {
		closeDevice("external");
	}

	/**
	 * 关闭设备（带调用方标识）。
	 * 同时会让当前 session 失效；之后到达的旧 session FSM 回调将被识别为过期并丢弃。
	 *
	 * @param reason 触发关闭的语义标签
	 */
	public synchronized void closeDevice(String reason) {
		BleDiagLog.d(TAG, "closeDevice called isConnecting=" + isConnecting + " isConnected=" + isConnected
				+ " bindService=" + (bindService != null) + " fsmRunnable=" + (fsmRunnable != null)
				+ " session=" + connectSessionId + " reason=" + reason);
		connectSessionId++;
		BleDiagLog.d(TAG, "closeDevice invalidateSession previousSession=" + (connectSessionId - 1)
				+ " currentSession=" + connectSessionId + " reason=" + reason);
		if (isConnecting) {
			isConnecting = false;
		}
		stopCurrentFsm("closeDevice:" + reason);
		// A NullPointerException from closeBluetooth is caught so the flags and timestamps below
		// are still reset.
		if (bindService != null) {
			try {
				bindService.closeBluetooth();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		isConnected = false;
		lastConnectStartMs = 0L;
		lastBleDataTimeMs = 0L;
		lastGattCallbackTimeMs = 0L;
		// Runs last and stops the EEG data handler only if a successful connect had marked
		// recording.
		stopPullData();
	}

	public BleConnectionHealthPolicy.Decision evaluateConnectionHealth(String reason) {
		// The evaluation runs under the instance lock so the flags and timestamps passed to
		// BleConnectionHealthPolicy form one consistent snapshot.
		synchronized (this) {
			long now = System.currentTimeMillis();
			// isConnected() is passed rather than the raw flag, so the policy also sees whether
			// the service reports status 2.
			BleConnectionHealthPolicy.Decision decision = BleConnectionHealthPolicy.evaluate(
					isConnected(), isConnecting, lastBleDataTimeMs, lastConnectStartMs, now);
			BleDiagLog.d(TAG, "healthCheck reason=" + reason
					+ " decision=" + decision.action
					+ " decisionReason=" + decision.reason
					+ " session=" + connectSessionId
					+ " isConnecting=" + isConnecting
					+ " isConnectedFlag=" + isConnected
					+ " sdkConnected=" + isConnected()
					+ " bindService=" + (bindService != null)
					+ " lastConnectAgeMs=" + ageText(now, lastConnectStartMs)
					+ " lastBleDataAgeMs=" + ageText(now, lastBleDataTimeMs)
					+ " lastGattCallbackAgeMs=" + ageText(now, lastGattCallbackTimeMs)
					+ " lastConnectReason=" + lastConnectReason);
			return decision;
		}
	}

	public void markBleData(String source) {
		synchronized (this) {
			long now = System.currentTimeMillis();
			lastBleDataTimeMs = now;
			// The timestamp updates on every call but the log is throttled: after a log at 1000
			// ms, calls at 5000 and 11000 ms stay silent and one at 11001 ms logs again.
			if (now - lastBleActivityLogMs > 10000L) {
				lastBleActivityLogMs = now;
				BleDiagLog.d(TAG, "bleData source=" + source
						+ " session=" + connectSessionId
						+ " isConnecting=" + isConnecting
						+ " isConnectedFlag=" + isConnected);
			}
		}
	}

	public void markGattCallback(String source) {
		synchronized (this) {
			// Unlike markBleData, every GATT callback is logged.
			lastGattCallbackTimeMs = System.currentTimeMillis();
			BleDiagLog.d(TAG, "gattCallback source=" + source
					+ " session=" + connectSessionId
					+ " isConnecting=" + isConnecting
					+ " isConnectedFlag=" + isConnected);
		}
	}

	public BluetoothAdapter getBlueToothAdapter(){
		if (blueControl != null) {
			return blueControl.getBluetoothAdapter();
		}
		return null;
	}

	/**
	 * Returns 0 when no service is bound.
	 */
	public int getDeviceRssi() {
		if (bindService != null) {
			return bindService.getRssi();
		}
		return 0;
	}

	/**
	 * 获取deviceInfo
	 * @return
	 */
	public DeviceInfo getDeviceInfo() {
		if (bindService != null) {
			return bindService.getDeviceInfo();
		}
		return null;
	}

	public void updateDeviceInfo(DeviceInfo deviceInfo) {
		MyLog.diag("DIAG_SYNC", "BleConnectSDK.updateDeviceInfo UID=\""
				+ (deviceInfo == null ? "<null>" : deviceInfo.getUID()) + "\"");
		if (bindService != null) {
			bindService.updateDeviceInfo(deviceInfo);
		}
	}
	/**
	 * 获取佩戴传感器状态
	 * @return
	 */
	public boolean isWearPatch() {
		return EEGHandlerRunnable.getInstance().isWearPatch();
	}

	/**
	 * 获取设备连接状态
	 * @return
	 */
	public boolean isConnected() {
		if (bindService == null) {
			return false;
		}
		// Both must hold: the service's connect status is 2 and connectSuccess set the flag;
		// closeDevice clears the flag even while the service may still report 2.
		return bindService.getDeviceConnectStatus() == 2 && isConnected;
	}
	/**
	 * 获取体位采集
	 * @return
	 */
	public int getBodyPosition() {
		return EEGHandlerRunnable.getInstance().getBodyPosition();
	}
	/**
	 * 获取电量
	 * @return
	 */
	public int getBattery() {
		return EEGHandlerRunnable.getInstance().getBattery();
	}
	/**
	 * 获取脑电数据
	 * @return
	 */
	public float[] pickUpData(int index) {
		return EEGHandlerRunnable.getInstance().pickDataByPointStamp(index);
	}
	/**
	 * 注册ImuDataListener
	 * @param listener
	 */
	public void setImuDataListener(ImuDataListener listener) {
		EEGHandlerRunnable.getInstance().setImuDataListener(listener);
	}
	/**
	 * 注册RealDataListener
	 * @param realDataListener
	 */
	public void setRealDataListener(DataListener realDataListener) {
		EEGHandlerRunnable.getInstance().setDataListener(realDataListener);
	}

	/**
	 * 获取包模式
	 * @return
	 */
	public int getPackageMode() {
		return packageMode;
	}
	
	/**
	 * 开始录制
	 * @param name
	 * @param dir
	 * @param userName
	 * @param interl
	 * @param storageListener
	 */
	public void startRecord(String name, String dir, String userName, int interl, StorageListener storageListener) {
		if (bindService != null) {
			bindService.startRecord(name, dir, userName, interl, storageListener);
		}
	}
	/**
	 * 数据存储结束
	 */
	public void stopRecord() {
		if (bindService != null) {
			bindService.stopRecord();
		}
		// After storage stops, the device is told to leave offline work mode, which happens only
		// for types 7 and 8.
		stop05BOfflineWorkMode();
		// An in-progress connect FSM thread is stopped here without clearing fsmRunnable or
		// advancing the session.
		if (isConnecting) {
			isConnecting = false;
			if (fsmRunnable != null) {
				fsmRunnable.stopThread();
			}
		}
	}
	/**
	 * 停止BM05B设备离线工作模式
	 */
	public void stop05BOfflineWorkMode() {
		// isBM05BType already returned false for a null bindService, so writeData below has a
		// service.
		if (isBM05BType()) {
			MyLog.d("05BCommand", "AA01D12101010000000000BB");

			bindService.writeData("AA01D12101010000000000BB");
		}
	}
	/**
	 * 判断是否在录制过程
	 * @return
	 */
	public boolean isRecording() {
		if (bindService != null) {
			return bindService.isRecording();
		}
		
		return false;
	}

	/**
	 * 注册EventListener
	 * @param eventListener
	 */
	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * 添加用户事件
	 * @param start 起始时间
	 * @param end 结束时间
	 * @param code 用户事件代码
	 */
	public void addEvent(Date start, Date end, RecordEventCode code) {
		// The event listener hears the code first; the service then records start and end as epoch
		// milliseconds with the code's message text.
		if (eventListener != null) {
			eventListener.onEvent(code);
		}

		if (bindService != null) {
			bindService.addEvent(start.getTime(), end.getTime(), code.getMessage());
		}
	}
	
	/**
	 * 添加用户事件
	 * @param start 起始时间
	 * @param end 结束时间
	 * @param message 用户事件内容
	 */
	public void addEvent(Date start, Date end, String message) {
		if (bindService != null) {
			bindService.addEvent(start.getTime(), end.getTime(), message);
		}
	}
	
	/**
	 * 设置滤波参数
	 * @param low 最小滤波参数
	 * @param hight 最大滤波参数
	 * @param order 阶数参数
	 */
	public void setFilterParam(double low, double hight, int order) {
		EEGHandlerRunnable.getInstance().setFilterParam(low, hight, order);
	}

	/**
	 * 设备已连接时标记开始接收数据
	 */
	private void startPullData() {
		// Once marked, later successes leave the flag unchanged.
		if (mIsStartRecord) {
			return;
		}

		int deviceConnectStatus = bindService.getDeviceConnectStatus();
		
		if (deviceConnectStatus == 2) {
			mIsStartRecord = true;
		}
	}

	/**
	 * 停止数据接收工作线程
	 */
	private void stopPullData() {
		if (!mIsStartRecord) {
			return;
		}

		mIsStartRecord = false;

		EEGHandlerRunnable.getInstance().stopDataHandler();
	}

	/**
	 * 向 BleEEGService 转发擦除窗口标记。
	 */
	public void markEraseWindow(long holdMs) {
		MyLog.diag("DIAG_SYNC", "BleConnectSDK.markEraseWindow durationMs="
				+ holdMs + " bindService=" + (bindService != null));
		if (bindService != null) {
			bindService.markEraseWindow(holdMs);
		}
	}

	public void sendEraseDataCommand() {
		MyLog.diag("DIAG_SYNC", "BleConnectSDK.sendEraseDataCommand bindService=" + (bindService != null)
				+ " connected=" + isConnected());
		if (bindService != null) {
			MyLog.d(TAG, "发送65指令擦除数据: AA0165BB");
			bindService.writeData("AA0165BB");
		} else {
			Log.w(TAG, "bindService为null，无法发送65指令");
		}
	}

	/**
	 * Types other than 7 and 8 get the short command with packageMode; types 7 and 8 get the V2
	 * command, whose alert-sync flag and time field are set only on a reconnect where the device
	 * info reports a nonzero collect status.
	 */
	public void sendDataPull( boolean isReconnect) {
		int currentType = bindService.deviceType;
		if (currentType != 0x07 && currentType != 8) {
			startPullDataCom(packageMode);
		} else {
			if (isReconnect) {
				if (getDeviceInfo() == null || getDeviceInfo().getCollectStatus() == 0) {
					startPullDataComV2(packageMode, (byte) 0x01, (byte) 0x01, (byte) 0x00, "");
				} else {
					// The current phone time, formatted by TimeUtil, is passed as the time field
					// of the V2 command.
					Date contextTime = new Date();
					String deviceTime = TimeUtil.formatTime(contextTime);
					startPullDataComV2(packageMode, (byte) 0x01, (byte) 0x01, (byte) 0x01, deviceTime);
					MyLog.d("Debug","设备重连时间 " + deviceTime);
				}
			} else {
				startPullDataComV2(packageMode, (byte) 0x01, (byte) 0x01, (byte) 0x00, "");
			}
		}
	}
	/**
	 * 发送开始接收数据指令
	 */
	private void startPullDataCom(byte pkg) {
		String packageStr = ByteUtil.byteToHexString(pkg);
		
		if (bindService != null) {
			bindService.writeData("AA01D1" + packageStr + "BB");
		}
	}

	/**
	 * 05
	 * @param pkg
	 * @param isOnline
	 * @param isReconnect
	 * @param isNeedAlertSync
	 * @param timeString
	 */
	public void startPullDataComV2(byte pkg, byte isOnline, byte isReconnect, byte isNeedAlertSync, String timeString) {
		// 仅BM05B
		if (!isBM05BType()) {
			// Returns without writing unless the service reports type 7 or 8.
			return;
		}

		String packageStr = ByteUtil.byteToHexString(pkg);
		String isOnlineStr = ByteUtil.byteToHexString(isOnline);
		String isReconnectStr = ByteUtil.byteToHexString(isReconnect);
		String isNeedAlertStr = ByteUtil.byteToHexString(isNeedAlertSync);

		// The time text is parsed and converted to bytes; if conversion gives null the original
		// text is kept, and an empty result becomes eight zeros.
		byte[] byteArray = ByteUtil.convertToByteArray(TimeUtil.parseTime(timeString));
		if (byteArray != null){
			timeString = ByteUtil.byteArrayToHexString(byteArray);
		}
		if (TextUtils.isEmpty(timeString)) {
			timeString = "00000000";
		}
		if (bindService != null) {
			// Field order: header, package mode, online, reconnect and alert-sync flags, time,
			// trailer.
			String command = "AA01D1" + packageStr + isOnlineStr + isReconnectStr + isNeedAlertStr + timeString  + "BB";
			MyLog.d("05BCommand", command);
			bindService.writeData(command);
		}
	}
	
	/**
	 * 停止蓝牙传输
	 */
	public void stopPullDataCom() {
		String stopBtCom = "AA01D200BB";
		
		if (bindService != null) {
			bindService.writeData(stopBtCom);
		}
	}

	/**
	 * Builds a 177-byte frame: four header bytes, the size big-endian in bytes 4 to 7, zeros to
	 * byte 175, and in byte 176 the low 8 bits of the sum of bytes 0 to 175.
	 */
	public void requestOTA(int totalSize) {
		if (bindService == null)
			return;

		// The result flag is cleared before each frame so getSendDataOTAStatus reports only the
		// reply to this frame.
		bindService.isReceiveOTADataResult = false;

		byte[] command = new byte[177];

		command[0] = (byte)0xcc;
		command[1] = (byte)0xdd;
		command[2] = (byte)0x30;
		command[3] = (byte)0xae;
		command[4] = (byte)((totalSize >> 24) & 0xff);
		command[5] = (byte)((totalSize >> 16) & 0xff);
		command[6] = (byte)((totalSize >> 8) & 0xff);
		command[7] = (byte)(totalSize & 0xff);
		for (int i = 8; i < 176; i++) {
			command[i] = 0;
		}
		// For totalSize 1000 the size bytes are 00 00 03 E8; the sum 204+221+48+174+3+232 is 882,
		// whose low byte 0x72 becomes the checksum.
		int sum = 0;
		for (int i = 0; i < 176; i++) {
			sum += command[i] & 0xff;
		}
		command[176] = (byte)(sum & 0xff);

		bindService.writeData(ByteUtil.byteArrayToHexString(command));
	}

	public void sendDataOTA(int currentSize, byte[] currentData) {
		if (bindService == null)
			return;

		bindService.isReceiveOTADataResult = false;

		byte[] command = new byte[177];

		command[0] = (byte)0xcc;
		command[1] = (byte)0xdd;
		command[2] = (byte)0x32;
		command[3] = (byte)0xae;
		command[4] = (byte)((currentSize >> 24) & 0xff);
		command[5] = (byte)((currentSize >> 16) & 0xff);
		command[6] = (byte)((currentSize >> 8) & 0xff);
		command[7] = (byte)(currentSize & 0xff);

		// Up to 168 payload bytes fit between the size and the checksum; a longer chunk is cut to
		// 168, and a 100-byte chunk fills bytes 8 to 107 with the rest zeroed.
		int dataCount = 176 - 8;
		int addLen = (currentData.length < dataCount) ? currentData.length : dataCount;

		System.arraycopy(currentData, 0, command, 8, addLen);
		for (int i = 8 + addLen; i < 176; i++) {
			command[i] = 0;
		}

		int sum = 0;
		for (int i = 0; i < 176; i++) {
			sum += command[i] & 0xff;
		}
		command[176] = (byte)(sum & 0xff);

		bindService.writeData(ByteUtil.byteArrayToHexString(command));
	}



	/**
	 * Same frame layout with its own third header byte and zeros from byte 4 to 175, so the
	 * checksum depends only on the header.
	 */
	public void sendEndOTA(byte type) {
		if (bindService == null)
			return;

		bindService.isReceiveOTADataResult = false;

		byte[] command = new byte[177];

		command[0] = (byte)0xcc;
		command[1] = (byte)0xdd;
		command[2] = (byte)0x34;
		command[3] = (byte)0xae;

		for (int i = 4; i < 176; i++) {
			command[i] = 0;
		}

		int sum = 0;
		for (int i = 0; i < 176; i++) {
			sum += command[i] & 0xff;
		}
		command[176] = (byte)(sum & 0xff);

		bindService.writeData(ByteUtil.byteArrayToHexString(command));
	}
	
	/**
	 * OTA结果
	 * @return
	 */
	public boolean getSendDataOTAStatus() {
		// Returns false when no service is bound.
		if (bindService != null) {
			return bindService.isReceiveOTADataResult;
		}
		return false;
	}

	public android.content.Context getmContext() {
		return mContext;
	}

	public void setIsSupportOld(boolean isSupport) {
		isSupportOld = isSupport;
	}

	public void setUseFindDevice(boolean isUse) {
		isUseFindDevice = isUse;
	}

	public String getPackageLossRate() {
		return EEGHandlerRunnable.getInstance().getPackageLossRate();
	}

	/**
	 * Called by the connect FSM's connectDevice step before every connection attempt.
	 */
	public void clearConnectState() {
		if (bindService != null) {
			bindService.clearConnectState();
		}
	}

	public void clearDataQueue() {
		EEGHandlerRunnable.getInstance().clearBlockingQueueData();
	}

	/**
	 * 设置BLE连接优先级
	 * @param priority
	 */
	public void setBleConnectionPriority(int priority) {
		// Passes the priority straight to the service; nothing happens while unbound.
		if (bindService != null) {
			bindService.requestConnectionPriority(priority);
		}
	}
}
