package com.brilara.sleeptuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.handlers.DelayedTask;
import app.interventions.InterventionCache;
import app.net.BackendConfig;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import trace.ClasTraceLogger;

/**
 * Uploads finished night recordings (EDF plus its .stage/.trace/.snore/.clas sidecars) to the
 * back end with the signed-in user's Bearer token, and downloads missing sidecars back. Paths
 * wait in the aika_prefs "pending_uploads" queue until an upload answers 2xx; a failed upload stays
 * queued and is retried (up to 3 attempts at once, then by the upload job).
 */
public final class EdfUploader {
    private static final String TAG = "Nimbus_Uploader";
    public static final String PREFS = "aika_prefs";
    public static final String QUEUE_KEY = "pending_uploads";
    public static final int MAX_ATTEMPTS = 3;

    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS)
            .build();

    /** Uploads run one at a time, off the main thread. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EdfUploader() {
    }

    /** Queues a finalised recording and starts its upload when a user is signed in. */
    public static void submitUpload(Context context, String edfPath, int minutes) {
        if (edfPath == null) return;
        Context app = context.getApplicationContext();
        enqueue(app, edfPath);
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("upload_minutes_" + new File(edfPath).getName(), minutes).apply();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            // Stays queued; the upload job or the next foregrounding sends it after sign-in.
            Log.w(TAG, "submitUpload: no signed-in user, queued " + edfPath);
            return;
        }
        uploadSession(user, new File(edfPath), 0, app);
    }

    /** Starts one upload attempt of the file on the upload thread. */
    public static Future<?> uploadSession(final FirebaseUser user, final File file, final int attempt, final Context context) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean ok = uploadNow(user, file, context);
                if (!ok && attempt + 1 < MAX_ATTEMPTS && file.exists()) {
                    // 5 s, then 10 s: the retry comes back through DelayedTask kind 2.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new DelayedTask(user, file, attempt + 1, context, 2), 5000L * (attempt + 1));
                }
            }
        });
    }

    /**
     * Sends every queued recording (missing or empty files leave the queue). Runs on the upload
     * thread; the returned future completes when the queue has been gone through once.
     */
    public static Future<?> uploadPendingFiles(Context context) {
        final Context app = context.getApplicationContext();
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                Set<String> queued = new HashSet<>(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(QUEUE_KEY, Collections.<String>emptySet()));
                if (queued.isEmpty()) return;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                for (String path : queued) {
                    File file = new File(path);
                    if (!file.exists() || file.length() == 0) {
                        Log.w(TAG, "queued EDF missing/empty, dropped: " + path);
                        dequeue(app, path);
                        continue;
                    }
                    if (user == null) {
                        // Stays queued; the other entries are still checked for missing files.
                        Log.w(TAG, "uploadPendingFiles: no signed-in user, stays queued: " + path);
                        continue;
                    }
                    uploadNow(user, file, app);
                }
            }
        });
    }

    /** One blocking upload; true (and the path leaves the queue) on HTTP 2xx. */
    public static boolean uploadNow(FirebaseUser user, File file, Context context) {
        try {
            String token = Tasks.await(user.getIdToken(false), 30L, TimeUnit.SECONDS).getToken();
            String path = file.getAbsolutePath();
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("filename", file.getName())
                    .addFormDataPart("minutes", String.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("upload_minutes_" + file.getName(), 0)))
                    .addFormDataPart("edf", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")));
            String[][] sidecars = {
                    {"stage", recording.EdfRecorder.toStagePath(path)},
                    {"trace", ClasTraceLogger.toTracePath(path)},
                    {"snore", ProductDrawerController.toSnorePath(path)},
                    {"clas", InterventionCache.toInterventionPath(path)}};
            for (String[] side : sidecars) {
                File f = side[1] == null ? null : new File(side[1]);
                if (f != null && f.exists() && f.length() > 0) {
                    body.addFormDataPart(side[0], f.getName(), RequestBody.create(f, MediaType.parse("text/plain")));
                }
            }
            Request request = new Request.Builder()
                    .url(BackendConfig.url("https://backend.nimbus.example/api/edf/upload"))
                    .addHeader("Authorization", "Bearer " + token)
                    .post(body.build()).build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    dequeue(context, path);
                    Log.i(TAG, "uploaded " + file.getName());
                    return true;
                }
                Log.w(TAG, "upload HTTP " + response.code() + ", stays queued: " + file.getName());
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "upload failed, stays queued: " + file.getName() + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Downloads one artifact ("stage", "trace" or "snore") of a cloud record and writes it next
     * to the local recording, under the sidecar name that kind has.
     */
    public static boolean downloadArtifact(String token, String recordId, String kind, String edfPath) {
        String target;
        if ("snore".equals(kind)) target = ProductDrawerController.toSnorePath(edfPath);
        else if ("trace".equals(kind)) target = ClasTraceLogger.toTracePath(edfPath);
        else target = recording.EdfRecorder.toStagePath(edfPath);
        if (target == null) return false;
        return downloadTo(httpClient, token, recordId, kind, new File(target));
    }

    /** GET /api/edf/download_{kind}/{recordId} into out; false (and no file) unless HTTP 2xx. */
    public static boolean downloadTo(OkHttpClient client, String token, String recordId, String kind, File out) {
        Request request = new Request.Builder()
                .url(BackendConfig.url("https://backend.example/api/edf/download_" + kind + "/" + recordId))
                .addHeader("Authorization", "Bearer " + token).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "download " + kind + " HTTP " + response.code() + " for " + recordId);
                return false;
            }
            File tmp = new File(out.getAbsolutePath() + ".part");
            try (InputStream in = response.body().byteStream(); FileOutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            }
            return tmp.renameTo(out);
        } catch (Exception e) {
            Log.w(TAG, "download " + kind + " failed for " + recordId + ": " + e.getMessage());
            return false;
        }
    }

    public static void enqueue(Context context, String path) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (EdfUploader.class) {
            Set<String> set = new HashSet<>(prefs.getStringSet(QUEUE_KEY, Collections.<String>emptySet()));
            set.add(path);
            prefs.edit().putStringSet(QUEUE_KEY, set).commit();
        }
    }

    public static void dequeue(Context context, String path) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (EdfUploader.class) {
            Set<String> set = new HashSet<>(prefs.getStringSet(QUEUE_KEY, Collections.<String>emptySet()));
            set.remove(path);
            prefs.edit().putStringSet(QUEUE_KEY, set).commit();
        }
    }
}
