/*
 * Packs one deferred job into a Runnable whose work is chosen by an integer kind, with three
 * untyped slots (target, payload, extra) that each kind casts to its own types. Callers build a
 * task and hand it to a Handler, an executor or runOnUiThread, and some kinds queue further tasks:
 * 6 posts 7 to the UI thread, 21 posts 22, and 0 queues 1 on the report executor. The kinds cover
 * sleep-script playback, device-binding and sharing feedback, EEG display and upload, report
 * caching, community feed and profile list building, recording download, and a cloud restore of
 * sleep records as the default. Kinds that wait on tokens or network calls must run off the main
 * thread, while kinds that build or change views must run on it.
 */
package app.handlers;

import android.view.Gravity;
import android.util.TypedValue;
import android.graphics.Typeface;
import closedloop.SpindleStimulator;
import app.billing.ServiceConnectionHandler;
import app.net.BackendConfig;
import app.billing.AlertDialogBuilder;
import app.data.SleepRecordDao;
import app.emoji.FontConfig;
import app.emoji.FontMetadataLoader;
import app.emoji.LoadCallback;
import app.emoji.MetadataLoader;
import app.compat.ViewStringUtils;
import app.startup.FontLoader;
import app.support.LoaderSupport;
import app.task.SleepTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilara.sleeptuning.ScanRunnable;
import com.brilara.sleeptuning.BrilaRaApplication;
import com.brilara.sleeptuning.BleConnectCallback;
import com.brilara.sleeptuning.DeviceManagementActivity;
import com.brilara.sleeptuning.EegWaveformView;
import com.brilara.sleeptuning.GuideFlowActivity;
import com.brilara.sleeptuning.DatedFile;
import com.brilara.sleeptuning.SleepResultFragment;
import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.ResultCallback;
import com.brilara.sleeptuning.ProductEventListener;
import com.brilara.sleeptuning.ModalController;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.JsonResultCallback;
import com.brilara.sleeptuning.JsonResultHolder;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.ApiSession;
import com.brilara.sleeptuning.SleepProfileActivity;
import com.brilara.sleeptuning.StatusFeedActivity;
import com.brilara.sleeptuning.SwipeDeleteListener;
import com.brilara.sleeptuning.StatusFeedTask;
import com.brilara.sleeptuning.PlaybackProgressTask;
import com.brilara.sleeptuning.SleepSessionController;
import com.brilara.sleeptuning.ProductItem;
import com.brilara.sleeptuning.ProductDrawerController;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.AnalyticsLogger;
import com.brilara.sleeptuning.UserManager;
import com.brilara.sleeptuning.db.AikaDatabase;
import com.brilara.sleeptuning.OfflineEdfExporter;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.brilara.sleeptuning.SleepUtils;
import com.brilara.sleeptuning.LoggingFailureListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.LoadBundleTask;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.bundle.BundleReader;
import com.google.firebase.firestore.core.AsyncEventListener;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.util.AsyncQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is immutable. The general constructor can make any kind, so the slot types a kind
 * needs are fixed only by the casts in run. A mismatch shows up as a ClassCastException when the
 * task runs, not when it is built.
 */
public final class SleepTask implements Runnable {
    /**
     * Picks the branch in run. Values 0 to 28 have their own cases, and every other value,
     * negative ones included, falls to the cloud-restore default.
     */
    public final int kind;
    /**
     * Main object the branch acts on, usually an activity, a controller or a queue or client
     * object; its type depends on kind.
     */
    public final Object target;
    /**
     * Second argument. UI kinds often put the view to update here, and network kinds the
     * FirebaseUser or the sample array.
     */
    public final Object payload;
    /**
     * Third argument, often a result, an error, a list or an executor, read by the branch after a
     * cast.
     */
    public final Object extra;

    /**
     * Builds a kind-8 task. Case 8 reads payload as a one-element script holder and extra as the
     * Intent to start when that holder is empty.
     */
    public SleepTask(SleepSessionController target, JSONObject[] payload, String name, Intent extra) {
        this.kind = 8; this.target = target; this.payload = payload; this.extra = extra;
    }

    /**
     * General constructor used for the other kinds. The tag comes last, so new SleepTask(activity,
     * container, list, 22) stores container as payload and list as extra.
     */
    public SleepTask(Object target, Object payload, Object extra, int tag) {
        this.kind = tag; this.target = target; this.payload = payload; this.extra = extra;
    }

    /**
     * Builds a kind-20 task for buildProfileList: payload is the placeholder TextView to remove
     * and extra is the list of post JSON objects.
     */
    public SleepTask(SleepProfileActivity target, TextView payload, ArrayList extra, SimpleDateFormat format) {
        this.kind = 20; this.target = target; this.payload = payload; this.extra = extra;
    }

    /**
     * Builds a kind-1 task for runPythonAnalysis1. Its parameter order is target, extra, payload,
     * so the String becomes the source file name and the SleepReport becomes the report to cache.
     */
    public SleepTask(SleepReportActivity target, String extra, SleepReport payload) {
        this.kind = 1; this.target = target; this.extra = extra; this.payload = payload;
    }

