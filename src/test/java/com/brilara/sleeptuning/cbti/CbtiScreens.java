package com.brilara.sleeptuning.cbti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test plumbing for the CBT-I screens: reaching a screen the way the app does, finding views by text. */
final class CbtiScreens {

  private CbtiScreens() {
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the hub as the report screen does and clicks one tile; returns the intent that tile started. */
  static Intent fromHub(int tileId) {
    CbtiHubActivity hub = Robolectric.buildActivity(CbtiHubActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), CbtiHubActivity.class)).setup().get();
    hub.findViewById(tileId).performClick();
    idle();
    return started(hub);
  }

  static Intent started(Activity activity) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertNotNull("no activity started from " + activity.getClass().getSimpleName(), next);
    return next;
  }

  static void assertStarts(Class<? extends Activity> expected, Intent intent) {
    assertEquals(expected.getName(), intent.getComponent().getClassName());
  }

  static <T extends Activity> T open(Class<T> cls, Intent intent) {
    T activity = Robolectric.buildActivity(cls, intent).setup().get();
    idle();
    return activity;
  }

  /**
   * Runs the main looper until done holds, waiting (up to 10 s each time) for work that a
   * background thread posts to it, e.g. an answer from the chat stand-in.
   */
  static void idleUntil(java.util.function.BooleanSupplier done) {
    for (int i = 0; i < 20; i++) {
      idle();
      if (done.getAsBoolean()) return;
      ((org.robolectric.shadows.ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(10_000);
    }
    org.junit.Assert.fail("the main looper got no result");
  }

  /** Signs in a local user of its own, so each test has its own Firestore documents; returns the uid. */
  static String signIn(String token) {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
    return FirebaseAuth.getInstance().getUid();
  }

  /** The first visible view whose text is exactly text (or contains it, with contains). */
  static TextView findText(View v, String text, boolean contains) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView) {
      String t = ((TextView) v).getText().toString();
      if (contains ? t.contains(text) : t.equals(text)) return (TextView) v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        TextView found = findText(g.getChildAt(i), text, contains);
        if (found != null) return found;
      }
    }
    return null;
  }

  static TextView findText(Activity a, String text) {
    TextView found = findText(a.getWindow().getDecorView(), text, false);
    assertNotNull("no view shows \"" + text + "\"", found);
    return found;
  }
}
