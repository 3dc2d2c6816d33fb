/*
 * Builds a sleep report off the main thread and hands it to the activity. It first makes sure a
 * sleep-stage log is on disk: it checks the cache, then a file beside the recording, then
 * downloads the log over HTTP. Next it parses the recording, adds optional AI advice and
 * intervention JSON, and falls back to locally stored interventions and then to Firestore.
 * Tasks.await blocks, and it throws on the main thread, so run must execute on a worker thread.
 * The result is posted to the activity's main handler.
 */
package app.handlers;

import android.content.res.Resources;
import android.util.Log;

import app.interventions.InterventionCache;
import app.compat.ViewStringUtils;

import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class ReportLoader implements Runnable {
    public final SleepReportActivity activity;
    public final String uid;
    public final File stageFile;
    public final Resources resources;
    public final int count;
    public final String notes;
    public final String aiAdviceJson;
    public final String interventionsJson;

    public ReportLoader(SleepReportActivity activity, String uid, File stageFile, Resources resources, int count, String notes, String aiAdviceJson, String interventionsJson) {
        this.activity = activity;
        this.uid = uid;
        this.stageFile = stageFile;
        this.resources = resources;
        this.count = count;
        this.notes = notes;
        this.aiAdviceJson = aiAdviceJson;
        this.interventionsJson = interventionsJson;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SleepReportActivity sleepReportActivity = this.activity;
        String recordUid = this.uid;
        File sourceFile = this.stageFile;
        // An empty uid skips the stage lookup and the intervention fallbacks. Parsing still runs
        // on the source file alone.
        if (!recordUid.isEmpty()) {
            File stage = new File(sleepReportActivity.getCacheDir(), "tmp_" + recordUid + ".stage");
            // The cache file counts only if it exists and is non-empty. A zero-length file left by
            // an earlier failed write triggers the fallbacks.
            if (!stage.exists() || stage.length() == 0) {
                // Fall back to a stage file stored next to the source recording
                File sibling = new File(sourceFile.getParent(), sourceFile.getName().replaceAll("\\.edf$", ".stage"));
                // A name the pattern leaves unchanged is the recording itself, never its stage log.
                if (!sibling.exists() || sibling.equals(sourceFile)) {
                    // Second pattern for data files. For example, night.edf.data is not changed by
                    // the first pattern, so the sibling equals the source, and this rewrites it to
                    // night.stage.
                    sibling = new File(sourceFile.getParent(), sourceFile.getName().replaceAll("\\.edf\\.data$", ".stage"));
                }
                // Takes the sibling only when it is non-empty and differs from the source.
                // Otherwise stage stays the cache path, which is where the download below writes.
                if (sibling.exists() && sibling.length() > 0 && !sibling.equals(sourceFile)) {
                    stage = sibling;
                }
            }
            if (!stage.exists() || stage.length() == 0) {
                Log.e("Lumo_Report", "!!! stage MISSING for " + recordUid + " — 开始同步HTTP下载兜底");
                try {
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        // getIdToken(false) returns the cached token and refreshes it only when it
                        // has expired.
                        String token = Tasks.await(currentUser.getIdToken(false)).getToken();
                        // Connect is capped at 10 s and each read at 30 s, so a stalled server
                        // ends in an exception that the outer catch logs.
                        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS);
                        Request.Builder requestBuilder = new Request.Builder();
                        StringBuilder url = new StringBuilder();
                        url.append("https://backend.example/api/edf/download_stage/");
                        url.append(recordUid);
                        Response response = clientBuilder.build().newCall(requestBuilder.url(app.net.BackendConfig.url(url.toString())).addHeader("Authorization", "Bearer " + token).get().build()).execute();
                        try {
                            // Only a 2xx response with a body writes the file. Any other status is
                            // logged with its HTTP code, and no stage file is created.
                            if (response.isSuccessful() && response.body() != null) {
                                byte[] bytes = response.body().bytes();
                                try (FileOutputStream fileOutputStream = new FileOutputStream(stage)) {
                                    fileOutputStream.write(bytes);
                                }
                                Log.e("Lumo_Report", "!!! stage HTTP兜底下载成功: " + bytes.length + "B");
                            } else {
                                StringBuilder message = new StringBuilder("!!! stage HTTP下载失败: HTTP ");
                                message.append(response.code());
                                Log.e("Lumo_Report", message.toString());
                            }
                        } catch (Throwable th) {
                            // The response is closed on both the success and failure paths. A
                            // failure while closing is attached as suppressed, and the original
                            // error is rethrown.
                            if (response != null) {
                                try {
                                    response.close();
                                } catch (Throwable closeError) {
                                    th.addSuppressed(closeError);
                                }
                            }
                            throw th;
                        }
                        response.close();
                    } else {
                        Log.e("Lumo_Report", "!!! stage HTTP下载跳过: user=null");
                    }
                } catch (Exception e) {
                    // Any download failure is only logged, and the report is still parsed, without
                    // stage data.
                    Log.e("Lumo_Report", "!!! stage HTTP下载异常: " + e.getMessage(), e);
                }
            }
        }
        // The reader gets the count and notes only when count is positive. A null note then
        // becomes an empty string, and otherwise the reader keeps its own defaults.
        EdfReader edfReader = new EdfReader();
        edfReader.resources = this.resources;
        edfReader.activity = sleepReportActivity;
        int recordCount = this.count;
        if (recordCount > 0) {
            edfReader.count = recordCount;
            String recordNotes = this.notes;
            if (recordNotes == null) {
                recordNotes = "";
            }
            edfReader.notes = recordNotes;
        }
        // Names ending in .edf.data go to the data-file parser, and every other name is parsed as
        // EDF.
        SleepReport report = sourceFile.getName().endsWith(".edf.data") ? edfReader.parseDataFile(sourceFile) : edfReader.parseEdfFile(sourceFile);
        String adviceJson = this.aiAdviceJson;
        if (adviceJson != null && !adviceJson.isEmpty()) {
            try {
                // Accepts both a wrapped form {"data":{"aiAdvice":...}} and a flat
                // {"aiAdvice":...} object. Malformed JSON is ignored, and the advice stays as
                // parsed.
                JSONObject json = new JSONObject(adviceJson);
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    data = json;
                }
                String aiAdvice = data.optString("aiAdvice", "");
                if (!aiAdvice.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    String advice = report.advice;
                    if (advice == null) {
                        advice = "";
                    }
                    // The AI text is appended below the parsed advice after a heading line, and a
                    // null advice counts as empty. Advice "Sleep earlier" plus AI text "X" gives
                    // "Sleep earlier", a blank line, the heading, then "X".
                    report.advice = builder.append(advice).append("\n\n— Brightwave AI —\n").append(aiAdvice).toString();
                }
            } catch (Exception ignored) {
            }
        }
        String interventions = this.interventionsJson;
        if (interventions != null && !interventions.isEmpty()) {
            try {
                // Bad intervention JSON is dropped without notice, and then the fallbacks below
                // fill the list.
                InterventionCache.parseInto(new JSONObject(interventions), report);
            } catch (Exception ignored) {
            }
        }
        // Without interventions, try the local copy first and then Firestore
        if (report.interventions.isEmpty() && !recordUid.isEmpty()) {
            // Firestore is queried only if this local lookup leaves the list empty.
            SleepReportActivity.loadLocalInterventions(sleepReportActivity, recordUid, report);
            if (report.interventions.isEmpty()) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                if (auth.getCurrentUser() != null) {
                    try {
                        // Reads users/{signed-in uid}/sleep_records/{recordUid} and waits for it
                        // synchronously. A missing document leaves the interventions empty.
                        DocumentSnapshot snapshot = Tasks.await(FirebaseFirestore.getInstance().collection("users").document(auth.getCurrentUser().getUid()).collection("sleep_records").document(recordUid).get());
                        if (snapshot.exists()) {
                            Object stored = snapshot.get("interventions");
                            if (stored instanceof Map) {
                                // The stored map is turned into a JSONObject so the same parser
                                // used for the JSON argument can handle it.
                                InterventionCache.parseInto(new JSONObject(new JSONObject((Map) stored).toString()), report);
                                report.interventions.size();
                            }
                        }
                    } catch (Exception e) {
                        StringBuilder message = new StringBuilder("CLAS Firestore fallback 失败: ");
                        ViewStringUtils.logExceptionMessage(e, message, "Lumo_Report");
                    }
                }
            }
        }
        // Kind 3 of ReportLoadTask applies the finished report on the main thread, because views
        // may only be touched there.
        sleepReportActivity.mainHandler.post(new ReportLoadTask(sleepReportActivity, report, 3));
    }
}
