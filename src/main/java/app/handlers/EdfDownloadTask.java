/*
 * Fetches a recording's files on a worker thread and hands them to the report screen. It gets the
 * user's ID token, then downloads the EDF over OkHttp with a bearer header. That download happens
 * only when the local copy is missing or under 1024 bytes. It then fetches the trace, snore and
 * stage artifacts with the same client and token. Results return to the UI through the activity's
 * handler: ReportTask on success, SwitchRunnable for a rejected EDF response and ErrorRunnable for
 * any exception.
 */
package app.handlers;

import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Downloads the EDF file when it is missing, then the trace, snore and stage files, and posts the analysis. */
public final class EdfDownloadTask implements Runnable {
    public final SleepReportActivity activity;
    public final String recordId;
    public final File edfFile;
    public final FirebaseUser user;
    public final File traceFile;
    public final File snoreFile;
    public final File stageFile;
    public final String userId;
    public final String docId;

    public EdfDownloadTask(SleepReportActivity activity, String recordId, File edfFile, FirebaseUser user,
                           File traceFile, File snoreFile, File stageFile,
                           String userId, String docId) {
        this.activity = activity;
        this.recordId = recordId;
        this.edfFile = edfFile;
        this.user = user;
        this.traceFile = traceFile;
        this.snoreFile = snoreFile;
        this.stageFile = stageFile;
        this.userId = userId;
        this.docId = docId;
    }

    @Override
    public final void run() {
        android.os.Handler h =activity.handler;
        java.io.File edfFile = this.edfFile;
        com.google.firebase.auth.FirebaseUser user = this.user;
        java.io.File traceFile = this.traceFile;
        java.io.File snoreFile = this.snoreFile;
        java.io.File stageFile = this.stageFile;
        String userId = this.userId;
        String docId = this.docId;
        String recordId = this.recordId;
        try {
            System.err.println("Demo: downloadAndAnalyze START recordId="+recordId+" edfExists="+edfFile.exists()+" edfSize="+edfFile.length());
            // Tasks.await blocks until the token is ready and throws if called on the main thread,
            // so this run must happen off it. Passing false allows a cached token to be reused.
            String idToken = com.google.android.gms.tasks.Tasks.await(user.getIdToken(false)).getToken();
            System.err.println("Demo: got token length="+idToken.length());
            // Connecting may take up to 15 s, and a stalled read fails after 120 s.
            okhttp3.OkHttpClient c = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            // For example, a 512-byte leftover counts as missing and is downloaded again.
            if(!edfFile.exists() || edfFile.length()<1024){
                System.err.println("Demo: downloading EDF...");
                String dUrl =app.net.BackendConfig.url("https://api.example/api/edf/download/".concat(recordId));
                okhttp3.Request dr = new okhttp3.Request.Builder().url(dUrl).addHeader("Authorization","Bearer ".concat(idToken)).get().build();
                try(okhttp3.Response dresp =c.newCall(dr).execute()){
                    if(dresp.isSuccessful() && dresp.body()!=null){
                        // Streams in 64 KiB chunks. On an I/O error the partial file is deleted
                        // before rethrowing, and the outer catch then posts the error.
                        try(java.io.InputStream _s =dresp.body().byteStream(); java.io.FileOutputStream _o =new java.io.FileOutputStream(edfFile)){ byte[] _b = new byte[65536]; int _n; while((_n =_s.read(_b))!=-1){ _o.write(_b, 0, _n); } } catch(java.io.IOException _e){ edfFile.delete(); throw _e; }
                        System.err.println("Demo: EDF downloaded size="+edfFile.length());
                    } else {
                        // A non-success or bodiless response ends the task here, without fetching
                        // artifacts or starting analysis.
                        h.post(new SwitchRunnable(1,activity,dresp));
                        return;
                    }
                }
            }
            System.err.println("Demo: downloading trace...");
            // Artifacts are fetched in this order. If downloadArtifact throws, the later ones are
            // skipped and the error path runs.
            SleepReportActivity.downloadArtifact(c, idToken, recordId, "trace", traceFile);
            System.err.println("Demo: trace result: exists="+traceFile.exists()+" size="+traceFile.length());
            System.err.println("Demo: downloading snore...");
            SleepReportActivity.downloadArtifact(c, idToken, recordId, "snore", snoreFile);
            System.err.println("Demo: snore result: exists="+snoreFile.exists()+" size="+snoreFile.length());
            System.err.println("Demo: downloading stage...");
            SleepReportActivity.downloadArtifact(c, idToken, recordId, "stage", stageFile);
            System.err.println("Demo: stage result: exists="+stageFile.exists()+" size="+stageFile.length());
            // Analysis starts on the handler's thread only after all three artifact calls return.
            h.post(new ReportTask(activity, edfFile, userId, docId, recordId,0));
        } catch(Exception ev){
            System.err.println("Demo: downloadAndAnalyze FAILED: "+ev.getMessage());
            ev.printStackTrace();
            // Every exception, including a token failure, is reported through ErrorRunnable mode
            // 4.
            h.post(new ErrorRunnable(activity,ev,4));
        }
    }
}
