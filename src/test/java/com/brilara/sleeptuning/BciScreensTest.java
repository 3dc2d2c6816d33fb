/*
 * Tests the headband intro and entry screens with no headband present: their fade-ins, the connect
 * tap that shows the scanning state, the reconnecting status, and the skip that opens the guide.
 * Frames are paused before each test, so animations advance only when GuideFlowTest.advance moves
 * the clock. The tests that tap connect first grant the two Bluetooth permissions.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.GuideFlowTest.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The headband intro and the headband entry: connect (no headband here) or go on to the guide. */
@RunWith(RobolectricTestRunner.class)
public class BciScreensTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void framesFollowTheClock() {
    // With frames paused, they are drawn only as the clock is advanced, so each fade ends at a
    // known time.
    ShadowChoreographer.setPaused(true);
  }

  @Test
  public void introFadesInAndSkipOpensTheGuide() {
    BciIntroActivity intro = Robolectric.buildActivity(BciIntroActivity.class).setup().get();
    // 6 s is past the fade-in, so the title is fully opaque.
    advance(Duration.ofSeconds(6));
    assertEquals(255, Color.alpha(intro.titleView.getCurrentTextColor()));
    assertTrue(Color.alpha(intro.startButton.getCurrentTextColor()) > 0);
    assertEquals(app.getString(R.string.bci_intro_connect), intro.statusText.getText().toString());

    intro.startButton.performClick();
    assertEquals(GuideFlowActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    assertTrue(intro.isFinishing());
  }

  @Test
  public void introConnectWithoutHeadbandShowsTheSearch() {
    shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
    // The connect action sits on the status line's parent view, so the test clicks that and not
    // the text.
    BciIntroActivity intro = Robolectric.buildActivity(BciIntroActivity.class).setup().get();
    ((View) intro.statusText.getParent()).performClick();
    assertEquals(app.getString(R.string.bi_scanning), intro.statusText.getText().toString());
    assertEquals(Color.YELLOW, intro.statusText.getCurrentTextColor());
    // The SDK's licence check refuses the scan (AppSDK.ensureAuth): past the 15 s scan window the search stays shown
    // and the screen stays until the user skips.
    advance(Duration.ofSeconds(16));
    assertFalse(valnotix.sdk.core.util.AuthManager.isAuthorized());
    assertEquals(app.getString(R.string.bi_scanning), intro.statusText.getText().toString());
    // No screen is started while the search is shown.
    assertNull(shadowOf(intro).getNextStartedActivity());
  }

  @Test
  public void introShowsTheReconnectingTextWhenTheManagerReportsRestore() {
    BciIntroActivity intro = Robolectric.buildActivity(BciIntroActivity.class).setup().get();
    advance(Duration.ofSeconds(6));
    // RESTORE is posted, and 100 ms more lets the posted update reach the view.
    intro.bciManager.postStatus("RESTORE");
    advance(Duration.ofMillis(100));
    assertEquals(app.getString(R.string.reconnecting_headband), intro.statusText.getText().toString());
    assertEquals(Color.YELLOW, intro.statusText.getCurrentTextColor());
  }

  @Test
  public void entryConnectWithoutHeadbandShowsTheSearchAndSkipOpensTheGuide() {
    shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
    BciEntryActivity entry = Robolectric.buildActivity(BciEntryActivity.class).setup().get();
    advance(Duration.ofSeconds(5));
    assertTrue(Color.alpha(entry.actionText.getCurrentTextColor()) > 0);
    // The status line has faded in fully (72% opaque).
    assertEquals(183, Color.alpha(entry.statusText.getCurrentTextColor()));
    ((View) entry.statusText.getParent()).performClick();
    // 0xFFFFFF00 is opaque yellow, the same as Color.YELLOW, so the tap raises the faded 183 alpha
    // to full.
    assertEquals(0xFFFFFF00, entry.statusText.getCurrentTextColor());
    assertEquals(app.getString(R.string.bi_scanning), entry.statusText.getText().toString());
    advance(Duration.ofSeconds(16));
    assertEquals(app.getString(R.string.bi_scanning), entry.statusText.getText().toString());
    assertNull(shadowOf(entry).getNextStartedActivity());

    // The action text is the skip, and it opens the guide even while the search is still shown.
    entry.actionText.performClick();
    assertEquals(GuideFlowActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
  }
}
