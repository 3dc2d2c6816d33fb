package com.brilara.sleeptuning;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.File;

import app.billing.DispatchRunnable;
import closedloop.ClosedLoopController;
import closedloop.ControllerCallback;
import closedloop.ControllerConfig;
import closedloop.ControllerTask;
import closedloop.SpindleStimulator;
import epoch.Segment;
import filter.DcBlockFilter;
import recording.EdfRecorder;
import trace.ClasTraceLogger;
import valnotix.sdk.core.AppSDK;

/**
 * Foreground service that keeps a sleep session alive while the screen is off: it owns the EEG
 * pipeline fed by the headband SDK (ForegroundServiceListener), the recording helpers, the
 * closed-loop controller, the snore monitor, the timed auto-stop and the wake alarm. MainActivity
 * starts and binds it; the Deep* hand-off screens bind it; the alarm notification sends
 * ACTION_DISMISS_ALARM back to it.
 */
public class NeuralForegroundService extends Service {
    public static final int MODE_DEFAULT = 0;
    public static final String ACTION_DISMISS_ALARM = "com.brilara.sleeptuning.ACTION_DISMISS_ALARM";
    public static final String ACTION_SESSION_AUTO_STOP = "com.brilara.sleeptuning.ACTION_SESSION_AUTO_STOP";
    public static final String CHANNEL_ID = "TonoChannel";
    public static final String ALARM_CHANNEL_ID = "AikaAlarmChannel";
    public static final int NOTIFICATION_ID = 1001;
    public static final int ALARM_NOTIFICATION_ID = 1003;

    /** One main-looper handler under the names its users know it by. */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Handler mainHandler = uiHandler;
    public final Handler handler = uiHandler;
    public final ServiceBinder binder = new ServiceBinder(this);

    // Timed auto-stop and wake alarm
    public ServiceAlarmTask serviceStatus;
    /** True when the wake alarm must sound at the timed end. */
    public boolean stopRequested = false;
    public MediaPlayer alarmPlayer;
    public StatusCallbackListener autoStopListener;
    public StatusCallbackListener sessionAutoStopListener;

    // Session identity
    public String currentProductId = "";
    public String lastStatus = "";
    public String taskType;
    public String sessionId;
    public String lastEdfPath;
    public String stageBackupTarget;
    public String currentPosture = "";
    public long lastPostureChangeTime = 0L;

    // EEG pipeline (fed by ForegroundServiceListener)
    public ForegroundServiceListener listener;
    public UserManager serviceHelper;
    public EegBandPowerAnalyzer handlerThreads;
    public ApiSession executors;
    public VitalSignsSampler audioWorker;
    public DcBlockFilter dcBlockFilter;
    public long lastDataMsTotal = 0L;
    public long lastEventMs = 0L;
    public long sessionStartMs = 0L;
    public int retryCount = 0;

    // Recording
    public OfflineEdfExporter offlineExporter;
    public EdfWriter edfWriter;
    public EdfRecorder edfRecorder;
    public ClasTraceLogger sessionTracker;
    public ProductDrawerController snoreMonitor;
    public Runnable timeoutTask;

