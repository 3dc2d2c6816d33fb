/*
 * Reacts to a successful Firestore read in one of two modes fixed at construction. In mode 0 the
 * result is a report document. A missing document, or a status of ANALYZING or UPLOADING, ends
 * early. Otherwise the stored report JSON and interventions are read and a signed-in user is
 * required. Then either a local .edf file larger than 1024 bytes is opened directly, or an
 * EdfDownloadTask is queued on the activity's executor. Any other mode ignores the result, queries
 * the seven newest sleep_diary entries under the user document and passes them to a
 * SleepReportListener.
 */
package app.handlers;

import android.view.View;
import android.os.Environment;
import android.widget.TextView;

import com.brilara.sleeptuning.HomeActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.io.File;

public final class ReportDocumentListener implements OnSuccessListener {
    /**
     * Branch selector: 0 handles a report document, and every other value runs the diary query.
     */
    public final int mode;
    /**
     * The same string serves as the .edf file-name stem in mode 0 and as the users document id in
     * the other mode.
     */
    public ReportDocumentListener(SleepReportActivity activity, String str, int i) {
        this.mode = i;
        this.activity = activity;
        this.userId = str;
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.mode) {
            case 0:
                DocumentSnapshot documentSnapshot = (DocumentSnapshot) obj;
                int i = SleepReportActivity.DEFAULT_STATE;
                SleepReportActivity reportActivity = this.activity;
                // The loading state is cleared before the error is shown, so the screen does not
                // stay in loading mode.
                if (!documentSnapshot.exists()) {
                    reportActivity.setLoading(false);
                    reportActivity.showError(reportActivity.getString(R.string.file_title_hypnogram));
                    return;
                }
                String status = documentSnapshot.getString("status");
                // A report still being produced shows a status message instead of data. A null
                // status fails both equals calls and falls through to normal loading. When
                // statusText is null, only the loading state changes.
                if ("ANALYZING".equals(status) || "UPLOADING".equals(status)) {
                    reportActivity.setLoading(false);
                    TextView textView = reportActivity.statusText;
                    if (textView != null) {
                        textView.setText(R.string.feedback);
                        reportActivity.statusText.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                documentSnapshot.getString("filename");
                
                // 读取 Firestore 报告字段
                String reportJsonStr = documentSnapshot.getString("reportJson");
                documentSnapshot.getString("stageGcsPath");
                
                // interventions 转为 JSON 字符串
                Object interventionsObj = documentSnapshot.get("interventions");
                String interventionJson = null;
                // Only a Map is converted. Any other type, a missing field or a conversion
                // exception leaves interventionJson null, and that null is passed on unchanged.
                if (interventionsObj instanceof java.util.Map) {
                    try {
                        org.json.JSONObject intObj = new org.json.JSONObject((java.util.Map<?, ?>) interventionsObj);
                        interventionJson = intObj.toString();
                    } catch (Exception ignored) {}
                }

                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // The user is checked before any file lookup because the download task is given
                // this user.
                if (currentUser == null) {
                    reportActivity.setLoading(false);
                    reportActivity.showError(reportActivity.getString(R.string.file_title_disclaimer));
                    return;
                }
                
                // 先找 Documents 目录，再找应用外部文件目录；不超过 1KB 的文件视为无效
                String reportId = userId;
                // Example with id abc: if Documents/abc.edf is missing or only 1024 bytes, abc.edf
                // in the external files root is tried next.
                File localFile = new File(reportActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), reportId + ".edf");
                if (!localFile.exists() || localFile.length() <= 1024) {
                    localFile = new File(reportActivity.getExternalFilesDir(null), reportId + ".edf");
                }
                // Checked again because the fallback file may also be missing or 1024 bytes or
                // smaller, which leads to the download path.
                if (localFile.exists() && localFile.length() > 1024) {
                    localFile.getPath();
                    reportActivity.openLocalReport(localFile, reportJsonStr, interventionJson, reportId);
                    return;
                } 

                // 本地无 EDF 时交给 EdfDownloadTask，并附带 trace、snore、stage 的缓存文件
                File traceLocal = new File(reportActivity.getCacheDir(), "tmp_" + reportId + ".trace");
                File snoreLocal = new File(reportActivity.getCacheDir(), "tmp_" + reportId + ".snore");
                File stageLocal = new File(reportActivity.getCacheDir(), "tmp_" + reportId + ".stage");
                File edfLocal = new File(reportActivity.getCacheDir(), "tmp_" + reportId + ".edf");
                
                EdfDownloadTask task = new EdfDownloadTask(
                    reportActivity, reportId, edfLocal, currentUser, traceLocal, snoreLocal, stageLocal,
                    reportJsonStr, interventionJson
                );
                // The task runs on the activity's executor rather than inside this callback.
                reportActivity.executor.execute(task);
                return;
            default:
                int UP = HomeActivity.ZERO;
                // The callback result is not used here. Entries are ordered by dateStr descending,
                // so limit(7) keeps at most the seven highest dateStr values.
                FirebaseFirestore.getInstance().collection("users").document(userId).collection("sleep_diary").orderBy("dateStr", Query.Direction.DESCENDING).limit(7).get().addOnSuccessListener(new SleepReportListener(activity));
                return;
        }
    }

    /**
     * Both fields are set once in the constructor and read by whichever branch the mode selects.
     */
    public final SleepReportActivity activity;
    public final String userId;
}
