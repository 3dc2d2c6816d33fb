/*
 * Exercises the CBT-I counselor chat against the ChatCompletionServer started before each test,
 * whose URL goes through a system property cleared afterwards. counselorOfModule walks from the
 * hub's modules tile through a module's detail card to the counselor, and bubble reads the i-th
 * message view as text. Sent messages appear at once while replies arrive asynchronously, so the
 * tests wait on the message view count.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.findText;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idleUntil;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.brilara.sleeptuning.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.chat.ChatCompletionServer;

/** The CBT-I counselor chat, opened from a module's detail screen, against the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CbtiCounselorTest {

  private ChatCompletionServer chat;

  @Before
  public void startChat() throws Exception {
    chat = ChatCompletionServer.startAndPointApp(0);
  }

  @After
  public void stopChat() {
    chat.stop();
    System.clearProperty(ChatCompletionServer.URL_PROPERTY);
  }

  /**
   * The row index is 0-based within moduleList.
   */
  private static CbtiCounselorActivity counselorOfModule(int row) {
    CbtiModulesActivity list = open(CbtiModulesActivity.class, fromHub(R.id.tile_modules));
    list.moduleList.getChildAt(row).performClick();
    CbtiModuleDetailActivity detail = open(CbtiModuleDetailActivity.class, started(list));
    // The card under the module's action (its title and subtitle sit in an inner layout).
    ((View) findText(detail, detail.getString(R.string.cognitive_report_card_title)).getParent().getParent()).performClick();
    Intent toCounselor = started(detail);
    assertStarts(CbtiCounselorActivity.class, toCounselor);
    return open(CbtiCounselorActivity.class, toCounselor);
  }

  private static String bubble(CbtiCounselorActivity c, int i) {
    return ((TextView) c.messageList.getChildAt(i)).getText().toString();
  }

  @Test
  public void sentMessageGetsTheCounselorsReply() {
    CbtiCounselorActivity counselor = counselorOfModule(2);
    // The first bubble is the greeting, which names the opened module's title.
    assertEquals(counselor.getString(R.string.cbti_counselor_greeting_module, counselor.module.title), bubble(counselor, 0));

    counselor.input.setText("I lie awake for hours worrying");
    counselor.findViewById(R.id.btn_send).performClick();
    assertEquals("I lie awake for hours worrying", bubble(counselor, 1));
    assertEquals("", counselor.input.getText().toString());
    // Three views means the greeting, the user's message and the reply.
    idleUntil(() -> counselor.messageList.getChildCount() == 3);
    // The assertion message shows the actual reply when the prefix check fails.
    assertTrue(bubble(counselor, 2), bubble(counselor, 2).startsWith("You said: \"I lie awake for hours worrying\""));

    // The IME's send action sends too; the answer follows the whole conversation.
    counselor.input.setText("What about naps?");
    counselor.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    idleUntil(() -> counselor.messageList.getChildCount() == 5);
    assertTrue(bubble(counselor, 4), bubble(counselor, 4).contains("naps"));
    // One request per message sent, two in all.
    assertEquals(2, chat.requestCount());
  }

  @Test
  public void emptyMessageSendsNothingAndErrorsAreShown() {
    CbtiCounselorActivity counselor = counselorOfModule(0);
    // Whitespace-only input counts as empty: no bubble is added and no request is made.
    counselor.input.setText("   ");
    counselor.findViewById(R.id.btn_send).performClick();
    idle();
    assertEquals(1, counselor.messageList.getChildCount());
    assertEquals(0, chat.requestCount());

    // Pointing the chat at a route the server lacks makes the request fail. The error text then
    // takes the reply's place at index 2.
    System.setProperty(ChatCompletionServer.URL_PROPERTY, chat.url().replace("/chat/completions", "/no/such/route"));
    counselor.input.setText("Hello?");
    counselor.findViewById(R.id.btn_send).performClick();
    idleUntil(() -> counselor.messageList.getChildCount() == 3);
    assertEquals(counselor.getString(R.string.cbti_counselor_error), bubble(counselor, 2));

    counselor.findViewById(R.id.btn_clear).performClick();
    assertEquals(1, counselor.messageList.getChildCount());
    // Clearing leaves exactly one entry in both the view list and the messages list.
    assertEquals(1, counselor.messages.size());
  }
}
