/*
 * Opens MorningPageActivity with a chosen count of completed guides and checks its timed fade-in
 * and where each tappable text leads. Frames are paused so the fade only moves when advance moves
 * the clock. open writes the count to preferences before setup, because the page reads it as it is
 * built. The count decides which hints appear: with 1 there is no upgrade hint, with 3 there is
 * one.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.GuideFlowTest.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The morning page fades its texts in and leads to the experience post, the guide or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MorningPageTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void framesFollowTheClock() {
    ShadowChoreographer.setPaused(true);
  }

  /**
   * commit writes synchronously, so the count is in place before the activity is created.
   */
  private MorningPageActivity open(long guidesCompleted) {
    app.getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE).edit()
        .putLong("count_guide_completed", guidesCompleted).commit();
    return Robolectric.buildActivity(MorningPageActivity.class).setup().get();
  }

  @Test
  public void textsFadeInAndContinueOpensTheExperiencePost() {
    MorningPageActivity page = open(1);
    assertTrue(app.getSharedPreferences("aika_session_v1", Context.MODE_PRIVATE).getBoolean("morning_shown", false));
    // Alpha 0 at the start: the title is fully transparent until the fade runs.
    assertEquals(0, Color.alpha(page.titleView.getCurrentTextColor()));
    // Six seconds covers the whole fade, after which the title is fully opaque.
    advance(Duration.ofSeconds(6));
    assertEquals(255, Color.alpha(page.titleView.getCurrentTextColor()));
    assertTrue(Color.alpha(page.continueButton.getCurrentTextColor()) > 200);
    assertNull(page.upgradeHintView);

    page.continueButton.performClick();
    assertEquals(RecordActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    assertTrue(page.isFinishing());
    page.hintView.performClick(); // only the first tap counts
    // null means no second activity was recorded after the first tap.
    assertNull(shadowOf(page).getNextStartedActivity());
  }

  @Test
  public void bodyOpensTheGuideHintTheMainScreenAndTheUpgradeHintItsOverlay() {
    MorningPageActivity body = open(0);
    // The guide starts between 700 and 900 ms after the tap: nothing has started at 700, and the
    // guide has by 900.
    body.bodyView.performClick();
    advance(Duration.ofMillis(700));
    assertNull(shadowOf(body).getNextStartedActivity());
    advance(Duration.ofMillis(200));
    assertEquals(GuideFlowActivity.class.getName(), shadowOf(body).getNextStartedActivity().getComponent().getClassName());

    MorningPageActivity hint = open(0);
    hint.hintView.performClick();
    advance(Duration.ofSeconds(1));
    Intent main = shadowOf(hint).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The plain hint opens the main screen without the upgrade overlay extra.
    assertTrue(!main.hasExtra("showUpgradeOverlay"));

    MorningPageActivity upgrade = open(3);
    upgrade.upgradeHintView.performClick();
    advance(Duration.ofSeconds(1));
    assertTrue(shadowOf(upgrade).getNextStartedActivity().getBooleanExtra("showUpgradeOverlay", false));
  }
}
