package com.brilara.sleeptuning;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.util.HashSet;
import java.util.Set;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Shared steps of the community tests: sign-in, posting to the back-end stand-in, waiting for the app's worker threads. */
final class CommunityTestSupport {

  private CommunityTestSupport() {}

  /** Signs a local user in through the Firebase Auth stand-in and returns its uid. */
  static String signIn(String googleIdToken) throws Exception {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(googleIdToken, null));
    return FirebaseAuth.getInstance().getCurrentUser().getUid();
  }

  /** Another user shares a report on the back end, as the share dialog does; returns its id. */
  static String share(String baseUrl, String uid, String json) throws Exception {
    Request request = new Request.Builder().url(baseUrl + "/api/community/share")
        .addHeader("Authorization", "Bearer local." + uid)
        .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      return new org.json.JSONObject(response.body().string()).getString("docId");
    }
  }

  static Set<Thread> threads() {
    return new HashSet<>(Thread.getAllStackTraces().keySet());
  }

  /** Waits for the plain worker threads started since {@code before} to end, then runs what they posted. */
  static void finishWorkers(Set<Thread> before) throws InterruptedException {
    for (Thread t : threads()) {
      if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10_000);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
