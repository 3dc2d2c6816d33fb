/*
 * Keeps one shared manager that reconnects a BLE headband through the SDK by scanning, connecting
 * straight to a MAC, or asking for a native reconnect. Its public state fields are read and
 * changed by the callback and task objects it passes `this` to, so they and this class share one
 * set of flags and counters. startReconnect sets the flags, queues a reconnect task 500 ms later
 * if none is queued, and starts a scan. connectToMac runs a capped, timed direct attempt and needs
 * a device name stored earlier by saveLastDevice. Failures go through recordFailure, which tells
 * the listener after two non-silent failures, and increaseBackoff, which grows the retry delay.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import callbacks.HttpResponseCallback;
import valnotix.sdk.core.AppSDK;
import app.handlers.SwitchRunnable;
import util.ErrorLogger;
import app.compat.TaskRunnable;

/**
 * BLE 自动重连管理器
 */
public final class BleReconnectManager {
	/**
	 * Log tag used by both the instance and the static helpers, so all reconnect logs can be
	 * filtered together.
	 */
	private static final String TAG = "Aika_BCI_Sub";
	/**
	 * Preferences file that saveLastDevice writes and connectToMac reads; the name key must be
	 * present before a direct connect goes ahead.
	 */
	private static final String PREFS_KEY = "aika_ble_prefs";
	private static final String KEY_LAST_MAC = "ble_last_connected_mac";
	private static final String KEY_LAST_NAME = "ble_last_connected_name";

	/**
	 * Passed unchanged to scanBleDevice as its timeout argument.
	 */
	private static final int SCAN_TIMEOUT = 15;
	/**
	 * connectToMac checks retryCount before adding to it, so at most five SDK connect calls are
	 * made; the sixth call only reports failure to the listener.
	 */
	private static final int MAX_TOTAL_RETRIES = 5;
	/**
	 * Delay before the ConnectTimeoutTask2 posted for each direct attempt runs.
	 */
	private static final long CONNECT_TIMEOUT_MS = 25_000L;

	// 指数退避参数
	private static final long BACKOFF_BASE_MS = 1000;
	/**
	 * Upper bound for increaseBackoff: 8000 doubles to 16000, which is capped to 15000.
	 */
	private static final long BACKOFF_MAX_MS = 15000;

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	public static BleReconnectManager instance;

	public final Context context;
	/**
	 * Runs the connect timeout, delayed retries, the reconnect task and status posts on the main
	 * thread.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Also on the main looper, but kept apart so cancelWatchdog removes only what was posted
	 * through this handler.
	 */
	public final Handler watchdogHandler = new Handler(Looper.getMainLooper());

	// 目标设备
	public String targetMac = "76:B5:E3:22:33:1C";
	/**
	 * Default name; connectToMac replaces it with the saved name before connecting.
	 */
	public String deviceName = "FLEX-BM01";

	// 状态
	public boolean scanning = false;
	public boolean connecting = false;
	public boolean autoReconnect = true;
	public boolean manualConnect = false;

	/**
	 * When set, a tap in SwitchingClickListener takes the startReconnect path instead of a plain
	 * scan; startReconnect clears it.
	 */
	public boolean pendingStart = false;
	// 最近一次扫描开始时间（ms）
	public long scanStartTime = 0;
	// 连接失败计数，累计 2 次才提示
	public int failureCount = 0;
	// 直连重试计数，达到上限后停止直连
	public int retryCount = 0;
	// scheduleReconnect 标志，防止重复排队
	public boolean reconnectScheduled = false;
	/**
	 * Cleared again by both startReconnect and scheduleReconnect.
	 */
	public boolean reconnectAborted = false;
	// 权限未就绪时 startScan 直接返回
	public boolean permissionsReady = false;

	// 指数退避延迟（ms），失败时翻倍，上限 15s
	public long backoffDelay = 0;
	/**
	 * Counts failed native reconnect requests; scheduleReconnect resets it to zero.
	 */
	public int nativeAttempts = 0;

	public long reconnectStartTime = 0;
	public long connectStartTime = 0;
	/**
	 * While set, the exception path in connectToMac does not post its retry; cancelTimeout clears
	 * it.
	 */
	public boolean timeoutFired = false;
	// 直连异常时传给 recordFailure 的静默标志
	public boolean lastFailureSilent = false;
	public boolean bondChecked = false;
	/**
	 * Timeout of the current direct attempt, posted on mainHandler; replaced at the start of every
	 * attempt.
	 */
	public ConnectTimeoutTask2 connectTimeoutTask = null;

