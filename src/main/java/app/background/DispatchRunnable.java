/*
 * Packs up to four arguments and an integer kind into one Runnable, so a single class can carry
 * many unrelated jobs to executors, handlers or the UI thread. run casts the four slots to
 * whatever types the chosen branch expects, so the caller must fill them in the exact order and
 * types that branch reads; a mismatch only shows up as a ClassCastException when run executes.
 * Several branches do blocking network or file work and then post their outcome to the main looper
 * or an activity's UI thread. Others only touch views and so must themselves run on the UI thread.
 */
package app.background;

import app.handlers.SleepTask;
import app.task.TaskRunnable;
import app.torvebex.ui.DeepSeekClient;

import app.launch.ActivityHelper;

import events.EventPayload;
import events.SyncJob;

import backends.TransportBackend;

import scheduling.BillingStateHolder;
import scheduling.EventScheduler;

import encoding.EventEncoder;

import app.report.CognitiveReportData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilara.sleeptuning.DeviceManagementActivity;
import com.brilara.sleeptuning.HomeActivity;
import com.brilara.sleeptuning.JsonResultCallback;
import com.brilara.sleeptuning.JsonResultHolder;
import com.brilara.sleeptuning.MultiCallbackAdapter;
import com.brilara.sleeptuning.ReportBackListener;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepProfileActivity;
import com.brilara.sleeptuning.ServiceAlarmTask;
import com.brilara.sleeptuning.SleepResultFragment;
import com.brilara.sleeptuning.SleepSessionController;
import com.brilara.sleeptuning.UiHelpers;
import com.brilara.sleeptuning.cbti.CognitiveReportActivity;
import com.brilara.sleeptuning.EdfReader;
import com.brilara.sleeptuning.SwipeDeleteTouchListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.core.Query;

