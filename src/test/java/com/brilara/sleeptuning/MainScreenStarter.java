package com.brilara.sleeptuning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Opens MainActivity as an intent the app built asks for. Robolectric does not run bindService
 * itself, so NeuralForegroundService is created first and its binder handed to the binding; frames
 * are drawn only when the clock moves on, since the screen's endless pulse animations would keep
 * idle() drawing frames for ever.
 */
final class MainScreenStarter {

  private MainScreenStarter() {
  }

  static MainActivity open(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    ShadowChoreographer.setPaused(true);
    NeuralForegroundService service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, NeuralForegroundService.class), service.onBind(null));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    idle();
    return main;
  }

  /**
   * Runs what is due and draws one frame: with frames paused, a window's pending layout holds the
   * other messages back until a frame is drawn.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
  }

  /** Signs in as a guest the way LoginActivity's guest button does, then opens the main screen. */
  static MainActivity openAsGuest() {
    Application app = RuntimeEnvironment.getApplication();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
    login.rememberBox.setChecked(true);
    login.findViewById(R.id.btn_guest_login).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return open(shadowOf(login).getNextStartedActivity());
  }

  /**
   * Drops the app's singletons that hold this test's application (UserManager's preferences,
   * BillingFlow's client) and the Firebase sign-in, so the next test starts as a new install.
   */
  static void forgetSession() {
    UserManager.instance = null;
    BillingFlow.instance = null;
    com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
  }
}
