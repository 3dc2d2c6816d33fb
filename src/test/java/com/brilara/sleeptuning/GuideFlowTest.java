/*
 * Robolectric tests of the guide, demo and end screens, with the Choreographer paused and the main
 * looper's clock moved forward in small steps. Timed animations and delays therefore fire as they
 * would in real time. Each test builds an activity, advances time, and reads its views or the next
 * Intent started through the shadow; nextScreen takes that Intent out of the queue, so a later
 * call sees only activities started afterwards. The number of completed guides is kept under
 * count_guide_completed in aika_experience_track, and the end page's layout depends on that count.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The guide, the demo flow and the end page: Choreographer-driven screens advanced by the looper's clock. */
@RunWith(RobolectricTestRunner.class)
public class GuideFlowTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void framesFollowTheClock() {
    // Frames run only as the looper's clock passes them, so the endless pulse animations stay finite.
    ShadowChoreographer.setPaused(true);
  }

  /** Moves the clock on in 100 ms steps: with paused frames, each step past the next vsync draws one frame. */
  static void advance(Duration duration) {
    // Steps are at most 100 ms, with a shorter last step for the remainder: 50 ms is one step of
    // 50, and 1600 ms is sixteen steps of 100.
    for (long ms = 0; ms < duration.toMillis(); ms += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, duration.toMillis() - ms)));
    }
  }

  static TextView findText(View view, String text) {
    // contentEquals compares the text as a CharSequence, so styled text matches too; the first
    // match in depth-first order is returned, or null.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private String nextScreen(android.app.Activity activity) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    // Null when no activity has been started since the last call.
    return next == null ? null : next.getComponent().getClassName();
  }

  private long guidesCompleted() {
    return app.getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE).getLong("count_guide_completed", 0);
  }

  @Test
  public void guideRunsFortyFiveSecondsThenOpensTheEndPage() {
    GuideFlowActivity guide = Robolectric.buildActivity(GuideFlowActivity.class).setup().get();
    // After 10 s the coherence counter is expected above 0 and below 20, with the body label
    // showing and no next screen yet.
    advance(Duration.ofSeconds(10));
    int counter = Integer.parseInt(guide.clockView.getText().toString());
    assertTrue("coherence counter " + counter, counter > 0 && counter < 20);
    assertEquals(1f, guide.clockView.getAlpha(), 0f);
    assertEquals(app.getString(R.string.guide_label_body), guide.titleView.getText().toString());
    assertNull(nextScreen(guide));

    // At 44 s the label reads done and the counter is at least 97, but nothing has been started
    // yet; two more seconds open the end page, so the hand-off falls between 44 and 46 s.
    advance(Duration.ofSeconds(34));
    assertEquals(app.getString(R.string.guide_label_done), guide.titleView.getText().toString());
    assertTrue(Integer.parseInt(guide.clockView.getText().toString()) >= 97);
    assertNull(nextScreen(guide));

    advance(Duration.ofSeconds(2));
    assertEquals(EndStateActivity.class.getName(), nextScreen(guide));
    assertTrue(guide.isFinishing());
    assertEquals(1, guidesCompleted());
  }

  @Test
  public void infoShowsTheExplanationAndSkipEndsTheGuideAtTheNextFrame() {
    GuideFlowActivity guide = Robolectric.buildActivity(GuideFlowActivity.class).setup().get();
    advance(Duration.ofSeconds(3));
    guide.infoView.performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app.getString(R.string.confirmToLeaveBody), shadowOf(dialog).getMessage().toString());
    // Confirming the explanation dialog only closes it; the guide keeps running and starts
    // nothing.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertNull(nextScreen(guide));

    findText(guide.getWindow().getDecorView(), app.getString(R.string.bci_sleep_skip)).performClick();
    // The skip takes effect on the next frame, so 50 ms of clock is enough for the end page to be
    // started and the guide to be counted.
    advance(Duration.ofMillis(50));
    assertEquals(EndStateActivity.class.getName(), nextScreen(guide));
    assertEquals(1, guidesCompleted());
  }

  @Test
  public void demoFlowEndsOnTheEndPageAfterItsCycleOrASkip() {
    DemoFlowActivity demo = Robolectric.buildActivity(DemoFlowActivity.class).setup().get();
    // The demo shares the guide's timing: nothing at 44 s, the end page by 46 s.
    advance(Duration.ofSeconds(44));
    assertNull(nextScreen(demo));
    advance(Duration.ofSeconds(2));
    assertEquals(EndStateActivity.class.getName(), nextScreen(demo));
    assertTrue(demo.isFinishing());

    DemoFlowActivity skipped = Robolectric.buildActivity(DemoFlowActivity.class).setup().get();
    advance(Duration.ofSeconds(1));
    findText(skipped.getWindow().getDecorView(), app.getString(R.string.disclaimer_onboarding_demo_skip)).performClick();
    advance(Duration.ofMillis(50));
    assertEquals(EndStateActivity.class.getName(), nextScreen(skipped));
  }

  @Test
  public void endPageAfterThirdGuideOffersThePlanOnceThenOpensMainWithTheOverlay() {
    // A stored count of 3 before the page is built makes it the full page with the plan offer.
    app.getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE).edit()
        .putLong("count_guide_completed", 3).commit();
    EndStateActivity end = Robolectric.buildActivity(EndStateActivity.class).setup().get();
    assertEquals(app.getString(R.string.end_state_title_full), end.titleView.getText().toString());
    // The start button's text begins fully transparent and is fully opaque after 10 s, as is the
    // title.
    assertEquals(0, Color.alpha(end.startButton.getCurrentTextColor()));
    advance(Duration.ofSeconds(10));
    assertEquals(255, Color.alpha(end.startButton.getCurrentTextColor()));
    assertEquals(255, Color.alpha(end.titleView.getCurrentTextColor()));

    end.startButton.performClick();
    // The start button's effect is not immediate, so one second passes before the started Intent
    // is read.
    advance(Duration.ofSeconds(1));
    Intent main = shadowOf(end).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(main.getBooleanExtra("showUpgradeOverlay", false));
    assertTrue(end.isFinishing());

    // The hint was seen: the next end page is the plain one.
    EndStateActivity again = Robolectric.buildActivity(EndStateActivity.class).setup().get();
    // The count is still 3 here, so the plain page follows from the offer having been shown once,
    // not from the count.
    assertEquals(app.getString(R.string.end_state_title_minimal), again.titleView.getText().toString());
    assertNull(again.startButton);
  }

  @Test
  public void plainEndPageReplaysTheGuideOrSearchesAirPodsThenSkipsToMain() {
    EndStateActivity end = Robolectric.buildActivity(EndStateActivity.class).setup().get();
    end.primaryButton.performClick();
    // With no stored count, the plain page is shown, and its primary button replays the guide.
    assertEquals(GuideFlowActivity.class.getName(), nextScreen(end));

    EndStateActivity search = Robolectric.buildActivity(EndStateActivity.class).setup().get();
    search.tertiaryButton.performClick();
    // After 1600 ms the Bluetooth row has appeared and the search button has hidden itself.
    advance(Duration.ofMillis(1600));
    assertEquals(View.VISIBLE, search.bluetoothRow.getVisibility());
    assertEquals(View.GONE, search.tertiaryButton.getVisibility());
    search.skipButton.performClick(); // not offered yet: nothing happens
    assertNull(nextScreen(search));
    // 2300 ms more, 3900 ms after the tap, and the skip button is shown.
    advance(Duration.ofMillis(2300));
    assertEquals(View.VISIBLE, search.skipButton.getVisibility());
    search.skipButton.performClick();
    advance(Duration.ofSeconds(1));
    Intent main = shadowOf(search).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // This path opens the main screen without the upgrade-overlay extra.
    assertTrue(!main.hasExtra("showUpgradeOverlay"));
  }
}