import closedloop.ClosedLoopController;
import closedloop.SpindleStimulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several background or UI tasks, chosen by {@link #kind}, on the four captured values. */
public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the branch in run; 0 to 10 have their own cases, and every other value runs the
     * thought-analysis branch.
     */
    public final int kind;
    /**
     * The four slots hold different types for each kind; the casts at the top of each branch show
     * what is expected.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    // Always builds the home status update (kind 4); the last argument is ignored.
    public DispatchRunnable(HomeActivity homeActivity, String notice, String status, String detail, int ignoredKind) {
        this.kind = 4;
        this.first = homeActivity;
        this.second = notice;
        this.third = status;
        this.fourth = detail;
    }

    /**
     * General form: the kind given here decides how run interprets the four values.
     */
    public DispatchRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0: the backend is looked up by the job's name; an unknown name only logs a
                // warning, while a known one encodes the payload and hands a ChannelCalibrator to
                // the dispatcher.
                SyncJob syncJob = (SyncJob) this.second;
                TransportRunner transportRunner = (TransportRunner) this.first;
                BillingStateHolder billingStateHolder = (BillingStateHolder) this.third;
                EventPayload eventPayload = (EventPayload) this.fourth;
                transportRunner.getClass();
                Logger logger = TransportRunner.logger;
                try {
                    TransportBackend transportBackend = transportRunner.registry.get(syncJob.backendName);
                    if (transportBackend == null) {
                        String message = "Transport backend '" + syncJob.backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                        billingStateHolder.getClass();
                    } else {
                        EventPayload encode = ((EventEncoder) transportBackend).encode(eventPayload);
                        ((EventScheduler) transportRunner.dispatcher).schedule(new ChannelCalibrator(transportRunner, syncJob, encode, 0));
                        billingStateHolder.getClass();
                    }
                } catch (Exception e) {
                    // Any exception from lookup, encoding or scheduling is logged here and goes no
                    // further, so the caller never sees a failure.
                    logger.warning("Error scheduling event " + e.getMessage());
                    billingStateHolder.getClass();
                }
                return;
            case 1:
                // Kind 1: posts a chat request with the user's message and an empty history, then
                // shows the resulting text in the given TextView and ScrollView.
                String userMessage = (String) this.first;
                Context context = (Context) this.second;
                String reply;
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("message", userMessage);
                    requestJson.put("history", new JSONArray());
                    Request request = new Request.Builder().url(app.net.BackendConfig.url("https://service.example/api/support/chat")).post(RequestBody.create(UiHelpers.jsonMediaType, requestJson.toString())).build();
                    // execute blocks, so this branch has to run off the main thread;
                    // try-with-resources closes the response on every path.
                    try (Response response = UiHelpers.httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            // A successful reply without a reply field falls back to the no-reply
                            // string; a non-2xx status such as 503 becomes the error string
                            // formatted with 503.
                            reply = new JSONObject(response.body().string()).optString("reply", context.getString(R.string.chat_no_reply));
                        } else {
                            reply = context.getString(R.string.chat_error, Integer.valueOf(response.code()));
                        }
                    }
                }
                catch (Exception e) {
                    Log.w("NovaChat", "chat error: " + e.getMessage());
                    // A network, parse or any other exception yields the load-failed text instead,
                    // so reply is always set before the post below.
                    reply = context.getString(R.string.chat_load_failed);
                }
                // The view update goes through the main looper because this branch runs on a
                // background thread.
                new Handler(Looper.getMainLooper()).post(new SleepTask((TextView)this.third, reply, (ScrollView)this.fourth, 3));
                return;
            case 2:
                SleepSessionController sleepSessionController = (SleepSessionController)this.first;
                sleepSessionController.getClass();
                // The one-slot array gives the JsonResultHolder a place to store its JSON, where
                // the SleepTask posted next can read it.
                JSONObject[] results = new JSONObject[]{null};
                ActivityHelper.fetchJson(sleepSessionController.activity, (String)this.second, new JsonResultHolder(results, 1));
                sleepSessionController.activity.runOnUiThread(new SleepTask(sleepSessionController, results, (String)this.third, (Intent)this.fourth));
                return;
            case 3:
                MediaType mediaType = DeviceManagementActivity.JSON_MEDIA_TYPE;
                DeviceManagementActivity deviceManagementActivity = (DeviceManagementActivity)this.first;
                deviceManagementActivity.getClass();
                // Kind 3 only shows a toast and updates views, so it has to run on a thread with a
                // Looper, normally the UI thread.
                Toast.makeText(deviceManagementActivity, R.string.device_clear_success, Toast.LENGTH_SHORT).show();
                deviceManagementActivity.showDeviceStatus((String)this.second, (String)this.third, (String)this.fourth);
                return;
            case 4:
                int homeState = HomeActivity.ZERO;
                HomeActivity homeActivity = (HomeActivity)this.first;
                TextView notificationView = (TextView)homeActivity.findViewById(R.id.notification_bar);
                TextView modeView = (TextView)homeActivity.findViewById(R.id.mode_status);
                // A view lookup returns null when the layout lacks that id, and the update is then
                // skipped.
                if (notificationView != null) {
                    notificationView.setText((String)this.second);
                }
                String status = (String)this.third;
                // The whole test reduces to status being ANALYZING with modeView present: for
                // FINISH the second clause already fails whatever the detail is, and for ANALYZING
                // the first clause always holds.
                if ((!"FINISH".equals(status) || (String)this.fourth == null) && "ANALYZING".equals(status) && modeView != null) {
                    modeView.setText(R.string.fetching);
                    modeView.setTextColor(Color.parseColor("#808B96"));
                }
                return;
            case 5:
                // Kind 5: calibrates from a recorded EDF file and posts one of three outcomes to
                // the service's UI handler: 0 for no usable channel, 1 for success and 2 for any
                // failure.
                NeuralForegroundService neuralForegroundService = (NeuralForegroundService)this.first;
                String edfPath = (String)this.second;
                ClosedLoopController closedLoopController = (ClosedLoopController)this.third;
                SpindleStimulator spindleStimulator = (SpindleStimulator)this.fourth;
                int serviceMode = NeuralForegroundService.MODE_DEFAULT;
                neuralForegroundService.getClass();
                EdfReader edfReader = null;
                try {
                    File file = new File(edfPath);
                    edfReader = new EdfReader(file);
                    ArrayList eegChannels = new ArrayList();
                    for (int channelIndex = 0; channelIndex < edfReader.channels.length; channelIndex++) {
                        // Channels labelled EDF Annotations after trimming carry no signal and are
                        // skipped; all others count as EEG channels.
                        if (!"EDF Annotations".equals(edfReader.channels[channelIndex].label.trim())) {
                            eegChannels.add(Integer.valueOf(channelIndex));
                        }
                    }
                    if (eegChannels.isEmpty()) {
                        Log.w("Nova_Service", "\u9002\u5E94\u591C\u6821\u51C6\uFF1AEDF \u65E0 EEG \u901A\u9053\uFF0C\u8DF3\u8FC7");
                        edfReader.close();
                        neuralForegroundService.uiHandler.post(new ServiceAlarmTask(neuralForegroundService, 0));
                        return;
                    }
                    // Only the first EEG channel is read, over the file's whole duration.
                    short[] samples = edfReader.readChannelSamples(edfReader.getDurationSeconds(), (Integer)eegChannels.get(0));
                    edfReader.close();
                    // Clearing the reference after closing keeps the catch block from closing the
                    // reader a second time.
                    edfReader = null;
                    int periodMs = 0;
                    float rms = 0.0f;
                    float dcOffset = 0.0f;
                    // A present controller's own stimulator is used, otherwise the separately
                    // passed stimulator; if both are null, the resulting exception ends in outcome
                    // 2.
                    if (closedLoopController != null) {
                        closedLoopController.deepProController.detectSpindles(samples);
                        SpindleStimulator calibrationStimulator = closedLoopController.deepProController;
                        periodMs = calibrationStimulator.detectedPeriodMs;
                        rms = calibrationStimulator.avgRms;
                        dcOffset = calibrationStimulator.params.adcDcOffset;
                    }
                    else {
                        spindleStimulator.detectSpindles(samples);
                        periodMs = spindleStimulator.detectedPeriodMs;
                        rms = spindleStimulator.avgRms;
                        dcOffset = spindleStimulator.params.adcDcOffset;
                    }
                    // The same three measured values are applied to the running service and then
                    // saved, in that order.
                    neuralForegroundService.applyCalibration(rms, dcOffset, periodMs);
                    neuralForegroundService.saveAdaptationResult(rms, dcOffset, periodMs);
                    // The adaptation controller is cleared only after a successful calibration.
                    neuralForegroundService.adaptationController = null;
                    neuralForegroundService.uiHandler.post(new ServiceAlarmTask(neuralForegroundService, 1));
                }
                catch (Exception e) {
                    Log.w("Nova_Service", "\u9002\u5E94\u591C\u6821\u51C6\u5931\u8D25", e);
                    if (edfReader != null) {
                        try {
                            edfReader.close();
                        } catch (Exception closeError) {
                            Log.w("Nova_Service", "close failed", closeError);
                        }
                    }
                    neuralForegroundService.uiHandler.post(new ServiceAlarmTask(neuralForegroundService, 2));
                }
                return;
            case 6:
                SwipeDeleteTouchListener swipeDeleteTouchListener = (SwipeDeleteTouchListener)this.first;
                // Kind 6: deletes the report file and removes its row from the list before showing
                // the confirmation toast.
                swipeDeleteTouchListener.getClass();
                ((File)this.second).delete();
                ((LinearLayout)this.third).removeView((LinearLayout)this.fourth);
                Toast.makeText(swipeDeleteTouchListener.activity, R.string.reportDeleted, Toast.LENGTH_SHORT).show();
                return;
            case 7:
                FirebaseUser firebaseUser = (FirebaseUser)this.second;
                JSONObject payload = (JSONObject)this.third;
                TextView statusView = (TextView)this.fourth;
                SleepResultFragment sleepResultFragment = (SleepResultFragment)this.first;
                Handler handler = sleepResultFragment.mainHandler;
                try {
                    // Kind 7: Tasks.await blocks up to 30 seconds for the ID token, where false
                    // allows a cached token, and may not be called on the main thread; a timeout
                    // throws and lands in the catch below.
                    String token = Tasks.await(firebaseUser.getIdToken(false), 30L, TimeUnit.SECONDS).getToken();
                    RequestBody requestBody = RequestBody.create(SleepResultFragment.jsonMediaType, payload.toString());
                    Request request = new Request.Builder().url(app.net.BackendConfig.url("https://backend.example/api/community/share")).addHeader("Authorization", "Bearer " + token).post(requestBody).build();
                    try (Response response = SleepResultFragment.httpClient.newCall(request).execute()) {
                        // The body is read to a string before the status check so the failure log
                        // can include the server's text; an absent body counts as empty.
                        String responseText = response.body() != null ? response.body().string() : "";
                        if (response.isSuccessful()) {
                            new JSONObject(responseText).optString("docId", "");
                            // Success posts task 21, an HTTP error posts task 16 with the
                            // response, and an exception posts task 17 with the error, all through
                            // the fragment's main handler.
                            handler.post(new TaskRunnable(sleepResultFragment, 21));
                        }
                        else {
                            Log.w("Nova_ShareReport", "Publish failed HTTP " + response.code() + ": " + responseText);
                            handler.post(new SleepTask(sleepResultFragment, statusView, response, 16));
                        }
                    }
                }
                catch (Exception e) {
                    Log.w("Nova_ShareReport", "Publish failed: " + e.getMessage());
                    handler.post(new SleepTask(sleepResultFragment, statusView, e, 17));
                }
                return;
            case 8:
                FirebaseUser user = (FirebaseUser)this.second;
                String postId = (String)this.third;
                LinearLayout postList = (LinearLayout)this.fourth;
                int profileState = SleepProfileActivity.INITIAL_STATE;
                SleepProfileActivity sleepProfileActivity = (SleepProfileActivity)this.first;
                sleepProfileActivity.getClass();
                try {
                    // Kind 8: the same token pattern with a 15-second wait, then a DELETE for the
                    // given post id over a client with a 10-second connect limit and a 15-second
                    // read limit.
                    String token = Tasks.await(user.getIdToken(false), 15L, TimeUnit.SECONDS).getToken();
                    Request request = new Request.Builder().url(app.net.BackendConfig.url("https://backend.example/api/community/reports/" + postId)).addHeader("Authorization", "Bearer " + token).delete().build();
                    try (Response response = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).build().newCall(request).execute()) {
                        // The response goes to the UI thread whatever its status code; only an
                        // exception takes the other path and posts task 22 for the list.
                        new Handler(Looper.getMainLooper()).post(new SleepTask(sleepProfileActivity, response, postList, 19));
                    }
                }
                catch (Exception e) {
                    Log.w("Nova_SleepProfile", "deletePost failed: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new TaskRunnable(postList, 22));
                }
                return;
            case 9:
                // Kinds 9 and 10 pass the four values, in order, to static FirestoreClient
                // methods.
                FirestoreClient.y((FirestoreClient)this.first, (TaskCompletionSource)this.second, (Context)this.third, (FirebaseFirestoreSettings)this.fourth);
                return;
            case 10:
                FirestoreClient firestoreClient = (FirestoreClient)this.first;
                Query query = (Query)this.second;
                List list = (List)this.third;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource)this.fourth;
                FirestoreClient.k(firestoreClient, query, list, taskCompletionSource);
                return;
            default:
                // Reached for any kind not matched above.
                ArrayList thoughtEntries = (ArrayList)this.second;
                String analysisNote = (String)this.third;
                ReportBackListener reportListener = (ReportBackListener)this.fourth;
                Activity activity = reportListener.activity;
                DeepSeekClient deepSeekClient = (DeepSeekClient)this.first;
                try {
                    // The blocking analysis call runs here, off the UI thread. Its result or error
                    // returns to the listener through runOnUiThread.
                    CognitiveReportData reportData = deepSeekClient.requestThoughtAnalysis(thoughtEntries, analysisNote);
                    activity.runOnUiThread(() -> reportListener.onResult(reportData));
                }
                catch (Exception e) {
                    Log.e("CbtiCognitiveAnalyzer", "Analysis failed", e);
                    activity.runOnUiThread(() -> reportListener.onError(e));
                }
                return;
        }
    }
}
