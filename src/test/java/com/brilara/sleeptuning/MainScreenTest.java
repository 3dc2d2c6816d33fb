/*
 * Drives MainActivity under Robolectric with frames paused, so the screen's endless animations
 * only move when the test moves the clock. setUp binds a NeuralForegroundService before any screen
 * is built. Most tests then reach the screen the way a user does: openAsGuest signs in through
 * LoginActivity's guest button and replays the intent that button started. The tests check what
 * the screen shows, which service instance it holds, where the bottom navigation leads, how live
 * packets and the headband indicator change its state, and how the upgrade overlay opens and
 * closes.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main sleep-tuning screen, reached from the guest login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /**
   * The service whose binder the screen receives; tests compare main.neuralService against it and
   * feed packets through its listener.
   */
  private NeuralForegroundService service;

  @Before
  public void setUp() {
    ScreenTestSupport.pauseFrames();
    // Bound before any activity is built, so MainActivity's bindService is answered with this
    // instance.
    service = ScreenTestSupport.bindNeuralService();
  }

  @After
  public void tearDown() {
    // The guest sign-in stays in the per-process user singleton; the next test is a new process.
    UserManager.instance = null;
  }

  private MainActivity openAsGuest() {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(true);
    login.findViewById(R.id.btn_guest_login).performClick();
    // Lets the login's posted work run, so the start of MainActivity is recorded before it is read
    // back.
    idle();
    Intent next = shadowOf(login).getNextStartedActivity();
    // Fails here, rather than later at a view lookup, if the guest button led anywhere but the
    // main screen.
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // The recorded intent is replayed by hand, because Robolectric records a started activity but
    // does not launch it.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    idle();
    return main;
  }

  @Test
  public void guestLoginShowsDeviceStatusSlotsAndBottomNav() {
    MainActivity main = openAsGuest();
    // Signed in as guest: no sign-in dialog; the headband is not connected.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(main.getString(R.string.main_tap_to_connect),
        ((TextView) main.findViewById(R.id.status_section_status)).getText().toString());
    // The neural service is started and bound.
    assertEquals(NeuralForegroundService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    // assertSame proves the screen holds the very instance bound in setUp, not a new one.
    assertSame(service, main.neuralService);
    assertTrue(main.serviceBound);
    // Nothing binds the preset buttons, so the layout leaves them out and their fade skips them.
    for (int id : MainActivity.Companion.getPresetButtonIds()) {
      // findViewById returns null for ids absent from the layout, so each preset id must be
      // missing.
      assertNull(main.findViewById(id));
    }

    main.findViewById(R.id.nav_profile).performClick();
    assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    main.findViewById(R.id.nav_feed).performClick();
    assertEquals(StatusFeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  /** A flat signal (theta and alpha both zero) leaves the live levels numbers the next packets can move. */
  @Test
  public void flatSignalKeepsTheLiveLevelsNumbers() {
    MainActivity main = openAsGuest();
    // Four packets of 125 zero samples each, 500 in all, handed straight to the service's listener
    // the way the headband SDK delivers them.
    for (int p = 0; p < 4; p++) service.listener.onRealTimeData(new float[125]);
    // Runs the main-thread work the packets posted, so the screen has seen them before
    // tertiaryIndex is read.
    idle();
    assertTrue(service.lastEventMs > 0);
    assertFalse(Float.isNaN(main.tertiaryIndex));
  }

  @Test
  public void notSignedInAsksToSignInButStillBuildsTheScreen() {
    // Built without the guest login, so no user is signed in.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    assertEquals(main.getString(R.string.sign_in_required_title), shadowOf(dialog).getTitle().toString());
    // The screen still creates its tuning controller while the sign-in dialog is up.
    assertNotNull(main.tuningController);
  }

  @Test
  public void upgradeOverlayFromEndStateLeadsToSubscriptionOrCloses() {
    // The same extra that MorningPageTest expects the morning page's upgrade hint to set.
    Intent fromEndState = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("showUpgradeOverlay", true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, fromEndState).setup().get();
    idle();
    // Posted to the content view: it shows after the first layout pass.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    assertNotNull(main.overlayView);
    // The upgrade action is found by its text, R.string.timer_left; if no view matches, findText
    // returns null and the click below throws.
    TextView upgrade = findText(main.overlayView, main.getString(R.string.timer_left));
    upgrade.performClick();
    assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    // One more second lets the overlay finish closing, after which the screen clears overlayView.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertNull(main.overlayView);
  }

  @Test
  public void headbandIndicatorTapCountsTheConnectingSeconds() {
    MainActivity main = openAsGuest();
    main.findViewById(R.id.bci_indicator).performClick();
    for (int second = 0; second < 2; second++) {
      // Two one-second steps, one count per second, so the status line must then show the expected
      // text ending in 2s.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
    assertEquals("\u8fde\u63a5\u4e2d 2s", ((TextView) main.findViewById(R.id.status_section_status)).getText().toString());
    // The tap also sets manualConnect on bleConnector.
    assertTrue(main.bleConnector.manualConnect);
  }

  /**
   * Depth-first search of the view tree for the first TextView whose text equals the given string,
   * or null if none matches; a view is checked before its children, so an outer match wins.
   */
  private static TextView findText(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        TextView found = findText(g.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
