/*
 * Seeds documents in the Firestore push_messages collection, signs in a test user and opens
 * MessagesActivity to check which messages it lists and in what order. Each seeded id is
 * remembered so clearMessages can delete it after the test. Setup and teardown both sign out, so
 * no user carries over between tests. The inbox's list, adapter, read-state preferences and empty
 * view are read after draining the main looper, which lets the Firestore callbacks land.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.CommunityTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The inbox lists sent push messages meant for the user's tier (unpaid here: the free tier), newest first. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Ids written by message(); clearMessages deletes exactly these.
   */
  private final List<String> seeded = new ArrayList<>();

  @Before
  public void signedOut() {
    FirebaseAuth.getInstance().signOut();
  }

  @After
  public void clearMessages() {
    for (String id : seeded) FirebaseFirestore.getInstance().collection("push_messages").document(id).delete();
    // Lets the delete calls' callbacks run before signing out.
    shadowOf(Looper.getMainLooper()).idle();
    FirebaseAuth.getInstance().signOut();
  }

  /**
   * Writes one message document whose title is its id, so titles() can report the visible order by
   * id; custom_uids is left out of the document when customUids is null.
   */
  private void message(String id, String target, String status, long createdSeconds, Object customUids) {
    Map<String, Object> doc = new HashMap<>();
    doc.put("title", id);
    doc.put("body", "body of " + id);
    doc.put("target", target);
    doc.put("status", status);
    // Seconds since the epoch with zero nanoseconds; the tests compare these values only by their
    // order.
    doc.put("created_at", new Timestamp(createdSeconds, 0));
    if (customUids != null) doc.put("custom_uids", customUids);
    FirebaseFirestore.getInstance().collection("push_messages").document(id).set(doc);
    seeded.add(id);
  }

  private List<String> titles(MessagesActivity inbox) {
    List<String> out = new ArrayList<>();
    // messages holds untyped elements, hence the cast to PushMessage.
    for (Object m : inbox.messages) out.add(((MessagesActivity.PushMessage) m).title);
    return out;
  }

  @Test
  public void unpaidUserSeesFreeAllAndOwnMessagesNewestFirst() throws Exception {
    // signIn returns the user's uid, which m-mine lists among its custom_uids.
    String me = signIn("inbox-reader");
    message("m-free", "free", "sent", 1_700_000_100L, null);
    message("m-all", "all", "sent", 1_700_000_300L, null);
    message("m-mine", "custom", "sent", 1_700_000_200L, Arrays.asList("someone", me));
    message("m-other", "custom", "sent", 1_700_000_250L, Arrays.asList("someone"));
    message("m-member", "tier_member", "sent", 1_700_000_400L, null);
    message("m-vip", "tier_vip", "sent", 1_700_000_500L, null);
    message("m-registered", "tier_registered", "sent", 1_700_000_450L, null);
    message("m-draft", "free", "draft", 1_700_000_600L, null);

    MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // Worked filter: kept are m-all (300), m-mine (200) and m-free (100), sorted by created_at
    // descending. m-other lacks the uid, m-draft is not sent, and the three tier_ targets are
    // dropped for an unpaid user even though they are newer.
    assertEquals(Arrays.asList("m-all", "m-mine", "m-free"), titles(inbox));
    assertEquals(3, inbox.adapter.getItemCount());
    // Showing a message records it in the aika_msg_read file under push_read_ plus its id.
    assertTrue(app.getSharedPreferences("aika_msg_read", Context.MODE_PRIVATE).getBoolean("push_read_m-free", false));
    assertEquals(View.GONE, inbox.findViewById(R.id.tv_empty).getVisibility());

    // Loaded once, the messages count as read.
    MessagesActivity again = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(((MessagesActivity.PushMessage) again.messages.get(0)).hideDivider);
  }

  @Test
  public void signedOutShowsTheGuestBannerAndEmptyInboxSaysSo() throws Exception {
    MessagesActivity guest = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    // Checked before any sign-in, right after setUp's sign-out.
    assertEquals(View.VISIBLE, guest.findViewById(R.id.guestBanner).getVisibility());

    signIn("inbox-reader");
    // The only message is aimed at a tier this user lacks, so the inbox lists nothing.
    message("m-member-only", "tier_member", "sent", 1_700_000_000L, null);
    MessagesActivity empty = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, empty.messages.size());
    assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());
    empty.findViewById(R.id.backButton).performClick();
    assertTrue(empty.isFinishing());
  }
}
