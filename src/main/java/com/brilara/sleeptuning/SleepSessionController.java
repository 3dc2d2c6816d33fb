/*
 * Runs sleep programs from the main screen. It offers a chosen program in a confirmation dialog,
 * then starts a timed headband session, hands the program to a worker thread, or plays bundled
 * audio. startSession sets the session state, starts recording on the bound
 * NeuralForegroundService, routes to a preset activity and arms an end timer. startAudio plays a
 * raw track. Both post a PlaybackProgressTask on uiHandler, which reads this object's fields every
 * second. stopAll undoes both: it stores a session summary, cancels handlers, timers and service
 * alarms, releases the player, and resets the views.
 */
package com.brilara.sleeptuning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.background.DispatchRunnable;
import app.dispatch.DispatchCallback;
import app.edf.BatchResultCallback;
import app.handlers.SleepTask;
import policy.SleepPolicy;
import app.task.SleepTimer;
import app.task.TaskRunnable;
import util.StageMapper;

import com.brilara.sleeptuning.ui.SlideStopButton;

import valnotix.sdk.core.AppSDK;

import java.util.Locale;

public final class SleepSessionController {
    public final MainBciListener sessionManager;
    public final SlideStopButton stopButton;
    public final MainActivity activity;
    public final SeekBar seekBar;
    public final TextView elapsedLabel;
    public final TextView remainingLabel;
    public final TextView endTimeLabel;
    /**
     * Set while this controller has started recording through the bound service. resetService
     * reads it to decide whether to stop recording through that service.
     */
    public boolean recording = false;
    public MediaPlayer mediaPlayer;
    public ProductItem activeProgram;
    /**
     * stopAll stops and clears this timer. While it is set, the sessionStart-based progress mode
     * keeps looping.
     */
    public SleepTimer countdownTimer;
    /**
     * Wall-clock time in ms at which the session ends. 0 means no session, and updateCountdown
     * hides the label then.
     */
    public long endTime = 0L;