    // Closed loop
    public volatile ClosedLoopController sleepController;
    public volatile boolean closedLoopActive = false;
    /** The stand-alone stimulator of the Deep Pro mode. */
    public volatile SpindleStimulator audioEngine;
    public ControllerConfig sessionParams;
    public Thread adaptationController;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        Notification notification = buildStatusNotification(getString(R.string.neural_service_idle));
        int type = Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);

        this.executors = new ApiSession(this);
        this.handlerThreads = new EegBandPowerAnalyzer();
        this.audioWorker = new VitalSignsSampler();
        this.audioWorker.listener = new ServiceStateListener(this);
        this.dcBlockFilter = new DcBlockFilter();
        this.offlineExporter = new OfflineEdfExporter(this);
        // With a listener, each recording start also opens the .stage/.trace/.snore/.info sidecars
        // and the self-managed .edf.aika backup (RecordEventHandler.onStartRecord).
        this.offlineExporter.recordingListener = new ServiceStateListener(this);
        this.sessionTracker = new ClasTraceLogger();
        this.edfRecorder = new EdfRecorder();
        this.snoreMonitor = new ProductDrawerController(this);

        // The SDK ignores these calls while it is not licensed; the pipeline then stays idle.
        this.listener = new ForegroundServiceListener(this);
        AppSDK sdk = AppSDK.getInstance();
        sdk.setRealDataListener(this.listener);
        sdk.setFsmSleepStageListener(this.listener);
        sdk.setFsmSleepDeepListener(this.listener);
        sdk.setFsmSleepBeforeListener(this.listener);
        // Posture polling (DispatchRunnable kind 24) reschedules itself while debugging is on.
        this.handler.post(new DispatchRunnable(this, 24));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_DISMISS_ALARM.equals(intent.getAction())) {
            dismissAlarm();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        AppSDK sdk = AppSDK.getInstance();
        sdk.setRealDataListener(null);
        sdk.setFsmSleepStageListener(null);
        sdk.setFsmSleepDeepListener(null);
        sdk.setFsmSleepBeforeListener(null);
        ServiceAlarmTask pending = this.serviceStatus;
        if (pending != null) {
            this.uiHandler.removeCallbacks(pending);
            this.serviceStatus = null;
        }
        this.uiHandler.removeCallbacksAndMessages(null);
        stopAlarm();
        setClosedLoopActive(MODE_DEFAULT, false);
        SpindleStimulator engine = this.audioEngine;
        if (engine != null) {
            engine.stop();
            this.audioEngine = null;
        }
        this.snoreMonitor.stop();
        this.edfRecorder.stop();
        this.audioWorker.thread.quitSafely();
        this.executors.ioExecutor.shutdown();
        this.executors.requestExecutor.shutdown();
        super.onDestroy();
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel status = new NotificationChannel(CHANNEL_ID,
                getString(R.string.neural_channel_name), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(status);
        NotificationChannel alarm = new NotificationChannel(ALARM_CHANNEL_ID,
                getString(R.string.neural_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH);
        alarm.enableVibration(true);
        manager.createNotificationChannel(alarm);
    }

    private Notification buildStatusNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 1001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Replaces the text of the ongoing status notification. */
    public void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildStatusNotification(text));
        }
    }

    /** "night.edf" and "night.edf.aika" both give "night"; null gives null. */
    public static String baseFileName(String path) {
        if (path == null) return null;
        String name = new File(path).getName();
        int dot = name.indexOf(".edf");
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Starts or stops the closed loop. Starting creates the controller once (a running one is kept)
     * and plays its front-stage sound for the given stage (0..2); the controller hands over to
     * stimulation itself. Stopping tears it down.
     */
    public void setClosedLoopActive(int mode, boolean active) {
        if (active) {
            this.closedLoopActive = true;
            if (this.sleepController != null) return;
            int stage = Math.max(0, Math.min(2, mode));
            ClosedLoopController controller = new ClosedLoopController((int) System.currentTimeMillis(), stage, this.listener);
            SpindleStimulator stimulator = controller.deepProController;
            stimulator.applyParams(this.sessionParams != null ? this.sessionParams : ControllerConfig.defaults());
            stimulator.serviceHandler = this.uiHandler;
            applySavedCalibration(stimulator);
            controller.detector.callback = new ControllerCallback(controller);
            Segment[] front = controller.resolveFrontStageSegments();
            if (front != null) {
                controller.detector.startSegments(stage, front);
            } else {
                controller.detector.start(stage);
            }
            // The front stage ends at the latest after maxTriggerSec.
            controller.pendingTimeout = new ControllerTask(controller, controller.maxTriggerSec, 1);
            controller.mainHandler.postDelayed(controller.pendingTimeout, controller.maxTriggerSec * 1000L);
            this.sleepController = controller;
            ClasTraceLogger.log("CLOSED_LOOP", "start stage=" + stage + " task=" + this.taskType);
        } else {
            this.closedLoopActive = false;
            ClosedLoopController controller = this.sleepController;
            this.sleepController = null;
            if (controller != null) {
                if (controller.pendingTimeout != null) {
                    controller.mainHandler.removeCallbacks(controller.pendingTimeout);
                }
                controller.detector.release();
                controller.deepProController.stop();
                controller.loopThread.quitSafely();
                ClasTraceLogger.log("CLOSED_LOOP", "stop state=" + SleepUtils.stateName(controller.state));
            }
        }
    }

    /** Parameters loaded for the session; applied to the stimulators that run now and later. */
    public void applySessionParams(ControllerConfig config) {
        this.sessionParams = config;
        ClosedLoopController controller = this.sleepController;
        if (controller != null) {
            controller.deepProController.applyParams(config);
        }
        SpindleStimulator engine = this.audioEngine;
        if (engine != null) {
            engine.applyParams(config);
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("aika_prefs", Context.MODE_PRIVATE);
    }

    private void applySavedCalibration(SpindleStimulator stimulator) {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean("adaptation_done", false)) {
            stimulator.avgRms = prefs.getFloat("adaptation_rms", 0.0f);
            stimulator.params.adcDcOffset = prefs.getFloat("adaptation_dc_offset", 0.0f);
            stimulator.detectedPeriodMs = prefs.getInt("adaptation_period_ms", 0);
        }
    }

    /**
     * After the first finished recording (lastEdfPath), calibrates the stimulator on it once: the
     * adaptation night. Runs on its own thread; later recordings skip it.
     */
    public void runAdaptationIfNeeded() {
        String path = this.lastEdfPath;
        if (path == null || this.adaptationController != null) return;
        if (prefs().getBoolean("adaptation_done", false)) return;
        if (!new File(path).isFile()) return;
        SpindleStimulator stimulator = this.audioEngine;
        if (stimulator == null) {
            stimulator = new SpindleStimulator(0);
            stimulator.applyParams(ControllerConfig.defaults());
        }
        Thread thread = new Thread(new app.background.DispatchRunnable(this, path, this.sleepController, stimulator, 5), "AikaAdaptation");
        this.adaptationController = thread;
        thread.start();
    }

    /** Applies a calibration to the stimulators that run now. */
    public void applyCalibration(float rms, float dcOffset, int periodMs) {
        ClosedLoopController controller = this.sleepController;
        SpindleStimulator[] targets = {controller != null ? controller.deepProController : null, this.audioEngine};
        for (SpindleStimulator s : targets) {
            if (s == null) continue;
            s.avgRms = rms;
            s.params.adcDcOffset = dcOffset;
            s.detectedPeriodMs = periodMs;
        }
    }

    public void saveAdaptationResult(float rms, float dcOffset, int periodMs) {
        prefs().edit()
                .putBoolean("adaptation_done", true)
                .putFloat("adaptation_rms", rms)
                .putFloat("adaptation_dc_offset", dcOffset)
                .putInt("adaptation_period_ms", periodMs)
                .apply();
    }

    /**
     * Ends the running session. With save, an open recording is stopped and finalised; a timed end
     * with no screen listening is broadcast so the main screen can reset when it comes back.
     */
    public void endSession(String reason, boolean save) {
        ClasTraceLogger.log("SESSION_END", "reason=" + reason + " product=" + this.currentProductId);
        setClosedLoopActive(MODE_DEFAULT, false);
        this.snoreMonitor.stop();
        OfflineEdfExporter exporter = this.offlineExporter;
        if (save && exporter.currentEdfPath != null) {
            if (exporter.pendingStopCallback == null) {
                exporter.stopRecordingAndNotify(new ServiceStateListener(this));
            }
            // The backup gets its record count and the logs are closed before the files are
            // chosen, renamed and copied; finalizeSession blocks, so it runs on the io thread.
            EdfWriter writer = this.edfWriter;
            this.edfWriter = null;
            if (writer != null) {
                writer.finalizeAndClose();
            }
            this.edfRecorder.stop();
            this.sessionTracker.stop();
            this.executors.ioExecutor.execute(() -> exporter.finalizeSession(reason, null, true));
        }
        BrilaRaApplication.sleepSessionActive = false;
        this.currentProductId = "";
        this.taskType = null;
        showNotification(getString(R.string.neural_service_idle));
        if ("timeout".equals(reason) && this.sessionAutoStopListener == null) {
            Intent intent = new Intent(ACTION_SESSION_AUTO_STOP);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Silences every sound the service plays (the closed-loop front sound and stimuli) and tells
     * the main screen's session controller, when one listens, that the session stopped.
     */
    public void stopAllAudioEngines() {
        ClosedLoopController controller = this.sleepController;
        if (controller != null) {
            controller.detector.stop();
            controller.deepProController.stop();
        }
        SpindleStimulator engine = this.audioEngine;
        if (engine != null) {
            engine.stop();
        }
        StatusCallbackListener listener = this.sessionAutoStopListener;
        if (listener != null) {
            this.uiHandler.post(new SessionListenerTask(listener, 0));
        }
    }

    /** Stops the wake alarm sound, vibration and notification; does nothing when none sounds. */
    public void stopAlarm() {
        MediaPlayer player = this.alarmPlayer;
        if (player != null) {
            this.alarmPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w("Neural_Service", "alarm stop: " + e.getMessage());
            }
            player.release();
            AnalyticsLogger.releaseBusy();
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(ALARM_NOTIFICATION_ID);
        }
    }

    /** The user dismissed the wake alarm (dialog button or notification action). */
    public void dismissAlarm() {
        this.stopRequested = false;
        stopAlarm();
        this.autoStopListener = null;
    }
}