    @Override
    public final void run() {
        // Every case returns right after its work, so no kind falls through into another.
        switch (kind) {
            case 0:
                runPythonAnalysis3();
                return;
            case 1:
                runPythonAnalysis1();
                return;
            case 2: {
                // Kind 2: the loader's context supplies the font config, payload receives any
                // failure, and extra is the executor the metadata load runs on.
                FontLoader fontLoader = (FontLoader) this.target;
                LoaderSupport loaderCallback = (LoaderSupport) this.payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                try {
                    FontConfig config = LoaderSupport.createFontConfig(fontLoader.context);
                    // A null config is turned into an exception so it takes the same catch path as
                    // errors raised while loading.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontMetadataLoader metadataLoader = (FontMetadataLoader) config.metadataLoader;
                    // The executor is assigned under the loader's lock before load is called, so
                    // the load already sees it set.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = executor;
                    }
                    ((MetadataLoader) config.metadataLoader).load(new LoadCallback(loaderCallback, executor));
                } catch (Throwable e) {
                    // On failure the callback is told first and then the executor is shut down. On
                    // success the executor stays alive and is handed to LoadCallback instead.
                    loaderCallback.onFailed(e);
                    executor.shutdown();
                }
                return;
            }
            case 3: {
                ((TextView) this.target).setText((String) this.payload);
                // Kind 3: the text is set first, then a follow-up runnable is posted to the scroll
                // view, so it runs on a later UI pass after the text change has been applied.
                ScrollView scrollView = (ScrollView) this.extra;
                scrollView.post(new app.task.TaskRunnable(scrollView, 12));
                return;
            }
            case 4: {
                // Kind 4: swaps the loading panel for the content placeholder, binds the product
                // list into the drawers, then offers the start dialog for the chosen product.
                ModalController listTask = (ModalController) this.target;
                ((View) listTask.panel).setVisibility(View.GONE);
                View contentView = (View) listTask.placeholder;
                // The placeholder may be absent, in which case only the panel is hidden.
                if (contentView != null) {
                    contentView.setVisibility(View.VISIBLE);
                }
                ProductEventListener listCallback = new ProductEventListener(listTask, 0);
                ArrayList products = (ArrayList) this.payload;
                ((ProductDrawerController) listTask.initialState).bindDrawers(products, listCallback);
                MainActivity mainActivity = (MainActivity) listTask.context;
                ProductItem product = (ProductItem) this.extra;
                SleepSessionController controller = mainActivity.tuningController;
                // The start dialog is skipped while the activity has no tuning controller.
                if (controller != null) {
                    controller.showStartDialog(product);
                }
                return;
            }
            case 5: {
                ((boolean[]) this.target)[0] = true;
                // Kind 5: the one-element boolean array is shared with whoever built the task,
                // which reads element 0 to learn that this ran. The flag is set even when no
                // callback is given.
                ResultCallback selectCallback = (ResultCallback) this.payload;
                if (selectCallback != null) {
                    selectCallback.onFinished((ProductItem) this.extra);
                }
                return;
            }
            case 6: {
                SleepSessionController controller = (SleepSessionController) this.target;
                // Kind 6: a fresh one-element holder is wrapped in a JsonResultHolder and passed
                // to loadScript. After loadScript returns, kind 7 is posted to the UI thread with
                // the same holder and the product as fallback.
                JSONObject[] result = {null};
                JsonResultCallback resultCallback = new JsonResultHolder(result, 0);
                String productId = (String) this.payload;
                Activity activity = controller.activity;
                LoaderSupport.loadScript(activity, productId, resultCallback);
                // The holder array is the only link between the load and kind 7. Kind 7 reads
                // result[0] when it runs and falls back to plain audio if it is still null.
                activity.runOnUiThread(new SleepTask(controller, result, (ProductItem) this.extra, 7));
                return;
            }
            case 7: {
                SleepSessionController controller = (SleepSessionController) this.target;
                // Kind 7 runs on the UI thread. It either starts script playback with a progress
                // display or, when no script is present, starts the product's audio.
                JSONObject[] result = (JSONObject[]) this.payload;
                if (result[0] != null) {
                    // Any running timer is stopped and cleared before the new one is made, so two
                    // timers never drive the same controller.
                    SleepTimer player = controller.countdownTimer;
                    if (player != null) {
                        player.stop();
                        controller.countdownTimer = null;
                    }
                    // The cast keeps only the low 32 bits of the millisecond clock, so each start
                    // gets a different seed.
                    int seed = (int) System.currentTimeMillis();
                    (controller.countdownTimer = new SleepTimer(result[0], seed)).start();
                    JSONObject script = result[0];
                    // Total playback length is the sum of all sweep/hold durations
                    int totalSec = 0;
                    try {
                        // Example: AM_SWEEP with durSec 600, another op with durSec 300 and
                        // AM_HOLD with durSec 1200 give 600 + 1200 = 1800 seconds. Other ops and
                        // missing durSec values add nothing.
                        JSONArray instructions = script.getJSONArray("instructions");
                        for (int index = 0; index < instructions.length(); index++) {
                            JSONObject instruction = instructions.getJSONObject(index);
                            String op = instruction.optString("op", "");
                            if ("AM_SWEEP".equals(op) || "AM_HOLD".equals(op)) {
                                totalSec += instruction.optInt("durSec", 0);
                            }
                        }
                    } catch (Exception e) {}
                    // A missing or malformed instruction list keeps whatever was summed before the
                    // error. A total of zero, as when no sweep or hold is present, becomes one
                    // hour (3600 seconds) so the progress bar still has a range.
                    if (totalSec <= 0) {
                        totalSec = 3600;
                    }
                    ProgressBar progressBar = controller.seekBar;
                    if (progressBar != null) {
                        // Max is the script length in seconds, and progress starts at zero.
                        progressBar.setMax(totalSec);
                        progressBar.setProgress(0);
                    }
                    TextView totalTimeText = controller.remainingLabel;
                    if (totalTimeText != null) {
                        // formatTime takes milliseconds, hence the factor of 1000.
                        totalTimeText.setText(SleepSessionController.formatTime(totalSec * 1000));
                    }
                    // The elapsed label shows zero because sessionStart is reset just below.
                    TextView elapsedText = controller.elapsedLabel;
                    if (elapsedText != null) {
                        elapsedText.setText("00:00");
                    }
                    // The start time is taken after the timer has started and the labels are
                    // reset. The progress task posted below receives the controller that holds it.
                    controller.sessionStart = System.currentTimeMillis();
                    Handler progressHandler = controller.uiHandler;
                    // All pending callbacks and messages on the UI handler are cleared first, so
                    // any update left from an earlier playback is dropped before the new one is
                    // scheduled one second out.
                    progressHandler.removeCallbacksAndMessages(null);
                    progressHandler.postDelayed(new PlaybackProgressTask(controller, 2), 1000L);
                } else {
                    // With no script, the product plays as ordinary audio.
                    controller.startAudio((ProductItem) this.extra);
                }
                return;
            }
            case 8: {
                SleepSessionController controller = (SleepSessionController) this.target;
                // Kind 8 restarts the script timer, seeded from the session's start time, and
                // resets the stimulator engine. If no script is present it opens the fallback
                // Intent instead.
                JSONObject[] result = (JSONObject[]) this.payload;
                Intent fallbackIntent = (Intent) this.extra;
                if (result[0] != null) {
                    SleepTimer player = controller.countdownTimer;
                    if (player != null) {
                        player.stop();
                        controller.countdownTimer = null;
                    }
                    // Seeding from controller.startTime rather than the clock gives every restart
                    // with the same start time the same seed.
                    int seed = (int) controller.startTime;
                    (controller.countdownTimer = new SleepTimer(result[0], seed)).start();
                    MainActivity mainActivity = controller.sessionManager.activity;
                    NeuralForegroundService service = null;
                    // The service is read only while the activity reports it is bound. An unbound
                    // activity leaves service null, and the engine reset is skipped.
                    if (mainActivity.serviceBound) {
                        service = mainActivity.neuralService;
                    }
                    if (service != null) {
                        SpindleStimulator audioEngine = service.audioEngine;
                        if (audioEngine != null) {
                            audioEngine.reset();
                        }
                    }
                } else {
                    // When the holder is empty, the activity named in the Intent is started
                    // instead.
                    controller.activity.startActivity(fallbackIntent);
                }
                return;
            }
            case 9: {
                // Kinds 9 and 10 both re-enable the bind button and restore its label. Kind 9
                // shows a message in a dialog, and kind 10 shows an exception message in a toast.
                DeviceManagementActivity activity = (DeviceManagementActivity) this.target;
                TextView button = (TextView) this.payload;
                button.setEnabled(true);
                button.setText(R.string.device_bind_button);
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(activity);
                // Here extra is used as a String message, while kind 10 uses the same slot for an
                // Exception.
                dialogBuilder.setTitleRes(R.string.device_bind_failed_title);
                ((alert.AlertDialogParams) dialogBuilder.host).message = (String) this.extra;
                dialogBuilder.setPositiveButton(R.string.ok_button, null);
                dialogBuilder.show2();
                return;
            }
            case 10: {
                DeviceManagementActivity activity = (DeviceManagementActivity) this.target;
                TextView button = (TextView) this.payload;
                button.setEnabled(true);
                button.setText(R.string.device_bind_button);
                // The exception's message fills the format argument of device_bind_failed.
                Toast.makeText(activity, activity.getString(R.string.device_bind_failed, ((Exception) this.extra).getMessage()), Toast.LENGTH_SHORT).show();
                return;
            }
            case 11: {
                // Kind 11: asks the Room DAO to migrate records from the old session id to the new
                // one. A failure is only logged, so callers are not told whether the migration
                // happened.
                String oldSessionId = (String) this.payload;
                String newSessionId = (String) this.extra;
                OfflineEdfExporter controller = (OfflineEdfExporter) this.target;
                try {
                    AikaDatabase.getInstance(controller.service).sleepRecordDao().migrateSessionId(oldSessionId, newSessionId);
                } catch (Exception e) {
                    ViewStringUtils.logExceptionMessage(e, new StringBuilder("P57 Room sessionId \u8fc1\u79fb\u5931\u8d25: "),
                            "Luno_EdfCtrl");
                }
                return;
            }
            case 12: {
                GuideFlowActivity activity = (GuideFlowActivity) this.target;
                // Kind 12: places a panel vertically by setting its top margin. The margin is
                // computed from the screen height, a fixed 90 dp header, a fixed 391 dp amount and
                // the panel's own height.
                float density = activity.getResources().getDisplayMetrics().density;
                int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
                float headerHeight = 90.0F * density;
                View panel = (LinearLayout) this.extra;
                // Center the panel slightly below the middle of the free area
                int topMargin = (int) (headerHeight * 0.5F + (heightPixels - density * 391.0F - headerHeight) * 0.55F
                        - panel.getHeight() * 0.5F);
                // Example at density 2 and 1600 px height with a 200 px panel: header 180, free
                // height 1600 - 782 - 180 = 638, 638 x 0.55 = 350.9, plus 90 is 440.9, minus 100
                // is 340.9, truncated to a 340 px top margin.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.payload;
                params.topMargin = topMargin;
                // The params object from payload is changed and reapplied. If the panel has not
                // been laid out yet, getHeight is 0, and the panel's top rather than its center
                // lands on the target.
                panel.setLayoutParams(params);
                return;
            }
            case 13: {
                // Kind 13: feeds new EEG samples to the waveform view. When metrics are present it
                // also pulses the signal indicator and scales the orb by at_ratio.
                UserManager userManager = (UserManager) this.target;
                float[] samples = (float[]) this.payload;
                HashMap metrics = (HashMap) this.extra;
                // The activity is reached through the user manager's target, which must be a
                // ServiceConnectionHandler whose owner is the MainActivity.
                MainActivity mainActivity = (MainActivity) ((ServiceConnectionHandler) userManager.target).owner;
                EegWaveformView waveform = mainActivity.waveformView;
                if (waveform != null && samples != null) {
                    // The sample list is locked while it changes, so any reader that locks the
                    // same list sees it whole.
                    synchronized (waveform.samples) {
                        for (float sample : samples) {
                            // Subtract a slowly moving baseline to remove drift
                            float baseline = waveform.offset = 0.05F * sample + waveform.offset * 0.95F;
                            // Example with offset 0 and sample 10: the new offset is 0.05 x 10 =
                            // 0.5, and 9.5 is stored. A steady input is stored as a shrinking
                            // difference as the offset catches up.
                            waveform.samples.add(Float.valueOf(sample - baseline));
                        }
                        // Keeps only the newest 1250 points by dropping from the front. Each
                        // removal shifts the list, so the cost grows with how far it overflows.
                        while (waveform.samples.size() > 1250) {
                            waveform.samples.remove(0);
                        }
                    }
                    // The redraw is scheduled for the next animation frame instead of being drawn
                    // at once.
                    waveform.postInvalidateOnAnimation();
                }
                if (metrics != null) {
                    View signalIndicator = mainActivity.signalIndicator;
                    if (signalIndicator != null) {
                        signalIndicator.setVisibility(View.VISIBLE);
                        // The indicator is shown now, and a BleConnectCallback with the activity
                        // is posted 200 ms later.
                        mainActivity.signalIndicator.postDelayed(new BleConnectCallback(mainActivity, 1), 200L);
                    }
                    // at_ratio must be stored as a Double; any other numeric type would fail this
                    // cast.
                    Double ratio = (Double) metrics.get("at_ratio");
                    if (ratio != null) {
                        // Example: at_ratio 2.0 gives 0.3 + 0.9 = 1.2. At_ratio 4.0 gives 1.5,
                        // which the orb caps at 1.4, while the glow is scaled from the uncapped
                        // value and becomes 1.8.
                        float scale = ratio.floatValue() * 0.15F + 0.9F;
                        mainActivity.orbView.setScaleX(Math.min(scale, 1.4F));
                        mainActivity.orbView.setScaleY(Math.min(scale, 1.4F));
                        View orbGlowView = mainActivity.orbGlowView;
                        float glowScale = scale * 1.2F;
                        orbGlowView.setScaleX(glowScale);
                        mainActivity.orbGlowView.setScaleY(glowScale);
                    }
                }
                return;
            }
            case 14: {
                // Kind 14: uploads a batch of EEG samples with the session's ids and any metrics,
                // then stores a gain correction if the server sends one back.
                ApiSession session = (ApiSession) this.target;
                float[] samples = (float[]) this.payload;
                HashMap metrics = (HashMap) this.extra;
                try {
                    JSONObject object = new JSONObject();
                    object.put("uid", session.userId);
                    object.put("device_id", session.androidId);
                    object.put("sid", session.sessionId);
                    object.put("mode", "BACKGROUND");
                    object.put("timestamp", System.currentTimeMillis());
                    JSONArray array = new JSONArray();
                    // A null samples array throws here and lands in the outer catch, which only
                    // logs.
                    for (int index = 0; index < samples.length; index++) {
                        array.put(samples[index]);
                    }
                    object.put("eeg", array);
                    // With null metrics the key is left out of the body rather than sent as an
                    // empty object.
                    if (metrics != null) {
                        object.put("metrics", new JSONObject(metrics));
                    }
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                            object.toString());
                    Request request = new Request.Builder()
                            .url(BackendConfig.url("https://backend.example/luno/conduit/sync")).post(body)
                            .build();
                    // execute blocks until the server replies, so this kind must run off the main
                    // thread. Try-with-resources closes the response on every path.
                    try (Response response = session.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            String text = response.body().string();
                            if (text != null) {
                                try {
                                    JSONObject reply = new JSONObject(text);
                                    // isNull is true when the key is missing or JSON null, so the
                                    // stored correction changes only when the reply carries a
                                    // value. A reply that is not valid JSON is ignored without a
                                    // log.
                                    if (!reply.isNull("gain_correction_v321")) {
                                        float gain = (float) reply.getDouble("gain_correction_v321");
                                        // apply writes the preference in the background and does
                                        // not report errors.
                                        session.prefs.edit().putFloat("gain_correction_v321", gain).apply();
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building or sending the request is logged and dropped,
                    // with no retry and no UI message.
                    Log.w("Luno_Data", "Sync gateway error", e);
                }
                return;
            }
            case 15:
                downloadEdf();
                return;
            case 16: {
                // Kinds 16 and 17 restore the share button and show a failure toast. Kind 16
                // reports the HTTP status of a Response, and kind 17 reports an exception message.
                SleepResultFragment fragment = (SleepResultFragment) this.target;
                TextView button = (TextView) this.payload;
                button.setEnabled(true);
                button.setText(R.string.share_to_community);
                // Example: a 503 reply formats share_failed with the text HTTP 503.
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.share_failed, "HTTP " + ((Response) this.extra).code()), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            case 17: {
                SleepResultFragment fragment = (SleepResultFragment) this.target;
                TextView button = (TextView) this.payload;
                button.setEnabled(true);
                button.setText(R.string.share_to_community);
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.share_failed, ((Exception) this.extra).getMessage()), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            case 18: {
                // Kind 18 handles the good-night send response. On success the button shows a
                // fixed symbol text in a new color and keeps whatever enabled state the caller
                // left. Only a failure re-enables it and shows a toast.
                SleepProfileActivity activity = (SleepProfileActivity) this.target;
                boolean successful = ((Response) this.payload).isSuccessful();
                TextView button = (TextView) this.extra;
                if (successful) {
                    button.setText("\ud83c\udf19\u2713");
                    button.setTextColor(Color.parseColor("#03DAC5"));
                } else {
                    button.setEnabled(true);
                    Toast.makeText(activity, R.string.good_night_send_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 19: {
                // Kind 19 handles a post delete response: the row slides out on success or slides
                // back into place on failure.
                SleepProfileActivity activity = (SleepProfileActivity) this.target;
                boolean successful = ((Response) this.payload).isSuccessful();
                View row = (LinearLayout) this.extra;
                if (successful) {
                    // The row slides left by its own width while fading out over 200 ms.
                    // SwitchRunnable 23 runs with the row only when the animation ends.
                    row.animate().translationX(-row.getWidth()).alpha(0.0F).setDuration(200L)
                            .withEndAction(new SwitchRunnable(23, activity, row)).start();
                } else {
                    // On failure the row goes back from any swipe offset to 0 over 150 ms, and the
                    // toast is shown.
                    row.animate().translationX(0.0F).setDuration(150L).start();
                    Toast.makeText(activity, R.string.post_delete_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 20:
                buildProfileList();
                return;
            case 21: {
                // Kind 21: fetches up to 30 community reports with the user's ID token and posts
                // kind 22 to build the feed. It blocks on the token and on the request, so it must
                // run off the main thread.
                FirebaseUser firebaseUser = (FirebaseUser) this.payload;
                LinearLayout container = (LinearLayout) this.extra;
                StatusFeedActivity activity = (StatusFeedActivity) this.target;
                Handler handler = activity.handler;
                try {
                    // getIdToken(false) may return a cached token. The wait is capped at 15
                    // seconds, and a timeout lands in the catch below.
                    String token = Tasks.await(firebaseUser.getIdToken(false), 15L, TimeUnit.SECONDS).getToken();
                    Request request = new Request.Builder()
                            .url(app.net.BackendConfig.url("https://backend.example/api/community/reports?limit=30"))
                            .addHeader("Authorization", "Bearer " + token).get().build();
                    try (Response response = StatusFeedActivity.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            String text = response.body().string();
                            JSONArray array = new JSONObject(text).optJSONArray("reports");
                            // An empty or missing reports array posts nothing, so no feed section
                            // is built.
                            if (array != null && array.length() != 0) {
                                ArrayList<JSONObject> list = new ArrayList<>();
                                for (int index = 0; index < array.length(); index++) {
                                    list.add(array.getJSONObject(index));
                                }
                                // The general constructor stores container as payload and the list
                                // as extra, which is the slot order buildCommunityFeed reads.
                                handler.post(new SleepTask(activity, container, list, 22));
                            }
                        } else {
                            // A non-success status is only logged. Unlike an exception, it does
                            // not post StatusFeedTask.
                            Log.w("Luno_StatusFeed", "loadCommunityReports failed HTTP " + response.code());
                        }
                    }
                } catch (Exception e) {
                    Log.w("Luno_StatusFeed", "loadCommunityReports failed: " + e.getMessage());
                    // Exceptions, including the token timeout and JSON errors, post StatusFeedTask
                    // mode 1 back through the handler.
                    handler.post(new StatusFeedTask(activity, 1));
                }
                return;
            }
            case 22:
                buildCommunityFeed();
                return;
            case 23:
                // Kinds 23 to 28 only cast the three slots and forward them to static helpers, so
                // each slot's type must match the helper's parameters.
                AsyncEventListener.a((AsyncEventListener) this.target, this.payload,
                        (FirebaseFirestoreException) this.extra);
                return;
            case 24:
                FirestoreClient.c((FirestoreClient) this.target, (BundleReader) this.payload,
                        (LoadBundleTask) this.extra);
                return;
            case 25:
                FirestoreClient.e((FirestoreClient) this.target, (List) this.payload,
                        (TaskCompletionSource) this.extra);
                return;
            case 26:
                FirestoreClient.i((FirestoreClient) this.target, (String) this.payload,
                        (TaskCompletionSource) this.extra);
                return;
            case 27:
                AsyncQueue.b((Runnable) this.target, (Throwable[]) this.payload, (Semaphore) this.extra);
                return;
            case 28:
                runAndComplete();
                return;
            default: {
                // Default kind: when Room holds no records, restores sleep records from Firestore
                // into Room. When Room already has records, it only records the restore date.
                BrilaRaApplication application = (BrilaRaApplication) this.target;
                try {
                    SleepRecordDao dao = AikaDatabase.getInstance(application).sleepRecordDao();
                    // -1 marks a failed count. Since -1 is not above 0, a failed count goes on to
                    // the cloud restore just like an empty table.
                    int recordCount = -1;
                    try {
                        recordCount = dao.getAll().size();
                    } catch (Exception e) {}
                    SharedPreferences prefs = (SharedPreferences) this.payload;
                    String restoreDate = (String) this.extra;
                    // If any local record exists, the date from extra is saved under
                    // room_restore_done_date and no cloud request is made.
                    if (recordCount > 0) {
                        prefs.edit().putString("room_restore_done_date", restoreDate).apply();
                        return;
                    }
                    String uid = null;
                    try {
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        if (auth.getCurrentUser() != null) {
                            uid = auth.getCurrentUser().getUid();
                        }
                    } catch (Throwable e) {
                        // If Firebase cannot supply the current user, the task logs and returns,
                        // and the restore date stays unset.
                        Log.w("RoomCloudRestore",
                                "Firebase \u672a\u521d\u59cb\u5316\u6216\u767b\u5f55\u6001\u83b7\u53d6\u5931\u8d25\uff0c\u8df3\u8fc7");
                        return;
                    }
                    // A signed-out user, with uid null or empty, ends the task with no query and
                    // no date saved.
                    if (uid != null && !uid.isEmpty()) {
                        // Restore records of the last 30 days from the cloud
                        long since = System.currentTimeMillis() - 2592000000L;
                        // Takes records whose createdAt is after the cutoff, newest first, up to
                        // 60. Timestamp receives whole seconds from the millisecond value and zero
                        // nanoseconds. RestoreSuccessListener gets the DAO, prefs and date, and
                        // the failure listener logs.
                        FirebaseFirestore.getInstance().collection("users").document(uid)
                                .collection("sleep_records")
                                .whereGreaterThan("createdAt", new Timestamp(since / 1000L, 0))
                                .orderBy("createdAt", Query.Direction.DESCENDING).limit(60L).get()
                                .addOnSuccessListener(new RestoreSuccessListener(dao, prefs, restoreDate))
                                .addOnFailureListener(new LoggingFailureListener(7));
                    }
                } catch (Throwable e) {
                    // This catch covers database access and query setup. get returns at once, so
                    // errors from the request itself reach the listeners, not this catch.
                    Log.w("RoomCloudRestore", "doRestore \u5f02\u5e38: " + e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * Kind 0, on the report activity: clears the loading state, then either shows, saves and
     * caches a finished report or shows an error built from the report's advice text.
     */
    private final void runPythonAnalysis3() {
        SleepReportActivity sleepReportActivity = (SleepReportActivity) this.target;
        sleepReportActivity.setLoading(false);
        SleepReport sleepReport = (SleepReport) this.payload;
        // A negative totalMinutes marks a failed analysis; zero still counts as a result.
        if (sleepReport.totalMinutes >= 0) {
            sleepReportActivity.showReport(sleepReport);
            sleepReportActivity.saveReport(sleepReport);
            File file = (File) this.extra;
            // The cache task gets the source file's name so runPythonAnalysis1 can name the cache
            // file. It runs on the activity's executor, not on this thread.
            SleepTask cacheTask = new SleepTask(sleepReportActivity, file.getName(), sleepReport);
            sleepReportActivity.executor.execute(cacheTask);
        } else {
            sleepReportActivity.showError(sleepReportActivity.getString(R.string.analysis_error_generic, sleepReport.advice));
        }
    }

    /**
     * Kind 1: writes the report as indented JSON into a reports directory under the app's external
     * files directory. The file is named after the source file or, failing that, a value taken
     * from the report.
     */
    private final void runPythonAnalysis1() {
        Context context = (SleepReportActivity) this.target;
        SleepReport sleepReport = (SleepReport) this.payload;
        String str = (String) this.extra;
        try {
            if (str != null && !str.isEmpty()) {
                // Example: night01.edf.aika and night01.edf.data each lose 9 characters and
                // night01.edf loses 4, all leaving night01. Any other name is kept whole,
                // extension included.
                if (str.endsWith(".edf.aika")) {
                    str = str.substring(0, str.length() - 9);
                } else if (str.endsWith(".edf.data")) {
                    str = str.substring(0, str.length() - 9);
                } else if (str.endsWith(".edf")) {
                    str = str.substring(0, str.length() - 4);
                }
            } else {
                // With no source name, the first 10 characters of reportId with non-digits removed
                // are used. For example, ab12-34cd99xyz gives ab12-34cd9 and then 12349.
                String reportId = sleepReport.reportId;
                if (reportId != null) {
                    str = reportId.substring(0, Math.min(10, reportId.length())).replaceAll("[^0-9]", "");
                } else {
                    // With neither a name nor a reportId, the current date in yyyyMMdd form names
                    // the file, so a second such report on the same day overwrites the first.
                    str = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                }
            }
            File reportsDir = new File(context.getExternalFilesDir(null), "reports");
            reportsDir.mkdirs();
            File reportFile = new File(reportsDir, "AikaSleep_" + str + ".json");
            JSONObject reportJson = AnalyticsLogger.reportToJson(sleepReport);
            reportFile.getParentFile().mkdirs();
            // The file is replaced on each write and indented two spaces per level. The writer is
            // closed even if writing fails.
            try (Writer writer = new FileWriter(reportFile)) {
                writer.write(reportJson.toString(2));
            }
            reportFile.getName();
        } catch (Exception e) {
            // Any failure, JSON conversion included, is only logged, and the caller is not told.
            ViewStringUtils.logExceptionMessage(e, new StringBuilder("autoSaveReportCache failed: "), "Luno_Report");
        }
    }

    /**
     * Kind 22, on the UI thread: appends a title, a horizontal strip with one card per community
     * report, and a divider to the container taken from payload.
     */
    private final void buildCommunityFeed() {
        StatusFeedActivity statusFeedActivity = (StatusFeedActivity) this.target;
        TextView textView = new TextView(statusFeedActivity);
        textView.setText(R.string.community_title);
        textView.setTextColor(Color.argb(150, 150, 175, 195));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(0, 0, 0, statusFeedActivity.dp(10));
        LinearLayout linearLayout = (LinearLayout) this.payload;
        linearLayout.addView(textView);

        // Horizontal scroll
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(statusFeedActivity);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout linearLayout2 = new LinearLayout(statusFeedActivity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setPadding(0, 0, statusFeedActivity.dp(8), 0);

        // Missing fields fall back to 0 or an empty string, so a sparse report still gets a card.
        for (JSONObject jSONObject : (ArrayList<JSONObject>) this.extra) {
            int optInt = jSONObject.optInt("score", 0);
            String optString = jSONObject.optString("displayName", "");
            String optString2 = jSONObject.optString("date", "");
            String optString3 = jSONObject.optString("tag", "");
            long optLong = jSONObject.optLong("deltaFromAvg", 0L);
            String optString4 = jSONObject.optString("uid", "");

            // Card
            LinearLayout linearLayout3 = new LinearLayout(statusFeedActivity);
            linearLayout3.setOrientation(LinearLayout.VERTICAL);
            linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout3.setPadding(statusFeedActivity.dp(12), statusFeedActivity.dp(12), statusFeedActivity.dp(12), statusFeedActivity.dp(12));
            // Cards are a fixed 86 dp wide with wrapped height and an 8 dp gap on the right.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(statusFeedActivity.dp(86), -2);
            cardParams.rightMargin = statusFeedActivity.dp(8);
            linearLayout3.setLayoutParams(cardParams);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Shape 0 is GradientDrawable.RECTANGLE. With the corner radius, each card becomes a
            // rounded, faintly filled rectangle with a thin outline.
            gradientDrawable.setShape(0);
            gradientDrawable.setCornerRadius(statusFeedActivity.dp(14));
            gradientDrawable.setColor(Color.argb(22, 255, 255, 255));
            gradientDrawable.setStroke(statusFeedActivity.dp(1), Color.argb(40, 255, 255, 255));
            linearLayout3.setBackground(gradientDrawable);
            FrameLayout frameLayout = new FrameLayout(statusFeedActivity);
            int dp = statusFeedActivity.dp(36);
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(dp, dp));
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            // Shape 1 is GradientDrawable.OVAL, which makes the 36 dp avatar a circle.
            gradientDrawable2.setShape(1);
            // Score bands pick one of three colors: 80 and up, 60 to 79, and below 60, so scores
            // of 85, 72 and 40 each get a different one. The avatar fill uses that color at alpha
            // 50 and its outline uses the full color.
            int i = optInt >= 80 ? -16524603 : optInt >= 60 ? -12936193 : -48060;
            gradientDrawable2.setColor(Color.argb(50, Color.red(i), Color.green(i), Color.blue(i)));
            gradientDrawable2.setStroke(statusFeedActivity.dp(1), i);
            frameLayout.setBackground(gradientDrawable2);
            // The avatar shows the display name's first character in upper case, or A when the
            // name is empty.
            String upperCase = (optString != null && !optString.isEmpty()) ? optString.substring(0, 1).toUpperCase() : "A";
            TextView textView2 = new TextView(statusFeedActivity);
            textView2.setText(upperCase);
            textView2.setTextColor(i);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            textView2.setTypeface(null, Typeface.BOLD);
            textView2.setGravity(Gravity.CENTER);
            textView2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(textView2);
            linearLayout3.addView(frameLayout);
            TextView textView3 = new TextView(statusFeedActivity);
            textView3.setText(String.valueOf(optInt));
            textView3.setTextColor(i);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
            textView3.setTypeface(null, Typeface.BOLD);
            textView3.setGravity(Gravity.CENTER);
            textView3.setPadding(0, statusFeedActivity.dp(4), 0, 0);
            linearLayout3.addView(textView3);
            // A zero delta from the average shows no line. Otherwise the sign picks both the arrow
            // prefix and the text color.
            if (optLong != 0L) {
                TextView textView4 = new TextView(statusFeedActivity);
                textView4.setText(SleepUtils.appendLong(optLong > 0L ? "\u2191+" : "\u2193", optLong));
                textView4.setTextColor(optLong > 0L ? Color.argb(180, 3, 218, 197) : Color.argb(180, 255, 140, 66));
                textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                textView4.setGravity(Gravity.CENTER);
                linearLayout3.addView(textView4);
            }
            // A tag key is swapped for its localized label at the same index in TAG_KEYS. An
            // unknown tag is shown as sent.
            if (optString3 != null && !optString3.isEmpty()) {
                String[] strArr2 = SleepResultFragment.getTagLabels(statusFeedActivity);
                for (int i2 = 0; i2 < SleepResultFragment.TAG_KEYS.length; i2++) {
                    if (SleepResultFragment.TAG_KEYS[i2].equals(optString3)) {
                        optString3 = strArr2[i2];
                        break;
                    }
                }
                // Labels longer than 10 characters keep their first 8 plus an ellipsis, so an
                // 11-character label shows as 9 characters.
                if (optString3.length() > 10) {
                    optString3 = optString3.substring(0, 8) + "\u2026";
                }
                TextView textView5 = new TextView(statusFeedActivity);
                textView5.setText(optString3);
                textView5.setTextColor(Color.argb(120, 3, 218, 197));
                textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0f);
                textView5.setGravity(Gravity.CENTER);
                linearLayout3.addView(textView5);
            }
            if (optString2 != null && !optString2.isEmpty()) {
                // Only the last five characters of the date are shown, so a ten-character value
                // keeps its final five.
                if (optString2.length() > 5) {
                    optString2 = optString2.substring(optString2.length() - 5);
                }
                TextView textView6 = new TextView(statusFeedActivity);
                textView6.setText(optString2);
                textView6.setTextColor(Color.argb(90, 160, 185, 205));
                textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                textView6.setGravity(Gravity.CENTER);
                linearLayout3.addView(textView6);
            }
            linearLayout3.setClickable(true);
            linearLayout3.setFocusable(true);
            // Tapping a card calls ActionClickListener mode 6 with the report's uid, which is
            // empty when absent.
            linearLayout3.setOnClickListener(new ActionClickListener(6, statusFeedActivity, optString4));
            linearLayout2.addView(linearLayout3);
        }

        horizontalScrollView.addView(linearLayout2);
        linearLayout.addView(horizontalScrollView);

        // Divider
        View view = new View(statusFeedActivity);
        // The divider is full width, 1 dp high and 16 dp below the strip.
        view.setBackgroundColor(Color.argb(30, 255, 255, 255));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, statusFeedActivity.dp(1));
        dividerParams.topMargin = statusFeedActivity.dp(16);
        view.setLayoutParams(dividerParams);
        linearLayout.addView(view);
    }

    /**
     * Kind 20: removes the placeholder TextView, then appends one row per post to postsContainer.
     * Delete controls are added only on the user's own profile.
     */
    private final void buildProfileList() {
        SleepProfileActivity sleepProfileActivity = (SleepProfileActivity) this.target;
        // The placeholder is removed before any rows are added, so it never sits among them.
        sleepProfileActivity.postsContainer.removeView((TextView) this.payload);
        for (JSONObject jSONObject : (ArrayList<JSONObject>) this.extra) {
            ViewGroup viewGroup = sleepProfileActivity.postsContainer;
            int optInt = jSONObject.optInt("score", 0);
            String optString = jSONObject.optString("date", "");
            int optInt2 = jSONObject.optInt("deepMin", 0);
            String optString2 = jSONObject.optString("tag", "");
            String optString3 = jSONObject.optString("comment", "");
            jSONObject.optLong("publishedAt", 0L);
            long optLong = jSONObject.optLong("deltaFromAvg", 0L);

            // Card row
            LinearLayout linearLayout = new LinearLayout(sleepProfileActivity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(sleepProfileActivity.dp(14), sleepProfileActivity.dp(14), sleepProfileActivity.dp(14), sleepProfileActivity.dp(14));
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(0);
            gradientDrawable.setCornerRadius(sleepProfileActivity.dp(12));
            gradientDrawable.setColor(Color.argb(22, 255, 255, 255));
            gradientDrawable.setStroke(sleepProfileActivity.dp(1), Color.argb(35, 255, 255, 255));
            linearLayout.setBackground(gradientDrawable);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = sleepProfileActivity.dp(10);
            linearLayout.setLayoutParams(rowParams);

            // Score
            TextView textView = new TextView(sleepProfileActivity);
            textView.setText(String.valueOf(optInt));
            // Uses the same three score bands as the community cards: 80 and up, 60 to 79, and
            // below 60.
            textView.setTextColor(optInt >= 80 ? -16524603 : optInt >= 60 ? -12936193 : -48060);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setMinWidth(sleepProfileActivity.dp(44));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.addView(textView);

            // Text column
            LinearLayout linearLayout2 = new LinearLayout(sleepProfileActivity);
            linearLayout2.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text column take all the space left between the score
            // and the buttons.
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            columnParams.leftMargin = sleepProfileActivity.dp(12);
            linearLayout2.setLayoutParams(columnParams);
            // Example: 95 deep minutes gives hours 1 and remainder 35, joined with h and m, while
            // 45 gives 45min.
            String deepText = optInt2 >= 60
                    ? SleepUtils.appendIntAndString(new StringBuilder().append(optInt2 / 60).append("h "), optInt2 % 60, "m")
                    : optInt2 + "min";
            TextView textView2 = new TextView(sleepProfileActivity);
            // A missing date falls back to an empty string before community_profile_line is
            // formatted.
            textView2.setText(sleepProfileActivity.getString(R.string.community_profile_line, optString != null ? optString : "", deepText));
            textView2.setTextColor(Color.argb(200, 210, 230, 245));
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            linearLayout2.addView(textView2);
            StringBuilder sb = new StringBuilder();
            if (optString2 != null && !optString2.isEmpty()) {
                String[] strArr2 = SleepResultFragment.getTagLabels(sleepProfileActivity);
                for (int i = 0; i < SleepResultFragment.TAG_KEYS.length; i++) {
                    if (SleepResultFragment.TAG_KEYS[i].equals(optString2)) {
                        optString2 = strArr2[i];
                        break;
                    }
                }
                sb.append(optString2);
            }
            if (optLong != 0L) {
                // The separator is added only when a tag label came before the delta.
                if (sb.length() > 0) {
                    sb.append("  \u00b7  ");
                }
                sb.append(SleepUtils.appendLong(optLong > 0L ? "\u2191 +" : "\u2193 ", optLong));
                sb.append(" vs. avg");
            }
            if (sb.length() > 0) {
                TextView textView3 = new TextView(sleepProfileActivity);
                textView3.setText(sb.toString());
                // The meta line's color follows the delta sign, with zero counted as non-negative,
                // even when the line holds only a tag.
                textView3.setTextColor(optLong >= 0L ? Color.argb(150, 3, 218, 197) : Color.argb(150, 255, 140, 66));
                textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                textView3.setPadding(0, sleepProfileActivity.dp(3), 0, 0);
                linearLayout2.addView(textView3);
            }
            if (optString3 != null && !optString3.isEmpty()) {
                TextView textView4 = new TextView(sleepProfileActivity);
                // The comment is shown through community_goal_label, and only when it is not
                // empty.
                textView4.setText(sleepProfileActivity.getString(R.string.community_goal_label, optString3));
                textView4.setTextColor(Color.argb(160, 190, 210, 230));
                textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView4.setPadding(0, sleepProfileActivity.dp(3), 0, 0);
                linearLayout2.addView(textView4);
            }
            linearLayout.addView(linearLayout2);

            TextView textView5 = new TextView(sleepProfileActivity);
            textView5.setText("\ud83c\udf19");
            textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            textView5.setPadding(sleepProfileActivity.dp(4), sleepProfileActivity.dp(4), sleepProfileActivity.dp(4), sleepProfileActivity.dp(4));
            textView5.setClickable(true);
            textView5.setFocusable(true);
            // ReportClickListener2 mode 1 receives the post and this button.
            textView5.setOnClickListener(new ReportClickListener2(sleepProfileActivity, jSONObject, textView5, 1));
            linearLayout.addView(textView5);

            // Delete btn
            if (sleepProfileActivity.isOwnProfile) {
                TextView textView6 = new TextView(sleepProfileActivity);
                textView6.setText("\u2715");
                textView6.setTextColor(Color.argb(120, 255, 100, 100));
                textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                textView6.setPadding(sleepProfileActivity.dp(4), sleepProfileActivity.dp(4), sleepProfileActivity.dp(4), sleepProfileActivity.dp(4));
                textView6.setClickable(true);
                textView6.setFocusable(true);
                // Mode 2 receives the whole row rather than the delete button.
                textView6.setOnClickListener(new ReportClickListener2(sleepProfileActivity, jSONObject, linearLayout, 2));
                linearLayout.addView(textView6);
            }

            linearLayout.setClickable(true);
            linearLayout.setFocusable(true);
            // A tap on the row itself goes to ActionClickListener mode 4 with the post.
            linearLayout.setOnClickListener(new ActionClickListener(4, sleepProfileActivity, jSONObject));
            // Swipe delete
            if (sleepProfileActivity.isOwnProfile) {
                // Swipe handling uses the post's _docId, empty if absent, and sits on the same row
                // as the click listener.
                linearLayout.setOnTouchListener(new SwipeDeleteListener(sleepProfileActivity, jSONObject.optString("_docId", ""), linearLayout));
            }

            // Each row is appended at the end of postsContainer, so rows keep the list's order.
            viewGroup.addView(linearLayout);
        }
    }

    /**
     * Kind 28: forwards the callable, executor and completion source to a static helper.
     */
    private final void runAndComplete() {
        AsyncQueue.c((Callable) this.target, (Executor) this.payload, (TaskCompletionSource) this.extra);
    }

    /**
     * Kind 15: downloads a recording and its optional snore data using the user's ID token. It
     * then tells the report center on the main thread whether a usable file arrived.
     */
    private final void downloadEdf() {
        FirebaseUser firebaseUser = (FirebaseUser) this.payload;
        DatedFile datedFile = (DatedFile) this.extra;
        ReportCenterActivity reportCenterActivity = (ReportCenterActivity) this.target;
        String str = "download: ";
        try {
            // Blocks up to 15 seconds for the token, so this kind and its downloads must run off
            // the main thread.
            GetTokenResult getTokenResult = Tasks.await(
                    firebaseUser.getIdToken(false), 15L, TimeUnit.SECONDS);
            String token = getTokenResult.getToken();
            // A new client with a 15 s connect timeout and a 300 s read timeout, so a stalled
            // stream can wait up to five minutes between reads before it fails.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS).readTimeout(300L, TimeUnit.SECONDS).build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(app.net.BackendConfig.url("https://backend.example/api/edf/download/" + datedFile.label));
            requestBuilder.addHeader("Authorization", "Bearer " + token);
            requestBuilder.get();
            try (Response execute = client.newCall(requestBuilder.build()).execute()) {
                // A failed status or an empty body posts ScanRunnable mode 0 and returns, which
                // skips the snore request and the size check.
                if (!execute.isSuccessful() || execute.body() == null) {
                    new Handler(Looper.getMainLooper()).post(new ScanRunnable(reportCenterActivity, 0));
                    return;
                }
                try (InputStream byteStream = execute.body().byteStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(datedFile.file)) {
                    // Copies in 64 KiB chunks until read returns -1, overwriting any file already
                    // there.
                    byte[] bArr = new byte[65536];
                    while (true) {
                        int read = byteStream.read(bArr);
                        if (read == -1) break;
                        fileOutputStream.write(bArr, 0, read);
                    }
                } catch (java.io.IOException e) {
                    // A cut-off download is not kept, so it is not taken for a whole recording.
                    datedFile.file.delete();
                    // The IOException is rethrown so the outer catch posts SwitchRunnable 20 with
                    // it.
                    throw e;
                }
            }

            // Download snore data
            try {
                // replace changes every .edf in the name, so rec.edf becomes rec.snore.
                File snoreFile = new File(datedFile.file.getParent(),
                        datedFile.file.getName().replace(".edf", ".snore"));
                Request.Builder snoreRequestBuilder = new Request.Builder();
                snoreRequestBuilder.url(app.net.BackendConfig.url("https://backend.example/api/edf/download_snore/" + datedFile.label));
                snoreRequestBuilder.addHeader("Authorization", "Bearer " + token);
                snoreRequestBuilder.get();
                try (Response snoreResponse = client.newCall(snoreRequestBuilder.build()).execute()) {
                    // The snore download is optional. A failed status leaves no snore file, and
                    // any error here is swallowed so it cannot fail the main download.
                    if (snoreResponse.isSuccessful() && snoreResponse.body() != null) {
                        try (InputStream snoreStream = snoreResponse.body().byteStream();
                             FileOutputStream snoreFos = new FileOutputStream(snoreFile)) {
                            byte[] sBuf = new byte[16384];
                            while (true) {
                                int sRead = snoreStream.read(sBuf);
                                if (sRead == -1) break;
                                snoreFos.write(sBuf, 0, sRead);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

            // Verify file
            if (datedFile.file.exists() && datedFile.file.length() >= 1024L) {
                // Example: a 512-byte file fails the 1024-byte check and posts ScanRunnable 0,
                // just like a failed request. A file of 1024 bytes or more posts SwitchRunnable 19
                // with the file.
                new Handler(Looper.getMainLooper()).post(
                        new SwitchRunnable(19, reportCenterActivity, datedFile));
            } else {
                new Handler(Looper.getMainLooper()).post(new ScanRunnable(reportCenterActivity, 0));
            }
        } catch (Exception e) {
            // Token, network or file errors are logged with the download prefix and posted to
            // SwitchRunnable 20 with the exception.
            Log.e("Luno_ReportCenter", str + e.getMessage());
            new Handler(Looper.getMainLooper()).post(new SwitchRunnable(20, reportCenterActivity, e));
        }
    }
}