    /**
     * Program whose productType becomes the stored mode when stopAll writes the session summary.
     */
    public ProductItem pendingProgram = null;
    /** The screen of the structured programme last offered: it opens when the programme has no script. */
    public Intent programScreen;
    /**
     * Fallback end timer used when no service is bound. It is kept so that a new session can
     * cancel the previous one before arming its own.
     */
    public SleepSessionRunnable stopTimerTask;
    /**
     * Set by startSession and cleared by stopAll. It gates the summary write and the action-0
     * progress loop.
     */
    public boolean running = false;
    /**
     * Session start in ms. stopAll writes a summary only when this is above 0.
     */
    public long startTime = 0L;
    public int maxSeconds = 28800; // 默认 8 小时
    /**
     * When true, the service's end alarm runs with stopRequested set, and the service also gets an
     * auto-stop listener.
     */
    public boolean loopEnabled = false;
    public final BleReconnectManager featureGate;
    /**
     * Carries only the progress ticks. The fallback stop timer lives on timerHandler, so clearing
     * this queue at each start leaves the stop timer in place.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    public long sessionStart = 0L;

    public SleepSessionController(MainActivity activity, BleReconnectManager featureGate, MainBciListener sessionManager, SeekBar seekBar, TextView elapsedLabel, TextView remainingLabel, TextView endTimeLabel, SlideStopButton stopButton) {
        this.activity      = activity;
        this.featureGate   = featureGate;
        this.sessionManager = sessionManager;
        this.seekBar       = seekBar;
        this.elapsedLabel  = elapsedLabel;
        this.remainingLabel = remainingLabel;
        this.endTimeLabel  = endTimeLabel;
        this.stopButton    = stopButton;

        // Any view may be null. Each use in this class checks for null, and listeners are attached
        // only to views that exist.
        if (stopButton != null) stopButton.setOnSlideListener(new StatusCallbackListener(this));
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this, elapsedLabel));
        }
    }

    /**
     * Shows the time left until endTime. For example, 3,725,000 ms left is 3725 s, which splits
     * into 1 h, 2 min and 5 s and shows as "1:02:05". Under an hour the format is "mm:ss".
     */
    public static void updateCountdown(SleepSessionController sleepSessionController) {
        TextView textView = sleepSessionController.endTimeLabel;
        if (textView == null) {
            return;
        }
        long endTime = sleepSessionController.endTime;
        // No end time, or one already passed, hides the label instead of showing zero or a
        // negative value.
        if (endTime <= 0L) {
            textView.setVisibility(View.GONE);
            return;
        }
        long remaining = endTime - System.currentTimeMillis();
        if (remaining <= 0L) {
            textView.setVisibility(View.GONE);
            return;
        }
        long totalSeconds = remaining / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        String text = hours > 0L
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Formats milliseconds as "mm:ss" without rolling minutes into hours. 3,725,000 ms is 62 min
     * and 5 s, so it shows "62:05".
     */
    public static String formatTime(int millis) {
        int minutes = millis / 60000;
        int seconds = millis % 60000 / 1000;
        Object[] objectArray = new Object[]{minutes, seconds};
        return String.format(Locale.getDefault(), "%02d:%02d", objectArray);
    }

    /**
     * Replaces any current player with a fresh one for the bundled track and starts it. Any
     * exception is logged and swallowed, so the method can leave the player field set with no
     * progress loop.
     */
    public final void startAudio(ProductItem program) {
        try {
            if (this.mediaPlayer != null) {
                // Decrementing before release keeps AnalyticsLogger.busyCount balanced with the
                // increment below.
                AnalyticsLogger.releaseBusy();
                this.mediaPlayer.release();
            }
            // MediaPlayer.create returns null when the resource cannot be prepared. The field then
            // becomes null, and no count, listener or progress loop is set up.
            MediaPlayer player = MediaPlayer.create(this.activity, R.raw.music);
            this.mediaPlayer = player;
            if (player != null) {
                player.start();
                // Counted only when a player was actually created, so the releaseBusy calls in
                // this class run only for a player that was counted.
                ++AnalyticsLogger.busyCount;
                AnalyticsLogger.busySinceMs = System.currentTimeMillis();
                this.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                SeekBar seekBar = this.seekBar;
                if (seekBar != null) {
                    // In audio mode the bar max is in milliseconds, unlike startSession's seconds.
                    // ProgressSeekListener and progress mode 1 both rely on milliseconds.
                    seekBar.setMax(this.mediaPlayer.getDuration());
                }
                TextView elapsedLabel = this.elapsedLabel;
                if (elapsedLabel != null) {
                    elapsedLabel.setText(formatTime(this.mediaPlayer.getCurrentPosition()));
                }
                TextView remainingLabel = this.remainingLabel;
                if (remainingLabel != null) {
                    remainingLabel.setText(formatTime(this.mediaPlayer.getDuration()));
                }
                Handler uiHandler = this.uiHandler;
                // Drops any earlier tick loop, including a session loop, so that only the audio
                // loop updates the bar.
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler.postDelayed(new PlaybackProgressTask(this, 1), 1000L);
            }
        }
        catch (Exception exception) {
            Log.e("Nap_Sleep", "startNeuralAudio error", exception);
        }
    }

    public final void showStartDialog(ProductItem program) {
        ProductItem current = this.activeProgram;
        Context context = this.activity;
        // Compares by reference. Picking the program that is already active only shows a toast.
        if (current == program) {
            Toast.makeText(context, R.string.program_already_running, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any other active program is stopped before the new one is offered, even if the user then
        // cancels the dialog. A null program therefore acts as a plain stop.
        if (current != null) {
            this.stopAll();
        }
        if (program == null) {
            return;
        }
        boolean needsConfirm = program.isClosedLoop;
        String title = program.name;
        // Closed-loop programs get a confirmation dialog whose listener uses mode 2. Structured
        // (isSleepFast) programs use mode 1, and all others use mode 0.
        if (needsConfirm) {
            String message = context.getString(R.string.program_closed_loop_confirm, title);
            Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.start_now, new SleepSettingsDialogListener(this, program, 2))
                    .setNegativeButton(R.string.cancel_button, null).create();
            dialog.show();
            // The dialog is passed to a TaskRunnable on the main looper 10 seconds after it is
            // shown.
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(dialog, 15), 10000L);
            return;
        }
        boolean structured = program.isSleepFast;
        String message = program.description;
        if (structured) {
            // Each known type sets its own title and text and stores the screen to open in
            // programScreen. Types 3, 4 and 5 and the default open AkpSleepActivity with a product
            // id (productType, or a fixed fallback when it is null) and an engine type.
            switch (program.sleepFastType) {
                case 1: {
                    title = context.getString(R.string.program_relax_title);
                    message = context.getString(R.string.program_relax_desc);
                    this.programScreen = new Intent(context, RelaxSleepActivity.class);
                    break;
                }
                case 2: {
                    title = context.getString(R.string.program_night_owl_title);
                    message = context.getString(R.string.program_night_owl_desc);
                    this.programScreen = new Intent(context, NightOwlSleepActivity.class);
                    break;
                }
                case 3: {
                    title = context.getString(R.string.program_calm_title);
                    message = context.getString(R.string.program_calm_desc);
                    Intent intent = this.programScreen = new Intent(context, AkpSleepActivity.class);
                    String productType = program.productType;
                    intent.putExtra("product_id", productType == null ? "calm" : productType);
                    intent.putExtra("title", "Calm");
                    intent.putExtra("engine_type", 1);
                    break;
                }
                case 4: {
                    title = context.getString(R.string.program_nap_boost_title);
                    message = context.getString(R.string.program_nap_boost_desc);
                    Intent intent = this.programScreen = new Intent(context, AkpSleepActivity.class);
                    String productType = program.productType;
                    intent.putExtra("product_id", productType == null ? "nap_boost" : productType);
                    intent.putExtra("title", "NapBoost");
                    intent.putExtra("engine_type", 0);
                    break;
                }
                case 5: {
                    title = context.getString(R.string.program_circadian_title);
                    message = context.getString(R.string.program_circadian_desc);
                    Intent intent = this.programScreen = new Intent(context, AkpSleepActivity.class);
                    String productType = program.productType;
                    intent.putExtra("product_id", productType == null ? "circadian_reset" : productType);
                    intent.putExtra("title", "Circadian");
                    intent.putExtra("engine_type", 2);
                    break;
                }
                case 6: {
                    title = context.getString(R.string.program_deep_resonance_title);
                    message = context.getString(R.string.program_deep_resonance_desc);
                    this.programScreen = new Intent(context, DeepResonanceSleepActivity.class);
                    break;
                }
                case 7: {
                    title = context.getString(R.string.program_neurosync_title);
                    message = context.getString(R.string.program_neurosync_desc);
                    this.programScreen = new Intent(context, NeuroSyncCoreActivity.class);
                    break;
                }
                // Unknown types keep the program's own name and description. Each falls back to a
                // default string only when it is null.
                default: {
                    if (title == null) {
                        title = context.getString(R.string.program_default_title);
                    }
                    if (message == null) {
                        message = context.getString(R.string.program_default_desc);
                    }
                    Intent intent = this.programScreen = new Intent(context, AkpSleepActivity.class);
                    String productType = program.productType;
                    intent.putExtra("product_id", productType == null ? "quick_sleep" : productType);
                    intent.putExtra("engine_type", 0);
                    break;
                }
            }
            Dialog dialog = new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(StageMapper.newBuilder(message, "\n\n").append(context.getString(R.string.program_headband_note)).toString())
                    .setPositiveButton(R.string.start_button, new SleepSettingsDialogListener(this, program, 1))
                    .setNegativeButton(R.string.cancel_button, null).create();
            dialog.show();
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(dialog, 15), 10000L);
        } else {
            // A null or empty description falls back to the title, so the dialog always has body
            // text.
            String text = StageMapper.newBuilder(message == null || message.isEmpty() ? title : message, "\n\n")
                    .append(context.getString(R.string.program_headband_note)).toString();
            Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                    .setPositiveButton(R.string.start_now, new SleepSettingsDialogListener(this, program, 0))
                    .setNegativeButton(R.string.cancel_button, null).create();
            dialog.show();
            new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(dialog, 15), 10000L);
        }
    }

    public final void endActive() {
        ProductItem productItem = this.activeProgram;
        if (productItem == null) {
            return;
        }
        // The name is captured first because stopAll clears activeProgram.
        Object[] objectArray = new Object[]{productItem.name};
        this.stopAll();
        Context context = this.activity;
        Toast.makeText(context, context.getString(R.string.program_stopped, objectArray), Toast.LENGTH_SHORT).show();
    }

    public final void startSession(ProductItem program, int durationMinutes) {
        // Checks the headband before changing anything. Without a connection, no state, timer or
        // view is touched.
        if (!BleReconnectManager.isConnected2()) {
            Toast.makeText(this.activity, R.string.headband_not_connected_start, Toast.LENGTH_LONG).show();
            return;
        }
        this.running = true;
        BrilaRaApplication.sleepSessionActive = true;
        this.pendingProgram = program;
        this.activeProgram = program;
        this.startTime = System.currentTimeMillis();
        // Stores the length in seconds. For example, 90 minutes gives maxSeconds 5400.
        int totalSeconds = this.maxSeconds = durationMinutes * 60;
        this.sessionManager.saveModeState(program.productId, true);
        MainActivity mainActivity = this.sessionManager.activity;
        NeuralForegroundService service;
        // The service is used only while the activity reports it bound. Otherwise no recording
        // starts and recording stays false.
        if (mainActivity.serviceBound) {
            service = mainActivity.neuralService;
        } else {
            service = null;
        }
        if (service != null) {
            String productId = program.productId;
            // A null product id is stored on the service as "".
            service.currentProductId = productId == null ? "" : productId;
            service.setClosedLoopActive(program.closedLoopType, true);
            if (!BleReconnectManager.isConnected2()) {
                Toast.makeText(this.activity, R.string.headband_not_connected, Toast.LENGTH_SHORT).show();
            } else {
                OfflineEdfExporter offlineExporter = service.offlineExporter;
                // If an EDF file is still open, it asks the SDK to stop and leaves
                // BatchResultCallback as the pending stop callback. If stopRecord throws, the
                // exporter state is cleared and a new recording starts directly.
                if (offlineExporter.currentEdfPath != null) {
                    offlineExporter.pendingStopCallback = new BatchResultCallback(offlineExporter, 7);
                    try {
                        AppSDK.getInstance().stopRecord();
                    }
                    catch (Exception exception) {
                        Log.e("Nap_EdfCtrl", "stopRecord error in startNewRecording", exception);
                        offlineExporter.currentEdfPath = null;
                        offlineExporter._edfSessionStartMs = 0L;
                        offlineExporter.pendingStopCallback = null;
                        offlineExporter.startSdkRecording(false);
                    }
                } else {
                    offlineExporter.startSdkRecording(false);
                }
                this.sessionManager.setRecording(true);
            }
            this.recording = true;
        }
        String presetName = program.handoffPreset;
        // A missing preset becomes "default". "default" matches none of the cases below, so it
        // takes the unknown-preset path.
        if (presetName == null) {
            presetName = "default";
        }
        Class<?> targetActivity;
        switch (presetName) {
            case "deep_resonance": {
                targetActivity = DeepResonanceSleepActivity.class;
                break;
            }
            case "quick": {
                targetActivity = DeepQuickSleepActivity.class;
                break;
            }
            case "rapid": {
                targetActivity = DeepRapidSleepActivity.class;
                break;
            }
            case "relax": {
                targetActivity = DeepRelaxSleepActivity.class;
                break;
            }
            case "neuro_sync": {
                targetActivity = NeuroSyncCoreActivity.class;
                break;
            }
            case "night_owl": {
                targetActivity = DeepNightOwlSleepActivity.class;
                break;
            }
            // An unknown preset returns here. No activity, audio thread, stop timer or progress
            // loop is started, and the session state set above is ended through stopAll, with no
            // session summary stored.
            default: {
                Log.e("Nap_Sleep",
                        StringBuilders.of("\u26d4 \u672a\u77e5 handoff_preset='", presetName, "'\uff0c\u4ea7\u54c1=").append(program.productType)
                        .append("\u3002.akp \u6ce8\u5165\u4e2d\u6b62\uff0c\u4e0d\u8def\u7531\u5230\u4efb\u4f55 Activity\u3002\u8bf7\u68c0\u67e5 NeuralModule.handoffPreset \u914d\u7f6e\u3002")
                        .toString());
                Context context = this.activity;
                Toast.makeText(context, context.getString(R.string.preset_unavailable, presetName), Toast.LENGTH_LONG).show();
                // Zeroing startTime makes the summary check in stopAll fail, which is why nothing
                // is stored.
                this.startTime = 0L;
                this.stopAll();
                return;
            }
        }
        Intent intent = new Intent(this.activity, targetActivity);
        intent.putExtra("handoff_preset", presetName);
        intent.putExtra("product_id", program.productId);
        // The intent is passed, with the product id and name, to a DispatchRunnable on a new
        // thread. This method does not start the activity itself.
        new Thread(new DispatchRunnable(this, program.productId, program.name, intent, 2)).start();
        // For example, 90 minutes is 5400 s, so the end timer fires after 5,400,000 ms.
        long durationMillis = totalSeconds * 1000L;
        this.endTime = System.currentTimeMillis() + durationMillis;
        MainActivity boundActivity = this.sessionManager.activity;
        NeuralForegroundService boundService;
        // With a bound service, the end timer is a ServiceAlarmTask posted on the service's
        // handler. Any previous alarm is removed first, so only one is pending.
        if (boundActivity.serviceBound && (boundService = boundActivity.neuralService) != null) {
            boundService.sessionAutoStopListener = new StatusCallbackListener(this);
            boolean loop = this.loopEnabled;
            ServiceAlarmTask pendingAlarm = boundService.serviceStatus;
            Handler handler = boundService.uiHandler;
            if (pendingAlarm != null) {
                handler.removeCallbacks(pendingAlarm);
            }
            System.currentTimeMillis();
            boundService.stopRequested = loop;
            handler.postDelayed(boundService.serviceStatus = new ServiceAlarmTask(boundService, 3), durationMillis);
            if (this.loopEnabled) {
                boundService.autoStopListener = new StatusCallbackListener(this);
            }
        } else {
            // Without a service, the end timer is a SleepSessionRunnable on timerHandler, again
            // replacing any earlier one.
            SleepSessionRunnable sessionRunnable = this.stopTimerTask;
            if (sessionRunnable != null) {
                this.timerHandler.removeCallbacks(sessionRunnable);
            }
            SleepSessionRunnable stopTask = this.stopTimerTask = new SleepSessionRunnable(this, 1);
            this.timerHandler.postDelayed(stopTask, durationMillis);
        }
        // Builds the first toast's duration. 120 minutes gives "2h", 90 gives "1h 30min", and 45
        // gives "0h 45min".
        int hours = durationMinutes / 60;
        int minutes = durationMinutes % 60;
        StringBuilder builder;
        if (minutes == 0) {
            builder = new StringBuilder();
            builder.append(hours);
            builder.append("h");
        } else {
            builder = new StringBuilder();
            builder.append(hours);
            builder.append("h ");
            builder.append(minutes);
            builder.append("min");
        }
        String durationText = builder.toString();
        Context context = this.activity;
        Toast.makeText(context, context.getString(R.string.session_ends_in, durationText), Toast.LENGTH_LONG).show();
        View endTimeLabel = this.endTimeLabel;
        if (endTimeLabel != null) {
            endTimeLabel.setVisibility(View.VISIBLE);
        }
        SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            // In session mode the bar counts seconds, and it is reset to 0 for the new session.
            seekBar.setMax(this.maxSeconds);
            this.seekBar.setProgress(0);
        }
        TextView remainingLabel = this.remainingLabel;
        if (remainingLabel != null) {
            remainingLabel.setText(formatTime(this.maxSeconds * 1000));
        }
        TextView elapsedLabel = this.elapsedLabel;
        if (elapsedLabel != null) {
            elapsedLabel.setText("00:00");
        }
        Handler uiHandler = this.uiHandler;
        // Removes any audio progress loop before starting the session loop.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new PlaybackProgressTask(this, 0), 1000L);
        SlideStopButton stopButton = this.stopButton;
        if (stopButton != null) {
            stopButton.setActive(true);
        }
        // Unlike the first toast, this form drops a zero hour: 45 gives "45min", 120 gives "2h",
        // and 90 gives "1h 30min".
        String summary = hours > 0 ? minutes > 0 ? hours + "h " + minutes + "min" : hours + "h" : minutes + "min";
        Toast.makeText(context, context.getString(R.string.session_started, program.name, summary), Toast.LENGTH_LONG).show();
    }

    public final void activate(ProductItem program) {
        this.activeProgram = program;
        String label = program.name;
        // Derives the stored mode from the name. "Deep Sleep" becomes "deep_sleep", and a null or
        // empty name becomes "unknown".
        String mode = label != null && !label.isEmpty() ? label.toLowerCase(Locale.ROOT).replace(' ', '_') : "unknown";
        this.sessionManager.saveModeState(mode, true);
        SlideStopButton stopButton = this.stopButton;
        if (stopButton != null) {
            stopButton.setActive(true);
        }
        String productType = program.productType;
        if (productType == null) {
            productType = "";
        }
        // A program with a productType is handed, with this controller, to a SleepTask on a new
        // thread. Only programs without one fall back to the bundled audio.
        if (!productType.isEmpty()) {
            new Thread(new SleepTask(this, productType, program, 6)).start();
            return;
        }
        this.startAudio(program);
    }

    public final void stopAll() {
        SlideStopButton stopButton = this.stopButton;
        if (stopButton != null) {
            stopButton.setActive(false);
        }
        // Session-only teardown. It is skipped when nothing set running, as with audio-only
        // programs.
        if (this.running) {
            if (this.startTime > 0L) {
                long now = System.currentTimeMillis();
                long startedAt = this.startTime;
                // Whole seconds played. A session started 5,400,500 ms earlier stores played_sec
                // 5400.
                long playedSeconds = (now - startedAt) / 1000L;
                ProductItem pending = this.pendingProgram;
                String mode;
                // With no pending program or no productType, the stored mode is "closed_loop".
                if (pending == null || (mode = pending.productType) == null) {
                    mode = "closed_loop";
                }
                long endedAt = System.currentTimeMillis();
                // Stores the summary with morning_shown reset to false, overwriting the previous
                // session's values under the same keys.
                SleepPolicy.getPreferences(this.activity).edit().putString("mode", mode).putLong("started_at", startedAt)
                        .putLong("ended_at", endedAt).putLong("played_sec", playedSeconds)
                        .putBoolean("morning_shown", false).apply();
            }
            this.running = false;
            BrilaRaApplication.sleepSessionActive = false;
            this.pendingProgram = null;
            this.activeProgram = null;
            SlideStopButton button = this.stopButton;
            if (button != null) {
                button.setActive(false);
            }
            this.uiHandler.removeCallbacksAndMessages(null);
            this.timerHandler.removeCallbacksAndMessages(null);
            this.endTime = 0L;
            View endTimeLabel = this.endTimeLabel;
            if (endTimeLabel != null) {
                endTimeLabel.setVisibility(View.GONE);
            }
            this.sessionManager.saveModeState("idle", false);
            // Cancels the service's end alarm and, when recording, stops the recording through the
            // service.
            this.resetService();
            try {
                MainActivity mainActivity = this.sessionManager.activity;
                NeuralForegroundService service;
                if (mainActivity.serviceBound) {
                    service = mainActivity.neuralService;
                } else {
                    service = null;
                }
                if (service != null) {
                    // Switches the service's closed-loop mode off, undoing the
                    // setClosedLoopActive(..., true) call in startSession. A failure is logged so
                    // that the rest of the teardown still runs.
                    service.setClosedLoopActive(0, false);
                }
            }
            catch (Exception exception) {
                Log.e("Nap_Sleep", "switchToClosedLoop \u505c\u6b62\u5f02\u5e38\uff08EDF \u5df2\u4fdd\u5b58\uff09", exception);
            }
        }
        // Runs on every call, whether or not a session was running.
        try {
            SleepTimer timer = this.countdownTimer;
            if (timer != null) {
                timer.stop();
                this.countdownTimer = null;
            }
            if (this.mediaPlayer != null) {
                // Pairs with the increment in startAudio, so the busy count drops once per
                // released player.
                AnalyticsLogger.releaseBusy();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            SeekBar seekBar = this.seekBar;
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            TextView elapsedLabel = this.elapsedLabel;
            if (elapsedLabel != null) {
                elapsedLabel.setText("00:00");
            }
            TextView remainingLabel = this.remainingLabel;
            if (remainingLabel != null) {
                remainingLabel.setText("00:00");
            }
            this.refreshUi();
        }
        catch (Exception exception) {
            Log.e("Nap_Sleep", "stopAllActive \u5f02\u5e38", exception);
            // After an error the reference is dropped anyway, so the next start does not touch a
            // player in an unknown state.
            this.mediaPlayer = null;
        }
        // Repeated without the running guard, so an audio-only program also has its handlers, end
        // time, service alarm and mode state cleared.
        this.activeProgram = null;
        this.recording = false;
        this.uiHandler.removeCallbacksAndMessages(null);
        this.timerHandler.removeCallbacksAndMessages(null);
        this.endTime = 0L;
        View endTimeLabel = this.endTimeLabel;
        if (endTimeLabel != null) {
            endTimeLabel.setVisibility(View.GONE);
        }
        MainActivity mainActivity = this.sessionManager.activity;
        if (mainActivity.serviceBound) {
            NeuralForegroundService service = mainActivity.neuralService;
            if (service != null) {
                ServiceAlarmTask alarmTask = service.serviceStatus;
                if (alarmTask != null) {
                    service.uiHandler.removeCallbacks(alarmTask);
                    service.serviceStatus = null;
                }
                service.stopRequested = false;
                service.stopAlarm();
                service.sessionAutoStopListener = null;
            }
        }
        this.sessionManager.saveModeState("idle", false);
    }

    public final void refreshUi() {
    }

    public final void resetService() {
        MainBciListener listener = this.sessionManager;
        MainActivity mainActivity = listener.activity;
        if (mainActivity.serviceBound) {
            NeuralForegroundService service = mainActivity.neuralService;
            if (service != null) {
                // Removes a pending end alarm from the service's handler and clears the reference,
                // so the alarm cannot fire after the stop.
                ServiceAlarmTask alarmTask = service.serviceStatus;
                if (alarmTask != null) {
                    service.uiHandler.removeCallbacks(alarmTask);
                    service.serviceStatus = null;
                }
                service.stopRequested = false;
                service.stopAlarm();
                service.sessionAutoStopListener = null;
            }
        }
        // While recording with a bound service, the recording is stopped through the offline
        // exporter, and a StatusCallbackListener for this controller is passed in. The service
        // session is then ended as "manual" and its audio engines are stopped. This path returns
        // before listener.setRecording(false) runs.
        if (this.recording) {
            MainActivity boundActivity = listener.activity;
            if (boundActivity.serviceBound) {
                NeuralForegroundService service = boundActivity.neuralService;
                if (service != null) {
                    this.recording = false;
                    StatusCallbackListener callback = new StatusCallbackListener(this);
                    service.offlineExporter.stopRecordingAndNotify(new DispatchCallback(5, service, callback));
                    service.endSession("manual", true);
                    service.stopAllAudioEngines();
                    return;
                }
            }
        }
        // Without recording or without a service, only the listener's flag and this controller's
        // flag are cleared.
        listener.setRecording(false);
        this.recording = false;
    }

}
