/*
 * Opens SupportActivity the way the profile's help row does and checks its intents. The site
 * button starts a view intent. Feedback is trimmed and sent as a mail intent wrapped in a chooser,
 * and blank feedback shows a hint and starts nothing. tearDown forgets any session the profile
 * screen set up.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The support screen, opened from the profile's help row. */
@RunWith(RobolectricTestRunner.class)
public class SupportFeedbackTest {

  @After
  public void tearDown() {
    MainScreenStarter.forgetSession();
  }

  /**
   * The support screen is built from the intent the help row started, not opened directly.
   */
  private SupportActivity openFromProfile() {
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    profile.findViewById(R.id.row_help).performClick();
    return Robolectric.buildActivity(SupportActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
  }

  @Test
  public void feedbackGoesToAMailAppAndTheSiteOpensInABrowser() {
    SupportActivity support = openFromProfile();
    // The site button starts an ACTION_VIEW intent whose data is the support page address.
    support.findViewById(R.id.btn_support_site).performClick();
    Intent site = shadowOf(support).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    assertEquals("https://www.sleep-support.example/support", site.getDataString());

    ((EditText) support.findViewById(R.id.feedback_input)).setText("  The alarm is too quiet  ");
    // The surrounding spaces are trimmed from the text. The chooser wraps an ACTION_SENDTO mailto
    // intent carrying the text and the feedback subject.
    support.findViewById(R.id.btn_send_feedback).performClick();
    Intent chooser = shadowOf(support).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:hello@mail.example", mail.getDataString());
    assertEquals("The alarm is too quiet", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(support.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  @Test
  public void blankFeedbackIsNotSentAndBackCloses() {
    SupportActivity support = openFromProfile();
    ((EditText) support.findViewById(R.id.feedback_input)).setText("   ");
    support.findViewById(R.id.btn_send_feedback).performClick();
    assertEquals(support.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(support).getNextStartedActivity());
    support.findViewById(R.id.btn_support_back).performClick();
    assertEquals(true, support.isFinishing());
  }
}