	/**
	 * Posted on watchdogHandler and removed by cancelWatchdog.
	 */
	public WatchdogTask pendingTimeout = null;
	// 连接失败回调
	public BciSubscriber connectionListener;
	public ServiceStateListener sdkListener;

	// -- 构造 -- //

	public BleReconnectManager(Context context) {
		// Keeps the application context, so the static instance does not hold on to the Activity
		// it was first created from.
		this.context = context.getApplicationContext();
	}

	// 获取单例
	public static synchronized BleReconnectManager getInstance(Context context) {
		if (instance == null) {
			instance = new BleReconnectManager(context);
		}
		return instance;
	}

	/**
	 * Called to begin a user-requested reconnect: the flags are reset first so that the scheduled
	 * task and the scan both see an active, unaborted reconnect.
	 */
	public final void startReconnect(Activity activity) {
		pendingStart = false;
		manualConnect = true;
		autoReconnect = true;
		reconnectAborted = false;
		if (!reconnectScheduled)
			scheduleReconnect(activity);
		startScan(activity);
	}

	/**
	 * apply() writes in the background; connectToMac reads the name back from the same
	 * preferences.
	 */
	public final void saveLastDevice(String mac, String name) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		prefs.edit().putString(KEY_LAST_MAC, mac).putString(KEY_LAST_NAME, name).apply();
	}

	/**
	 * Runs one direct connect attempt: it checks the retry cap, loads the saved name, arms a 25 s
	 * timeout, closes any old SDK connection, then connects with a DirectConnectCallback; retry is
	 * the runnable to run for the next attempt.
	 */
	public final void connectToMac(final Activity activity, final String mac, final Runnable retry) {
		if (retryCount >= MAX_TOTAL_RETRIES) {
			Log.w(TAG, "连接重试已达上限(" + retryCount + "次)，停止直连");
			if (connectionListener != null) {
				connectionListener.onConnectionFailed();
			}
			return;
		}
		// 读取上次连接的设备名；为空时稍后重试
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		String name = prefs.getString(KEY_LAST_NAME, null);

		// No saved name yet: the attempt is put off for 2 s through the retry runnable, and
		// retryCount is not increased.
		if (name == null) {
			mainHandler.postDelayed(new RunnableDelegate(retry, 1), 2000);
			return;
		}
		this.targetMac = mac;
		this.deviceName = name;
		scanning = false;
		manualConnect = false;
		// The attempt's start time goes to both the timeout task and the callback, which lets them
		// tell this attempt apart from later ones.
		final long attemptStart = System.currentTimeMillis();
		// Removes the previous attempt's timeout so that only one is ever pending on mainHandler.
		if (connectTimeoutTask != null) {
			mainHandler.removeCallbacks(connectTimeoutTask);
			connectTimeoutTask = null;
		}
		// 连接超时看门狗
		connectTimeoutTask = new ConnectTimeoutTask2(this, attemptStart, mac);
		mainHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
		// 先关闭 SDK 中的旧连接
		try {
			// Closes the old connection and pauses 200 ms before the new connect; any exception
			// here is ignored so the connect is still tried.
			AppSDK.getInstance().closeDevice();
			Thread.sleep(200);
		} catch (Exception ignored) {}
		try {
			// Counted before the call, so an attempt that throws still uses up one of the five.
			retryCount++;
			AppSDK.getInstance().connectBleDevice(activity, deviceName, this.targetMac,
					new DirectConnectCallback(this, attemptStart, activity, retry, mac));
		} catch (Exception e) {
			Log.e(TAG, "connectToMacDirectly 异常: " + e.getMessage());
			checkBondState(mac);
			try {
				AppSDK.getInstance().closeDevice();
			} catch (Exception ignored) {}
			// The exception counts as a failure; whether it is silent comes from
			// lastFailureSilent.
			recordFailure(lastFailureSilent);
			// If the timeout has already fired, no retry is posted from here.
			if (!timeoutFired)
				mainHandler.postDelayed(new RunnableDelegate(retry, 2), 2000);
		}
	}

	/**
	 * Only logs the bond state; a BONDED device is logged as a suspected stale bond, and every
	 * error is caught and logged instead of thrown.
	 */
	public static void checkBondState(String mac) {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// 检测蓝牙是否可用
			if (adapter == null) {
				Log.w(TAG, "bondCheck: 无蓝牙适配器");
				return;
			}
			// getRemoteDevice throws IllegalArgumentException for a malformed MAC, which lands in
			// the catch below.
			int state = adapter.getRemoteDevice(mac).getBondState();
			String stateStr;
			switch (state) {
				case BluetoothDevice.BOND_BONDED:
					stateStr = "BONDED";
					break;
				case BluetoothDevice.BOND_BONDING:
					stateStr = "BONDING";
					break;
				case BluetoothDevice.BOND_NONE:
					stateStr = "NONE";
					break;
				default:
					stateStr = "UNKNOWN(" + state + ")";
			}
			if (state == BluetoothDevice.BOND_BONDED) {
				Log.w(TAG, "bondState=" + stateStr + " mac=" + mac + " — stale bond suspected");
			}
		} catch (Exception e) {
			ErrorLogger.logExceptionMessage(e, new StringBuilder("bondCheck error: "), TAG);
		}
	}

	/**
	 * A false return and an exception are handled alike: one more native attempt, a silent
	 * failure, and a longer backoff.
	 */
	public static void tryNativeReconnect(BleReconnectManager manager, Activity activity) {
		try {
			// 原生系统重连
			if (!AppSDK.getInstance().reconnectBleDevice(activity, manager.deviceName, manager.targetMac,
					new NativeReconnectCallback(manager, activity, 1))) {
				Log.e(TAG, "reconnectBleDevice() 返回 false");
				manager.nativeAttempts++;
				manager.recordFailure(true);
				manager.increaseBackoff();
			}
		} catch (Exception e) {
			Log.e(TAG, "performNativeReconnect error", e);
			manager.nativeAttempts++;
			manager.recordFailure(true);
			manager.increaseBackoff();
		}
	}

	/**
	 * Silent failures add to the count but never notify. Trace: one silent failure gives a count
	 * of 1, then a non-silent one gives 2, so the listener is told and the count goes back to 0;
	 * with no listener the count keeps growing.
	 */
	public final void recordFailure(boolean silent) {
		failureCount++;
		Log.w(TAG, "连接失败计数: " + failureCount + (silent ? " [silent]" : ""));
		if (!silent && failureCount >= 2) {
			if (connectionListener != null) {
				connectionListener.onConnectionFailed();
				failureCount = 0;
			}
		}
	}

	/**
	 * Returns at once if a reconnect is already queued. Otherwise it resets the backoff to 1000 ms
	 * and the counters, then posts a TaskRunnable 500 ms later.
	 */
	public final void scheduleReconnect(Activity activity) {
		if (reconnectScheduled)
			return;
		reconnectAborted = false;
		reconnectScheduled = true;
		backoffDelay = BACKOFF_BASE_MS;
		nativeAttempts = 0;
		reconnectStartTime = 0;
		mainHandler.postDelayed(new TaskRunnable(12, this, activity, false), 500);
	}

	/**
	 * Treats any SDK exception as not connected.
	 */
	public static boolean isConnected2() {
		try {
			return AppSDK.getInstance().isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	// 开始扫描；权限未就绪或已在扫描时直接返回
	public final void startScan(Activity activity) {
		boolean permOk = permissionsReady;
		boolean alreadyScanning = scanning;
		if (!permOk) {
			Log.w("BT_TAP", "BLOCK: permissions not ready \u2192 silent return");
			return;
		}
		if (alreadyScanning) {
			Log.w("BT_TAP", "BLOCK: already scanning \u2192 silent return");
			return;
		}
		// Marked as scanning before the SDK call, so a second tap during the scan returns early.
		scanning = true;
		scanStartTime = System.currentTimeMillis();
		AppSDK.getInstance().scanBleDevice(SCAN_TIMEOUT, new HttpResponseCallback(21, this, activity));
	}

	public final void increaseBackoff() {
		// From 0 it starts at 1000; after that it doubles and caps: 1000, 2000, 4000, 8000, 15000,
		// 15000.
		backoffDelay = backoffDelay == 0 ? BACKOFF_BASE_MS : Math.min(backoffDelay * 2, BACKOFF_MAX_MS);
	}

	public final void cancelWatchdog() {
		WatchdogTask task = pendingTimeout;
		if (task != null) {
			watchdogHandler.removeCallbacks(task);
			pendingTimeout = null;
		}
	}

	/**
	 * Ends the current direct attempt's watchdogs once it has connected.
	 */
	public final void cancelTimeout() {
		if (connectTimeoutTask != null) {
			mainHandler.removeCallbacks(connectTimeoutTask);
			connectTimeoutTask = null;
		}
		// Cleared so that a later exception in connectToMac can post its retry again.
		timeoutFired = false;
		cancelWatchdog();
	}

	// 在主线程把状态消息转发给监听器
	public final void postStatus(String message) {
		if (connectionListener != null) {
			// Only posts when a listener is set; SwitchRunnable kind 7 gets the message on the
			// main thread.
			mainHandler.post(new SwitchRunnable(7, this, message));
		}
	}
}
