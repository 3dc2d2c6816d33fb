/*
 * Drives SleepProfileActivity against a local HTTP back end that each test starts, and against
 * Firestore, where follows are kept under users/{me}/following/{other}. Reports are shared through
 * the back end first, a user is signed in or left signed out, and then the screen is opened. After
 * that the tests check the posts container, the follow button's label and enabled state, and the
 * follow document. openProfile and the cheer step take a thread snapshot before acting, so
 * finishWorkers can let the screen's background work finish before anything is asserted. Setup and
 * teardown both sign out, so each test starts as a guest.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.CommunityTestSupport.finishWorkers;
import static com.brilara.sleeptuning.CommunityTestSupport.share;
import static com.brilara.sleeptuning.CommunityTestSupport.signIn;
import static com.brilara.sleeptuning.CommunityTestSupport.threads;
import static com.brilara.sleeptuning.GuideFlowTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.backend.BackendServer;

/** Another user's profile lists their shared reports, follows them in Firestore and cheers them over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class SleepProfileTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private BackendServer backend;

  @Before
  public void startBackend() throws Exception {
    FirebaseAuth.getInstance().signOut();
    backend = BackendServer.startAndPointApp(0);
  }

  /**
   * Sign out, stop the server, then clear its URL property, so the next test's setup starts
   * without this server's address.
   */
  @After
  public void stopBackend() {
    FirebaseAuth.getInstance().signOut();
    backend.stop();
    System.clearProperty(BackendServer.URL_PROPERTY);
  }

  /**
   * The thread set is captured before setup, so finishWorkers gets only what existed beforehand.
   * The assertions after openProfile assume the screen's background loads have completed.
   */
  private SleepProfileActivity openProfile(String uid) throws Exception {
    Set<Thread> before = threads();
    SleepProfileActivity profile = Robolectric.buildActivity(SleepProfileActivity.class,
        new Intent(app, SleepProfileActivity.class).putExtra("profile_uid", uid)).setup().get();
    finishWorkers(before);
    return profile;
  }

  /**
   * get() only starts the read. Idling the main looper lets the task complete, because
   * Task.getResult throws IllegalStateException on a task that has not finished.
   */
  private boolean followDocExists(String me, String other) {
    Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(me)
        .collection("following").document(other).get();
    shadowOf(Looper.getMainLooper()).idle();
    return read.getResult().exists();
  }

  @Test
  public void profileListsTheUsersReportsFollowsAndCheers() throws Exception {
    // docId is kept so the cheer can be counted on the back end at the end. The second share is
    // another user's report and must not appear on this profile.
    String docId = share(backend.url(), "u-sleeper", "{\"score\":82,\"date\":\"2026-12-15\",\"deepMin\":95}");
    share(backend.url(), "u-someone-else", "{\"score\":40,\"date\":\"2026-12-15\"}");
    String me = signIn("profile-viewer");

    SleepProfileActivity profile = openProfile("u-sleeper");
    // Exactly one card: only u-sleeper's report is listed, found by its score of 82.
    assertEquals(1, profile.postsContainer.getChildCount());
    assertNotNull(findText(profile.postsContainer, "82"));
    assertEquals(app.getString(R.string.profile_follow), profile.followButton.getText().toString());

    // The follow write goes to Firestore, and idling lets it finish. The label then switches to
    // the following text, the button stays enabled, and the follow document exists.
    profile.followButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.profile_following), profile.followButton.getText().toString());
    assertTrue(profile.followButton.isEnabled());
    assertTrue(followDocExists(me, "u-sleeper"));

    // Seen again, the profile reads the follow back; a second tap unfollows.
    SleepProfileActivity again = openProfile("u-sleeper");
    // The second screen instance needs an extra idle so its Firestore read of the follow can
    // arrive before the label is checked. Tapping it again deletes the follow document.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.profile_following), again.followButton.getText().toString());
    again.followButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.profile_follow), again.followButton.getText().toString());
    assertFalse(followDocExists(me, "u-sleeper"));

    // The cheer is tapped on the first screen's card. It is sent over HTTP on a worker thread, so
    // the thread snapshot comes before the click. The button is disabled at once; once the worker
    // is done, the glyph gains a trailing mark and the back end counts one cheer.
    TextView cheer = findText(profile.postsContainer, "\ud83c\udf19");
    Set<Thread> before = threads();
    cheer.performClick();
    assertFalse(cheer.isEnabled());
    finishWorkers(before);
    assertEquals("\ud83c\udf19\u2713", cheer.getText().toString());
    assertEquals(1, backend.cheersFor(docId));
  }

  /** On the user's own profile, a report card's ✕ asks first: Cancel keeps the card, the stop button removes it. */
  @Test
  public void ownReportCardGoesOnlyThroughTheStopButton() throws Exception {
    String me = signIn("profile-owner");
    share(backend.url(), me, "{\"score\":70,\"date\":\"2026-12-14\"}");
    SleepProfileActivity profile = openProfile(me);
    TextView remove = findText(profile.postsContainer, "\u2715");

    // The first ✕ tap is answered with Cancel, and the card count stays at 1.
    remove.performClick();
    latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, profile.postsContainer.getChildCount());

    // The second tap opens a new dialog, and its positive button removes the only card, leaving 0
    // children.
    remove.performClick();
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, profile.postsContainer.getChildCount());
  }

  /**
   * The cast assumes the screen shows an AppCompat dialog. A platform dialog here would fail with
   * ClassCastException.
   */
  private static AlertDialog latestDialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void signedOutProfileAsksForALoginAndFollowDoesNothing() throws Exception {
    // While signed out, the posts container shows the login prompt instead of reports, and a
    // follow tap changes neither the label nor the enabled state.
    SleepProfileActivity profile = openProfile("u-sleeper");
    assertNotNull(findText(profile.postsContainer, app.getString(R.string.community_feed_login_required)));
    profile.followButton.performClick();
    assertEquals(app.getString(R.string.profile_follow), profile.followButton.getText().toString());
    assertTrue(profile.followButton.isEnabled());
  }

  @Test
  public void userWithoutSharedReportsShowsTheEmptyText() throws Exception {
    signIn("profile-viewer");
    // u-quiet has shared nothing, so the container holds a single TextView carrying the
    // empty-profile text.
    SleepProfileActivity profile = openProfile("u-quiet");
    assertEquals(1, profile.postsContainer.getChildCount());
    TextView empty = (TextView) profile.postsContainer.getChildAt(0);
    assertEquals(app.getString(R.string.profile_no_posts), empty.getText().toString());
  }
}
