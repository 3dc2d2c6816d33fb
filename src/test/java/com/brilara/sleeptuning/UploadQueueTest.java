/*
 * Checks the upload queue kept as the pending_uploads string set in aika_prefs.
 * EdfUploader.submitUpload and enqueue add absolute EDF paths. Queued nights are sent either by
 * uploadPendingFiles or by EdfUploadJobService, which the activity's return to the foreground
 * schedules, to the BackendServer that setUp starts. An entry leaves the set once it is uploaded
 * or once its file no longer exists. setUp also writes a tiny EDF and its .stage sidecar, and
 * tearDown stops the server, clears its URL property and signs out.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.backend.BackendServer;
import standin.backend.EdfStore;

/** Finished nights wait in pending_uploads and go to the back end when the app comes back. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

  private Application app;
  private BackendServer backend;
  private File night;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    FirebaseAuth.getInstance().signOut();
    // Starts the server and points the app at it through a system property; tearDown clears that
    // property again.
    backend = BackendServer.startAndPointApp(0);
    File docs = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    docs.mkdirs();
    // The file's base name, without .edf, is the key later used to find the uploaded record.
    night = new File(docs, "Aika_20261217_233000_AB12CD.edf");
    // The bytes are arbitrary; the test only compares them byte for byte with what the back end
    // stored.
    Files.write(night.toPath(), new byte[] {'0', ' ', 1, 2, 3, 4});
    Files.write(new File(docs, "Aika_20261217_233000_AB12CD.stage").toPath(), "ts_ms,event,v1,v2\n".getBytes());
  }

  @After
  public void tearDown() {
    backend.stop();
    System.clearProperty(BackendServer.URL_PROPERTY);
    FirebaseAuth.getInstance().signOut();
  }

  private Set<String> queue() {
    return app.getSharedPreferences("aika_prefs", 0).getStringSet("pending_uploads", Collections.emptySet());
  }

  private void drainUploads() throws Exception {
    // Submits an empty task and waits up to 30 s for the executor to reach it. The upload
    // submitted before it has then been taken up.
    EdfUploader.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
  }

  @Test
  public void queuedNightIsUploadedByTheJobOnReturnToForeground() throws Exception {
    // Finalised while signed out: the night stays queued.
    EdfUploader.submitUpload(app, night.getAbsolutePath(), 480);
    // Signed out, the night is not sent and its absolute path stays as the only queue entry.
    assertEquals(Collections.singleton(night.getAbsolutePath()), queue());
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null));

    // The app goes to the background and comes back.
    ActivityController<LoginActivity> screen =
        Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
    // Pausing and stopping, then starting again, mimics leaving the app and coming back; that
    // return is what schedules the upload job checked below.
    screen.pause().stop();
    screen.start();

    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    List<JobInfo> jobs = scheduler.getAllPendingJobs();
    // Exactly one job may be pending, with the upload service's fixed id.
    assertEquals(1, jobs.size());
    assertEquals(EdfUploadJobService.JOB_ID, jobs.get(0).getId());
    assertEquals(EdfUploadJobService.class.getName(), jobs.get(0).getService().getClassName());

    // The system runs the job.
    assertFalse(Robolectric.buildService(EdfUploadJobService.class).create().get().onStartJob(null));
    drainUploads();

    EdfStore.Record record = backend.edfStore().record("Aika_20261217_233000_AB12CD");
    assertArrayEquals(Files.readAllBytes(night.toPath()), record.files.get("edf"));
    assertEquals("ts_ms,event,v1,v2\n", new String(record.files.get("stage")));
    // The 480 passed to submitUpload comes back as the record's session minutes.
    assertEquals(480, record.sessionMin);
    // A successful upload removes the entry from the queue.
    assertTrue(queue().isEmpty());

    // The back end serves the sidecar back: a lost local .stage is downloaded again.
    File stage = new File(night.getParent(), "Aika_20261217_233000_AB12CD.stage");
    assertTrue(stage.delete());
    // The signed-in user's ID token is what authorises the artifact download.
    String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
    // The artifact is written beside the given EDF path, so the deleted .stage file reappears next
    // to the night.
    assertTrue(EdfUploader.downloadArtifact(token, record.recordId, "stage", night.getAbsolutePath()));
    assertEquals("ts_ms,event,v1,v2\n", new String(Files.readAllBytes(stage.toPath())));
  }

  @Test
  public void failedUploadStaysQueuedAndMissingFileLeavesTheQueue() throws Exception {
    // This file is never written, so it stands for a queued night whose recording has gone.
    File gone = new File(night.getParent(), "Aika_20261210_230000_AB12CD.edf");
    EdfUploader.enqueue(app, gone.getAbsolutePath());
    EdfUploader.enqueue(app, night.getAbsolutePath());

    // Signed out: nothing is sent, the missing file is dropped.
    EdfUploader.uploadPendingFiles(app).get(30, TimeUnit.SECONDS);
    // The missing file is dropped even while signed out, while the existing night stays.
    assertEquals(Collections.singleton(night.getAbsolutePath()), queue());

    // Signed in but the back end is down.
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null));
    // Starting and at once stopping a server leaves the app pointed at an address with nothing
    // listening, so the upload fails.
    BackendServer.startAndPointApp(0).stop();
    EdfUploader.uploadPendingFiles(app).get(30, TimeUnit.SECONDS);
    assertEquals(Collections.singleton(night.getAbsolutePath()), queue());

    // Nothing queued: no job is scheduled.
    EdfUploader.dequeue(app, night.getAbsolutePath());
    // With the queue empty, JobLauncher schedules nothing and returns false.
    assertFalse(JobLauncher.uploadPendingFiles(app));
  }
}
