package com.brilara.sleeptuning;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.handlers.SwitchRunnable;
import app.net.BackendConfig;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report centre background work. Kind 1 (worker thread) lists the user's cloud recordings
 * (up to 30) that are not on the device and hands them to the list (SwitchRunnable kind 21) as
 * labelled entries to download; a failure is shown by SwitchRunnable kind 20. Kind 0 (main
 * thread) tells the user a download failed.
 */
public final class ScanRunnable implements Runnable {
    public final ReportCenterActivity activity;
    public final int kind;

    public ScanRunnable(ReportCenterActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            Toast.makeText(activity, activity.getString(R.string.report_download_fail, ""), Toast.LENGTH_SHORT).show();
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        try {
            String token = Tasks.await(user.getIdToken(false), 30L, TimeUnit.SECONDS).getToken();
            Request request = new Request.Builder()
                    .url(BackendConfig.url("https://backend.nimbus.example/api/edf/records?limit=30"))
                    .addHeader("Authorization", "Bearer " + token).get().build();
            String body;
            try (Response response = EdfUploader.httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.w("Aika_ReportCenter", "records HTTP " + response.code());
                    throw new IOException("records HTTP " + response.code());
                }
                body = response.body().string();
            }
            JSONArray records = new JSONObject(body).optJSONArray("records");
            if (records == null) return;
            HashSet<String> local = new HashSet<>();
            for (DatedFile df : new ArrayList<>(activity.allReports)) local.add(df.file.getName());
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (dir == null) dir = activity.getFilesDir();
            ArrayList<DatedFile> remote = new ArrayList<>();
            for (int i = 0; i < records.length() && remote.size() < 30; i++) {
                JSONObject r = records.getJSONObject(i);
                String filename = r.optString("filename", "");
                String recordId = r.optString("recordId", "");
                if (filename.isEmpty() || recordId.isEmpty() || local.contains(filename)) continue;
                long when = parseTime(r.optString("createdAt", ""));
                remote.add(new DatedFile(new File(dir, filename), recordId, r.optInt("sessionMin", 0), when));
            }
            main.post(new SwitchRunnable(21, activity, remote));
        } catch (Exception e) {
            main.post(new SwitchRunnable(20, activity, e));
        }
    }

    private static long parseTime(String iso) {
        for (String f : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                Date d = new SimpleDateFormat(f, Locale.US).parse(iso);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return System.currentTimeMillis();
    }
}
