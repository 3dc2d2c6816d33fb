/*
 * Opens StatusFeedActivity against a local HTTP back end and checks its two sections, the
 * community reports and the local experience posts, plus where taps lead. Reports are shared
 * before the screen opens. openFeed waits for the screen's worker threads, so the cards are
 * already built when the assertions run. Signed in, the community section shows cards newest
 * first, and tapping a card starts the sharer's profile. Signed out, it shows the login prompt.
 * Posts get hearts, and the write button leaves the feed for the post screen.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.CommunityTestSupport.finishWorkers;
import static com.brilara.sleeptuning.CommunityTestSupport.share;
import static com.brilara.sleeptuning.CommunityTestSupport.signIn;
import static com.brilara.sleeptuning.CommunityTestSupport.threads;
import static com.brilara.sleeptuning.GuideFlowTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import java.time.Duration;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.backend.BackendServer;

/** The status feed shows the community's shared reports from the back end and the local experience posts. */
@RunWith(RobolectricTestRunner.class)
public class StatusFeedTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private BackendServer backend;

  /**
   * Each test starts signed out, with a new back end. Teardown signs out, stops it and clears its
   * URL property.
   */
  @Before
  public void startBackend() throws Exception {
    FirebaseAuth.getInstance().signOut();
    backend = BackendServer.startAndPointApp(0);
  }

  @After
  public void stopBackend() {
    FirebaseAuth.getInstance().signOut();
    backend.stop();
    System.clearProperty(BackendServer.URL_PROPERTY);
  }

  /**
   * The thread snapshot is taken before setup, so finishWorkers gets only the threads that existed
   * beforehand.
   */
  private StatusFeedActivity openFeed() throws Exception {
    Set<Thread> before = threads();
    StatusFeedActivity feed = Robolectric.buildActivity(StatusFeedActivity.class).setup().get();
    finishWorkers(before);
    return feed;
  }

  @Test
  public void feedShowsSharedReportsNewestFirstAndATapOpensTheSharersProfile() throws Exception {
    share(backend.url(), "u-older", "{\"displayName\":\"kai\",\"score\":71,\"date\":\"2026-12-14\"}");
    share(backend.url(), "u-newer", "{\"displayName\":\"mia\",\"score\":86,\"date\":\"2026-12-15\"}");
    signIn("feed-viewer");

    StatusFeedActivity feed = openFeed();
    // In the community container, child 0 is the title and child 1 wraps a group whose first child
    // holds the cards.
    ViewGroup cards = (ViewGroup) ((ViewGroup) feed.communityContainer.getChildAt(1)).getChildAt(0);
    assertEquals(app.getString(R.string.community_title), ((TextView) feed.communityContainer.getChildAt(0)).getText().toString());
    // There are two cards, and the later-dated report by mia comes first, found by its initial M
    // and score 86. kai's card is second.
    assertEquals(2, cards.getChildCount());
    assertNotNull(findText(cards.getChildAt(0), "M"));
    assertNotNull(findText(cards.getChildAt(0), "86"));
    assertNotNull(findText(cards.getChildAt(1), "K"));

    // Tapping a card starts SleepProfileActivity with the sharer's uid as profile_uid.
    cards.getChildAt(0).performClick();
    Intent profile = shadowOf(feed).getNextStartedActivity();
    assertEquals(SleepProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals("u-newer", profile.getStringExtra("profile_uid"));
  }

  @Test
  public void experiencePostsAreListedNewestFirstWithHearts() throws Exception {
    StatusFeedActivity feed = openFeed();
    // Signed out: the community section asks for a login; the 20 seeded posts are listed.
    assertEquals(app.getString(R.string.community_feed_login_required),
        ((TextView) feed.communityContainer.getChildAt(0)).getText().toString());
    // The 20 posts come from local data, not from the back end, so they are listed even while
    // signed out.
    assertEquals(20, feed.postsContainer.getChildCount());
    java.util.List<SessionRecord> posts = RecordData.loadPosts(feed);
    // Sorting by start time, newest first, gives the feed's order, so the first and the 20th rows
    // can be matched by session date.
    posts.sort((a, b) -> Long.compare(b.startMillis, a.startMillis));
    View first = feed.postsContainer.getChildAt(0);
    assertNotNull(findText(first, posts.get(0).sessionDate));
    assertNotNull(findText(feed.postsContainer.getChildAt(19), posts.get(19).sessionDate));

    // The heart is disabled at once. After a second of main-looper time, the feed starts
    // GuideFlowActivity.
    TextView heart = findText(first, "♡");
    heart.performClick();
    assertTrue(!heart.isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(GuideFlowActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void writeButtonOpensTheExperiencePost() throws Exception {
    // The write button is found by its text anywhere under the decor view. It starts
    // RecordActivity and finishes the feed.
    StatusFeedActivity feed = openFeed();
    findText(feed.getWindow().getDecorView(), app.getString(R.string.status_feed_write)).performClick();
    assertEquals(RecordActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    assertTrue(feed.isFinishing());
  }
}
