/*
 * Bundles many unrelated deferred tasks into one Runnable. The constructor stores a kind, a target
 * and a payload as plain Objects, and run casts both to the types that kind expects, so a
 * mismatched pair fails with ClassCastException only when run executes. Kinds 5 and 14 block on
 * Tasks.await and network calls and so cannot run on the main thread, while most other kinds touch
 * views and need the UI thread. Kind 0 and kind 14 do their work first and then hand results back
 * through the activity's main handler or runOnUiThread. Every kind not matched by a case reaches
 * the default branch.
 */
package app.handlers;

import android.util.TypedValue;
import com.brilara.sleeptuning.R;
import android.app.Activity;
import android.app.job.JobParameters;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.billing.DispatchRunnable;
import trace.ClasTraceLogger;
import app.fonts.FontRequestCallback;
import app.common.SessionHolder;
import recording.EdfRecorder;
import app.home.LatestRecordRunnable;
import app.interventions.InterventionCache;
import androidx.core.widget.ImageViewCompat;
import sorting.SortComparator;

import com.brilara.sleeptuning.BciIntroActivity;
import com.brilara.sleeptuning.BciListener;
import com.brilara.sleeptuning.BciSubscriber;
import com.brilara.sleeptuning.BleReconnectManager;
import com.brilara.sleeptuning.ConnectCallback;
import com.brilara.sleeptuning.DatedFile;
import com.brilara.sleeptuning.DeviceManagementActivity;
import com.brilara.sleeptuning.OfflineEdfExporter;
import com.brilara.sleeptuning.EdfUploader;
import com.brilara.sleeptuning.EndStateActivity;
import com.brilara.sleeptuning.EndStateRunnable;
import com.brilara.sleeptuning.HomeActivity;
import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.MultiCallbackAdapter;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.NexusActivity;
import com.brilara.sleeptuning.OpenPlatformActivity;
import com.brilara.sleeptuning.ProductDrawerController;
import com.brilara.sleeptuning.ProductEventListener;
import com.brilara.sleeptuning.ProgressHider;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.ResearchActivity;
import com.brilara.sleeptuning.SleepProfileActivity;
import com.brilara.sleeptuning.ModalController;
import com.brilara.sleeptuning.StringResultCallback;
import com.brilara.sleeptuning.SubscriptionActivity;
import com.brilara.sleeptuning.UserManager;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.core.ActivityScope;

import valnotix.sdk.core.AppSDK;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared runnable: the kind selects which deferred task runs on target with payload.
public final class SwitchRunnable implements Runnable {
    /**
     * Selects the branch in run; the three-argument constructor fixes it at 5, and any value
     * without a case, negatives included, goes to the default branch.
     */
    public final int kind;
    /**
     * Object the chosen branch acts on; its runtime type must match what that branch casts it to.
     */
    public final Object target;
    /**
     * Branch-specific argument such as an asset name, an HTTP response, a view, a list or a state
     * string, cast per branch like target.
     */
    public final Object payload;

