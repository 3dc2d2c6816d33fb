/*
 * Runs one of two authenticated community API calls on a background thread and hands the outcome
 * to the main thread. Kind 0 posts an empty body to the cheer endpoint for the target user, and
 * any other kind fetches up to 30 reports for that user and parses them into JSON objects. Both
 * paths first block for a Firebase ID token, then build an OkHttp client and run the call
 * synchronously, so run() cannot be called on the main thread. Each result or failure is posted to
 * the main looper, which is where statusView and the activity are touched.
 */
package com.brilara.sleeptuning;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;

import app.handlers.SwitchRunnable;
import app.handlers.SleepTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class CommunityRequestRunnable implements Runnable {

    public final SleepProfileActivity activity;
    public final FirebaseUser user;
    public final String targetUserId;
    public final TextView statusView;
    /**
     * Selects the call: 0 sends a cheer, and any other value loads reports.
     */
    public final int requestKind;

    public CommunityRequestRunnable(SleepProfileActivity activity, FirebaseUser user,
                                       String targetUserId, TextView statusView, int requestKind) {
        this.requestKind = requestKind;
        this.activity = activity;
        this.user = user;
        this.targetUserId = targetUserId;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        SleepProfileActivity self = this.activity;
        TextView status = this.statusView;
        String targetId = this.targetUserId;
        FirebaseUser viewer = this.user;
        switch (requestKind) {
            case 0:
                int i = SleepProfileActivity.INITIAL_STATE;
                try {
                    // getIdToken(false) does not force a refresh, and Tasks.await blocks this
                    // thread for up to 15 seconds. A timeout or failure throws into the catch
                    // below, which posts status variant 0.
                    String token = Tasks.await(
                            viewer.getIdToken(false), 15L, TimeUnit.SECONDS
                    ).getToken();

                    java.lang.String baseUrl =
                            "https://community-api.example";
                    String endpoint = app.net.BackendConfig.url(baseUrl + "/api/community/cheer/" + targetId);

                    // An empty byte array with a null media type makes a POST with a zero-length
                    // body and no content type.
                    Request request = new Request.Builder()
                            .url(endpoint)
                            .addHeader("Authorization", "Bearer " + token)
                            .post(RequestBody.create(null, new byte[0]))
                            .build();

                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10L, TimeUnit.SECONDS)
                            .readTimeout(15L, TimeUnit.SECONDS)
                            .build();

                    // execute() blocks until the response arrives and does not throw for HTTP
                    // error codes, so success and error responses both reach SleepTask with code
                    // 18.
                    try (Response resp = client.newCall(request).execute()) {
                        new Handler(Looper.getMainLooper())
                                .post(new SleepTask(self, resp, status, 18));
                    }
                } catch (Exception e) {
                    // The catch covers the token wait, the request setup and network I/O, and
                    // every such failure leads to variant 0.
                    Log.w("Aika_SleepProfile", "sendCheer failed: " + e.getMessage());

                    new Handler(Looper.getMainLooper()).post(
                            new ViewUpdateRunnable(status, 0)
                    );
                }
                return;
            default:
                int j = SleepProfileActivity.INITIAL_STATE;
                try {
                    String token = Tasks.await(
                            viewer.getIdToken(false), 15L, TimeUnit.SECONDS
                    ).getToken();

                    java.lang.String baseUrl =
                            "https://community-api.example";
                    String endpoint = app.net.BackendConfig.url(baseUrl + "/api/community/reports/" + targetId + "?limit=30");

                    Request request = new Request.Builder()
                            .url(endpoint)
                            .addHeader("Authorization", "Bearer " + token)
                            .get()
                            .build();

                    // These timeouts are 15 s to connect and 30 s to read, compared with 10 s and
                    // 15 s for the cheer call.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(15L, TimeUnit.SECONDS)
                            .readTimeout(30L, TimeUnit.SECONDS)
                            .build();

                    try (Response resp = client.newCall(request).execute()) {
                        // A non-2xx status or a missing body posts variant 1, which keeps it apart
                        // from variant 2 used for exceptions. Returning here still closes the
                        // response through try-with-resources.
                        if (!resp.isSuccessful() || resp.body() == null) {
                            Log.w("Aika_SleepProfile", "loadReports failed HTTP " + resp.code());
                            new Handler(Looper.getMainLooper()).post(
                                    new ViewUpdateRunnable(status, 1)
                            );
                            return;
                        }

                        // string() reads the whole body into memory and can be consumed once.
                        // Malformed JSON throws and ends in variant 2.
                        JSONObject json = new JSONObject(resp.body().string());
                        // optJSONArray gives null when "reports" is absent or not an array, and
                        // the next check handles that the same way as an empty list.
                        org.json.JSONArray arr = json.optJSONArray("reports");

                        if (arr == null || arr.length() == 0) {
                            // An empty result posts SwitchRunnable 24 instead of the list
                            // renderer.
                            new Handler(Looper.getMainLooper()).post(
                                    new SwitchRunnable(24, self, status)
                            );
                            return;
                        }

                        ArrayList<JSONObject> reports = new ArrayList<>();

                        // getJSONObject throws if any element is not an object, which abandons the
                        // whole load into variant 2 rather than skipping that element.
                        for (int k = 0; k < arr.length(); k++) {
                            reports.add(arr.getJSONObject(k));
                        }

                        // The formatter travels with the list to the main-thread task, which
                        // renders dates as month-day in the device locale, for example 03-07.
                        SimpleDateFormat dateFmt =
                                new SimpleDateFormat("MM-dd", Locale.getDefault());

                        new Handler(Looper.getMainLooper()).post(
                                new SleepTask(self, status, reports, dateFmt)
                        );
                    }
                } catch (Exception e) {
                    Log.w("Aika_SleepProfile", "loadReports failed: " + e.getMessage());

                    new Handler(Looper.getMainLooper()).post(
                            new ViewUpdateRunnable(status, 2)
                    );
                }
        }
    }
}
