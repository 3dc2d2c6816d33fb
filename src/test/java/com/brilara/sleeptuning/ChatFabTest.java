/*
 * Robolectric tests of the floating chat button: a test opens SupportActivity, finds the button by
 * its view tag inside the content frame and clicks it to show the chat dialog. It then types into
 * the dialog's EditText and taps the text view showing the arrow. Before reading the dialog's
 * texts, it waits for the app's shared background executor and the main looper. A local back-end
 * server started before each test answers the send, and the second test stops that server first so
 * the send fails and the panel shows the load-failure string.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.backend.BackendServer;

/** The floating support chat that ChatFabLifecycleCallbacks adds to the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatFabTest {

  private BackendServer backend;

  @Before
  public void startBackend() throws Exception {
    // A fresh server for each test, with the app pointed at it, so every send in a test reaches a
    // server that this test controls.
    backend = BackendServer.startAndPointApp(0);
  }

  @After
  public void stopBackend() {
    // This also runs when the test has already stopped the server itself, as the
    // unreachable-back-end test does.
    backend.stop();
    MainScreenStarter.forgetSession();
  }

  /**
   * Collects every TextView in the tree, depth first, with each parent ahead of its children;
   * EditText and other TextView subclasses are included, which is how the lookups below find both
   * the input and the send control.
   */
  private static List<TextView> texts(View v, List<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    return out;
  }

  /** Lets the chat's one worker thread finish the send, then runs the reply it posted. */
  private static void finishSend() throws Exception {
    // Submitting an empty task and waiting on its future is a barrier: with one worker running
    // tasks in order, the send queued earlier has finished by then. The idle then runs the UI
    // update that the send posted to the main looper.
    UiHelpers.backgroundExecutor.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void fabOpensThePanelAndTheSupportBackEndAnswers() throws Exception {
    SupportActivity screen = Robolectric.buildActivity(SupportActivity.class).setup().get();
    // The button is not in the layout itself; it is found by its tag inside the content frame,
    // where the lifecycle callbacks attach it.
    View fab = ((ViewGroup) screen.findViewById(android.R.id.content)).findViewWithTag("aika_chat_fab_root");
    fab.performClick();
    Dialog panel = ShadowDialog.getLatestDialog();
    assertTrue(panel.isShowing());
    View root = panel.getWindow().getDecorView();

    EditText input = null;
    TextView send = null;
    // The last EditText in the tree is taken as the input and the arrow label marks the send
    // control; if either is missing, the setText or performClick below fails with a
    // NullPointerException.
    for (TextView t : texts(root, new ArrayList<>())) {
      if (t instanceof EditText) input = (EditText) t;
      if ("➤".equals(t.getText().toString())) send = t;
    }
    input.setText("My headband does not pair");
    send.performClick();
    finishSend();

    List<String> shown = new ArrayList<>();
    for (TextView t : texts(root, new ArrayList<>())) shown.add(t.getText().toString());
    // The user's own bubble and the back end's reply, which quotes the message, must both be
    // shown, and the input must be cleared after the send.
    assertTrue(shown.contains("My headband does not pair"));
    assertTrue(shown.stream().anyMatch(s -> s.startsWith("Your message is filed as support ticket #")
        && s.contains("My headband does not pair")));
    assertEquals("", input.getText().toString());
  }

  @Test
  public void noFabOnLoginAndAnUnreachableBackEndSaysSo() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertNull(((ViewGroup) login.findViewById(android.R.id.content)).findViewWithTag("aika_chat_fab_root"));

    // Stopping the server before the panel sends anything makes the request fail, which exercises
    // the panel's error path.
    backend.stop();
    SupportActivity screen = Robolectric.buildActivity(SupportActivity.class).setup().get();
    ViewGroup content = screen.findViewById(android.R.id.content);
    assertNotNull(content.findViewWithTag("aika_chat_fab_root"));
    content.findViewWithTag("aika_chat_fab_root").performClick();
    View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    EditText input = null;
    TextView send = null;
    for (TextView t : texts(root, new ArrayList<>())) {
      if (t instanceof EditText) input = (EditText) t;
      if ("➤".equals(t.getText().toString())) send = t;
    }
    input.setText("hello");
    send.performClick();
    finishSend();
    boolean failed = false;
    for (TextView t : texts(root, new ArrayList<>())) {
      // The |= keeps the flag true once any text view shows the failure string, whatever the views
      // after it show.
      failed |= screen.getString(R.string.chat_load_failed).equals(t.getText().toString());
    }
    assertTrue(failed);
    assertFalse(screen.isFinishing());
  }
}