    public SwitchRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only read by kind 8, where it ends up true unless neither manualConnect nor
        // lastFailureSilent was set.
        boolean notifyFailure = true;
        // Loop index for kind 5's walk over the local files, starting at the first file.
        int fileIndex = 0;
        Object payload = this.payload;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                SleepReportActivity auditActivity = (SleepReportActivity) target;
                // The parser needs both resources and a context set before parse is called; the
                // parse runs on the current thread.
                SleepAuditParser auditParser = new SleepAuditParser();
                auditParser.resources = auditActivity.getResources();
                auditParser.context = auditActivity;
                SleepAuditResult auditResult = new SleepAuditResult();
                String assetName = (String) payload;
                // The result's date is the first ten characters of the asset name, or the whole
                // name if shorter: a 16-character name keeps characters 0 to 9, a 6-character one
                // is kept entire.
                auditResult.date = assetName.substring(0, Math.min(10, assetName.length()));
                // try-with-resources closes the asset stream whether parse succeeds or throws.
                try (InputStream stream = auditActivity.getAssets().open(assetName)) {
                    auditParser.parse(stream, auditResult);
                } catch (Exception e) {
                    Log.e("Nimbus_SleepAudit", "Audit failed: " + e.getMessage(), e);
                    // Any open or parse failure marks the result with status -1 and a message, so
                    // the activity still receives a result.
                    auditResult.status = -1;
                    Resources resources = auditParser.resources;
                    // Falls back to a fixed English message when the parser has no resources.
                    auditResult.errorMessage = resources != null ? resources.getString(R.string.data_parse_error, e.getMessage())
                            : "Data parsing error: " + e.getMessage();
                }
                // Copied after the try, so the staging source reaches the result even when parsing
                // failed part way.
                auditResult.stagingSource = auditParser.stagingSource;
                Log.w("Nimbus_SleepAudit", "P68_STAGING_SOURCE=" + auditParser.stagingSource
                        + " stageFileUsed=" + auditParser.stageFileUsed);
                // The result goes through the main handler, so the activity handles it on that
                // handler's thread.
                auditActivity.mainHandler.post(new ReportResultRunnable(auditActivity, auditResult, 1));
                return;
            }
            case 1: {
                SleepReportActivity downloadActivity = (SleepReportActivity) target;
                // Clears the loading state, then shows the failed response's status code, e.g. a
                // 404 reply shows "EDF download failed: HTTP 404".
                downloadActivity.setLoading(false);
                downloadActivity.showError("EDF download failed: HTTP " + ((Response) payload).code());
                return;
            }
            case 2:
                ((FontRequestCallback) target).onTypefaceLoaded((Typeface) payload);
                return;
            case 3:
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) payload, false);
                return;
            case 4:
                ModalController slotListView = (ModalController) target;
                ((View) slotListView.panel).setVisibility(View.GONE);
                View placeholder = (View) slotListView.placeholder;
                if (placeholder != null) {
                    placeholder.setVisibility(View.VISIBLE);
                }
                ProductEventListener productEventListener = new ProductEventListener(slotListView, 0);
                ArrayList products = (ArrayList) payload;
                ProductDrawerController drawerController = (ProductDrawerController) slotListView.initialState;
                drawerController.bindDrawers(products, productEventListener);
                return;
            case 5:
                FirebaseUser firebaseUser = (FirebaseUser) target;
                File[] files = (File[]) payload;
                try {
                    // Blocks up to 30 seconds for the ID token without forcing a refresh; a
                    // timeout, a failed task or a call on the main thread throws into the catch
                    // and ends the sync.
                    String token = Tasks.await(firebaseUser.getIdToken(false), 30L, TimeUnit.SECONDS).getToken();
                    // Asks for at most 200 records, authorised by the user's token in a bearer
                    // header.
                    Request request = new Request.Builder()
                            .url(app.net.BackendConfig.url("https://backend.nimbus.example/api/edf/records?limit=200"))
                            .header("Authorization", "Bearer " + token)
                            .get().build();
                    Response response = EdfUploader.httpClient.newCall(request).execute();
                    // A non-success status closes the response and ends the sync without touching
                    // any local file.
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    // A missing body is read as an empty JSON object, which has no records array
                    // and so returns at the next check.
                    String responseText = response.body() != null ? response.body().string() : "{}";
                    response.close();
                    JSONObject responseJson = new JSONObject(responseText);
                    JSONArray records = responseJson.optJSONArray("records");
                    if (records == null) return;

                    // Index the remote records by their file name.
                    HashMap recordsByName = new HashMap();
                    // Records with an empty or missing filename are skipped; when two records
                    // share a filename the later one replaces the earlier in the map.
                    for (int recordIndex = 0; recordIndex < records.length(); recordIndex++) {
                        JSONObject record = records.getJSONObject(recordIndex);
                        String filename = record.optString("filename", "");
                        if (!filename.isEmpty()) {
                            recordsByName.put(filename, record);
                        }
                    }

                    int length = files.length;
                    // Each local file is matched by its bare name, not its path; files with no
                    // matching record or an empty recordId are passed over.
                    while (fileIndex < length) {
                        File file = files[fileIndex];
                        JSONObject matchingRecord = (JSONObject) recordsByName.get(file.getName());
                        if (matchingRecord != null) {
                            String recordId = matchingRecord.optString("recordId", "");
                            if (!recordId.isEmpty()) {
                                String absolutePath = file.getAbsolutePath();
                                // Each artifact is downloaded only when its derived local file is
                                // missing, so a repeated sync fetches just what is absent;
                                // downloadArtifact receives the record file's own path, not the
                                // derived one.
                                if (!new File(ProductDrawerController.toSnorePath(absolutePath)).exists())
                                    EdfUploader.downloadArtifact(token, recordId, "snore", absolutePath);
                                if (!new File(ClasTraceLogger.toTracePath(absolutePath)).exists())
                                    EdfUploader.downloadArtifact(token, recordId, "trace", absolutePath);
                                String stagePath = EdfRecorder.toStagePath(absolutePath);
                                // A null stage path means no stage download is tried for this
                                // file.
                                if (stagePath != null && !new File(stagePath).exists())
                                    EdfUploader.downloadArtifact(token, recordId, "stage", absolutePath);
                                String interventionPath = InterventionCache.toInterventionPath(absolutePath);
                                // Interventions come inline in the record rather than by download,
                                // and are written as JSON text only when the derived file is
                                // missing and the record holds an interventions object.
                                if (!new File(interventionPath).exists()) {
                                    JSONObject interventions = matchingRecord.optJSONObject("interventions");
                                    if (interventions != null) {
                                        try (Writer writer = new FileWriter(interventionPath)) {
                                            writer.write(interventions.toString());
                                        }
                                    }
                                }
                            }
                        }
                        fileIndex++;
                    }
                    return;
                } catch (Exception e) {
                    // Any exception, even one partway through the file loop, ends the whole sync,
                    // so files after the failing one are not handled in this run.
                    Log.e("Nimbus_Uploader", "syncMissingRecords 异常", e);
                    return;
                }
            case 6:
                BleReconnectManager bleReconnectManager = (BleReconnectManager) target;
                // Stops once a connect started more than 40 seconds ago: a start at time T checked
                // at T+41000 ms ends here without scanning, while a connectStartTime of 0 or less
                // means no start is recorded and scanning goes ahead.
                if (bleReconnectManager.connectStartTime > 0 &&
                        System.currentTimeMillis() - bleReconnectManager.connectStartTime > 40000) {
                    // With lastFailureSilent cleared, kind 8's failure flag then depends on
                    // manualConnect alone.
                    bleReconnectManager.lastFailureSilent = false;
                    return;
                } else {
                    bleReconnectManager.startScan((MainActivity) payload);
                    return;
                }
            case 7:
                ((BleReconnectManager) target).connectionListener.onStateChanged((String) payload);
                return;
            case 8:
                SessionHolder sessionHolder = (SessionHolder) target;
                BleReconnectManager subController = (BleReconnectManager) sessionHolder.controller;
                Activity activity = (Activity) payload;
                // Attempts stop once retryCount reaches 5; because the count rises before each
                // attempt, a controller starting at 0 gets at most five attempts here, and a set
                // listener is told the limit was hit.
                if (subController.retryCount >= 5) {
                    Log.w("Nimbus_BCI_Sub", "连接重试已达上限(" + subController.retryCount + "次)，停止自动重连，等待用户手动操作");
                    BciSubscriber bciListener = subController.connectionListener;
                    if (bciListener != null) {
                        bciListener.onRetryLimitReached();
                        return;
                    }
                    return;
                }
                // A pending connect-timeout task is cancelled and cleared first, so an earlier
                // timer cannot fire during the new attempt.
                Runnable timeoutTask = subController.connectTimeoutTask;
                if (timeoutTask != null) {
                    subController.mainHandler.removeCallbacks(timeoutTask);
                    subController.connectTimeoutTask = null;
                }
                try {
                    // Closes any open device and waits 200 ms before reconnecting; errors here, an
                    // interrupted sleep included, are ignored so the attempt still goes ahead.
                    AppSDK.getInstance().closeDevice();
                    Thread.sleep(200);
                } catch (Exception ignored) {
                }
                try {
                    subController.retryCount++;
                    // A false return means the SDK did not start the attempt: bond state is
                    // checked, the device closed again and the failure recorded, flagged true when
                    // the connect was manual or lastFailureSilent was set.
                    if (!AppSDK.getInstance().connectBleDevice(activity, subController.deviceName, subController.targetMac,
                            new ConnectCallback(subController, activity, 0))) {
                        Log.e("Nimbus_BCI_Sub", "connectBleDevice() 返回 false，SDK 未就绪");
                        BleReconnectManager.checkBondState(subController.targetMac);
                        try {
                            AppSDK.getInstance().closeDevice();
                        } catch (Exception ignored) {
                        }
                        subController.recordFailure((subController.manualConnect || subController.lastFailureSilent) ? true : false);
                        // manualConnect is cleared after a failed attempt, so a following retry is
                        // not counted as manual.
                        subController.manualConnect = false;
                    }
                    return;
                } catch (Exception e) {
                    Log.e("Nimbus_BCI_Sub", "performHandshake error", e);
                    BleReconnectManager.checkBondState(subController.targetMac);
                    try {
                        AppSDK.getInstance().closeDevice();
                    } catch (Exception ignored) {
                    }
                    // Gives the same flag as the false-return path: notifyFailure stays true
                    // unless neither manualConnect nor lastFailureSilent is set.
                    if (!subController.manualConnect && !subController.lastFailureSilent) {
                        notifyFailure = false;
                    }
                    subController.recordFailure(notifyFailure);
                    subController.manualConnect = false;
                    return;
                }
            case 9:
                UserManager userManager = (UserManager) target;
                String introState = (String) payload;
                // Only RESTORE updates the intro screen's status; every other state string is
                // ignored.
                if (introState.equals("RESTORE")) {
                    BciIntroActivity bciIntroActivity = (BciIntroActivity) userManager.target;
                    String restoreMessage = bciIntroActivity.getString(R.string.reconnecting_headband);
                    bciIntroActivity.setStatus(-256, restoreMessage);
                    return;
                }
                return;
            case 10:
                DeviceManagementActivity deviceManagementActivity = (DeviceManagementActivity) target;
                TextView actionButton = (TextView) payload;
                // Re-enables the bind button and restores its label before asking the user to sign
                // in.
                actionButton.setEnabled(true);
                actionButton.setText(R.string.device_bind_button);
                Toast.makeText(deviceManagementActivity, R.string.device_bind_sign_in, Toast.LENGTH_SHORT).show();
                return;
            case 11:
                // The exporter's service serves as the Toast context.
                Toast.makeText(((OfflineEdfExporter) target).service, (String) payload, Toast.LENGTH_SHORT).show();
                return;
            case 12:
                ((StringResultCallback) target).onResult((String) payload);
                return;
            case 13: {
                EndStateActivity endStateActivity = (EndStateActivity) target;
                // Skipped when the activity is finishing or destroyed, so no views of a closing
                // screen are touched; otherwise the result view fades in from transparent over 700
                // ms and the next step is posted 1500 ms later on the given handler.
                if (!endStateActivity.isFinishing() && !endStateActivity.isDestroyed()) {
                    endStateActivity.phase = 2;
                    endStateActivity.loadingView.setVisibility(View.GONE);
                    endStateActivity.resultView.setVisibility(View.VISIBLE);
                    endStateActivity.resultView.setAlpha(0.0f);
                    endStateActivity.resultView.animate().alpha(1.0f).setDuration(700L).start();
                    EndStateRunnable endStateRunnable = new EndStateRunnable(endStateActivity, 1);
                    ((Handler) payload).postDelayed(endStateRunnable, 1500L);
                }
                return;
            }
            case 14: {
                FirebaseUser homeUser = (FirebaseUser) payload;
                HomeActivity homeActivity = (HomeActivity) target;
                try {
                    // Waits for the token with no timeout, so this branch must run off the main
                    // thread.
                    String idToken = Tasks.await(homeUser.getIdToken(false)).getToken();
                    Request latestRequest = new Request.Builder()
                            .url(app.net.BackendConfig.url("https://backend.nimbus.example/api/edf/records?limit=1"))
                            .addHeader("Authorization", "Bearer " + idToken)
                            .get().build();
                    // try-with-resources closes the response on every path; only the first record
                    // of a successful, non-empty list is used.
                    try (Response latestResponse = homeActivity.httpClient.newCall(latestRequest).execute()) {
                        if (latestResponse.isSuccessful() && latestResponse.body() != null) {
                            JSONArray latestRecords = new JSONObject(latestResponse.body().string()).optJSONArray("records");
                            if (latestRecords != null && latestRecords.length() != 0) {
                                JSONObject latestRecord = latestRecords.getJSONObject(0);
                                String status = latestRecord.optString("status", "");
                                int sessionMin = latestRecord.optInt("sessionMin", 0);
                                String createdAt = latestRecord.optString("createdAt", "");
                                // createdAt is cut to its first ten characters when it has at
                                // least ten, otherwise kept whole.
                                String createdDate = createdAt.length() >= 10 ? createdAt.substring(0, 10) : createdAt;
                                // reportJson falls back to null when the key is absent, while
                                // sessionMin defaults to 0 and status to an empty string.
                                String reportJson = latestRecord.optString("reportJson", null);
                                // The fields are handed to the UI thread; nothing is posted when
                                // the request fails, the body is missing or no records come back.
                                homeActivity.runOnUiThread(
                                        new LatestRecordRunnable(homeActivity, createdDate, status, reportJson, sessionMin));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are ignored; the home screen keeps its current state.
                    e.getMessage();
                }
                return;
            }
            case 15: {
                MainActivity overlayActivity = (MainActivity) target;
                View overlay = (FrameLayout) payload;
                // The overlay is removed only while still attached, so a second run just restores
                // the buttons' opacity.
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) {
                    parent.removeView(overlay);
                }
                overlayActivity.setButtonsAlpha(1.0f);
                return;
            }
            case 16:
                MainActivity mainActivity = (MainActivity) target;
                // Does nothing once the activity is released or while its status text is not yet
                // set.
                if (mainActivity.isReleased || mainActivity.statusText == null) return;
                // The state string must not be null, since equals is called on it below.
                String connectionState = (String) payload;
                // STABLE and LIVE are handled alike: live label and tint, the pending dispatch
                // runnable cancelled and cleared, tickCount reset to 0 and the restore hint
                // hidden.
                if (connectionState.equals("STABLE") || connectionState.equals("LIVE")) {
                    mainActivity.statusText.setText(R.string.status_live);
                    int liveColor = Color.parseColor("#00FBFF");
                    mainActivity.statusText.setTextColor(liveColor);
                    ImageViewCompat.setImageTintList(mainActivity.statusDot, ColorStateList.valueOf(liveColor));
                    DispatchRunnable pendingRunnable = mainActivity.pendingRunnable;
                    if (pendingRunnable != null) {
                        mainActivity.mainHandler.removeCallbacks(pendingRunnable);
                        mainActivity.pendingRunnable = null;
                    }
                    mainActivity.tickCount = 0;
                    View restoreHint = mainActivity.restoreHint;
                    if (restoreHint != null) {
                        restoreHint.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (connectionState.equals("RESTORE")) {
                    // Shows the restoring label and the restore hint and hides the status icon,
                    // tinting the text and the dot with the same colour.
                    mainActivity.statusText.setText(R.string.status_restoring);
                    mainActivity.statusText.setTextColor(-256);
                    View restoreHint = mainActivity.restoreHint;
                    if (restoreHint != null) {
                        restoreHint.setVisibility(View.VISIBLE);
                    }
                    ImageView statusIcon = mainActivity.statusIcon;
                    if (statusIcon != null) {
                        statusIcon.setVisibility(View.GONE);
                    }
                    ImageViewCompat.setImageTintList(mainActivity.statusDot, ColorStateList.valueOf(-256));
                    return;
                }
                if (connectionState.equals("TAP_TO_RETRY")) {
                    // Unlike RESTORE, this state leaves the restore hint as it is.
                    mainActivity.statusText.setText(R.string.status_tap_to_retry);
                    int retryColor = Color.parseColor("#FFA500");
                    mainActivity.statusText.setTextColor(retryColor);
                    ImageView statusIcon = mainActivity.statusIcon;
                    if (statusIcon != null) {
                        statusIcon.setVisibility(View.GONE);
                    }
                    ImageViewCompat.setImageTintList(mainActivity.statusDot, ColorStateList.valueOf(retryColor));
                    return;
                }
                // Any other string, unknown values included, resets the UI.
                mainActivity.resetUi();
                return;
            case 17: {
                NexusActivity nexusActivity = (NexusActivity) target;
                ProgressBar nexusProgress = (ProgressBar) payload;
                // A null progress bar is skipped; otherwise hiding is handed to the UI thread
                // through a ProgressHider built with 0, where kinds 18 and 22 use 1 and 2.
                if (nexusProgress != null) {
                    nexusActivity.runOnUiThread(new ProgressHider(nexusProgress, 0));
                }
                return;
            }
            case 18: {
                OpenPlatformActivity openPlatformActivity = (OpenPlatformActivity) target;
                ProgressBar platformProgress = (ProgressBar) payload;
                if (platformProgress != null) {
                    openPlatformActivity.runOnUiThread(new ProgressHider(platformProgress, 1));
                }
                return;
            }
            case 19:
                ((ReportCenterActivity) target).openReport(((DatedFile) payload).file, null, false);
                return;
            case 20:
                ReportCenterActivity reportCenterActivity = (ReportCenterActivity) target;
                Toast.makeText(reportCenterActivity,
                        reportCenterActivity.getString(R.string.report_center_error, ((Exception) payload).getMessage()), 1).show();
                return;
            case 21:
                ReportCenterActivity reportCenter = (ReportCenterActivity) target;
                // New reports are merged into allReports in place and sorted with
                // SortComparator(7), then the tail is cut to 30 entries before filters are
                // reapplied: 25 held plus 10 new gives 35, and the last five after sorting are
                // dropped.
                ArrayList reports = reportCenter.allReports;
                reports.addAll((ArrayList) payload);
                reports.sort(new SortComparator(7));
                // Keep at most 30 reports.
                while (reports.size() > 30) {
                    reports.remove(reports.size() - 1);
                }
                reportCenter.applyFilters();
                return;
            case 22: {
                ResearchActivity researchActivity = (ResearchActivity) target;
                ProgressBar researchProgress = (ProgressBar) payload;
                if (researchProgress != null) {
                    researchActivity.runOnUiThread(new ProgressHider(researchProgress, 2));
                }
                return;
            }
            case 23:
                ((SleepProfileActivity) target).postsContainer.removeView((LinearLayout) payload);
                return;
            case 24:
                SleepProfileActivity sleepProfileActivity = (SleepProfileActivity) target;
                // Replaces the given view with an empty-state label, 13.5sp with an 8dp top
                // padding, added at the end of the container.
                sleepProfileActivity.postsContainer.removeView((TextView) payload);
                TextView emptyText = new TextView(sleepProfileActivity);
                emptyText.setText(R.string.profile_no_posts);
                emptyText.setTextColor(Color.argb(110, 160, 185, 205));
                emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                emptyText.setPadding(0, sleepProfileActivity.dp(8), 0, 0);
                sleepProfileActivity.postsContainer.addView(emptyText);
                return;
            case 25:
                // The target is an adapter; the activity is read from its target field.
                SubscriptionActivity subscriptionActivity = (SubscriptionActivity) ((MultiCallbackAdapter) target).target;
                // Makes the manage card clickable again and restores the subscribe label, logging
                // the failure reason carried in the payload.
                subscriptionActivity.manageCard.setClickable(true);
                subscriptionActivity.footerText.setText(R.string.subscription_subscribe);
                Log.e("SubscriptionActivity", "Subscription failed: " + ((String) payload));
                Toast.makeText(subscriptionActivity, R.string.subscription_failed, Toast.LENGTH_SHORT).show();
                return;
            case 26:
                DefaultFirebaseAppCheck.a((DefaultFirebaseAppCheck) target, (AppCheckToken) payload);
                return;
            case 27:
                DefaultFirebaseAppCheck.g((DefaultFirebaseAppCheck) target, (TaskCompletionSource) payload);
                return;
            case 28:
                ActivityScope.a((FragmentActivity) target, (Runnable) payload);
                return;
            default:
                // Reached by every kind without a case, so target must be an Activity and payload
                // a Runnable.
                ActivityScope.b((Activity) target, (Runnable) payload);
                return;
        }
    }

    // Syncs artifacts of the given local record files from the backend.
    public SwitchRunnable(FirebaseUser user, File[] files, NeuralForegroundService service) {
        // Fixes kind 5, so run performs the record sync with the user as target and the files as
        // payload.
        this.kind = 5;
        this.target = user;
        this.payload = files;
    }
}
