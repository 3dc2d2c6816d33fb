/*
 * Robolectric tests of RecordActivity. Text in inputField together with a selected chip enables
 * saveButton, and saving stores the post under posts_json in the aika_experience_posts preferences
 * and shows feedback. RecordData.loadPosts reads the posts back with the newest first. Posts saved
 * by one activity are seen by the next one in the same test, so labels and feedback count those
 * earlier saves.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An experience post is saved only with text and a state chip, kept in aika_experience_posts. */
@RunWith(RobolectricTestRunner.class)
public class ExperiencePostTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private String storedJson() {
    return app.getSharedPreferences("aika_experience_posts", Context.MODE_PRIVATE).getString("posts_json", null);
  }

  @Test
  public void savedPostIsStoredFirstAndTheFeedFollows() {
    RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
    // With nothing stored, the label shows 1: it numbers the post that is about to be written.
    assertEquals(app.getString(R.string.record_count_label, 1), record.countLabel.getText().toString());
    record.inputField.setText("drifted off after the third breath");
    record.chipViews[7].performClick();
    assertTrue(record.saveButton.isEnabled());
    record.saveButton.performClick();

    List<SessionRecord> posts = RecordData.loadPosts(record);
    assertEquals(1, posts.size());
    // The post's text is kept in sessionDate and the chosen state's key in fileName.
    assertEquals("drifted off after the third breath", posts.get(0).sessionDate);
    assertEquals(RecordData.STATE_KEYS[7], posts.get(0).fileName);
    // The button disables itself once the post is saved; the skip button and feedback appear after
    // a second.
    assertFalse(record.saveButton.isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.VISIBLE, record.skipButton.getVisibility());
    assertEquals(app.getString(R.string.record_feedback_first), record.feedbackLabel.getText().toString());

    record.skipButton.performClick();
    assertEquals(StatusFeedActivity.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void saveNeedsBothTextAndAChip() {
    RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
    record.saveButton.performClick();
    // Null means that nothing was written to the preferences.
    assertEquals(null, storedJson());

    // Text made only of spaces does not count, so a selected chip alone leaves the button
    // disabled.
    record.inputField.setText("   ");
    record.chipViews[0].performClick();
    assertFalse(record.saveButton.isEnabled());
    record.saveButton.performClick();
    assertEquals(null, storedJson());

    record.inputField.setText("restless legs");
    assertTrue(record.saveButton.isEnabled());
    assertEquals(1f, record.saveButton.getAlpha(), 0f);
    record.inputField.setText("");
    assertFalse(record.saveButton.isEnabled());
    // The alpha follows the enabled state: 1 when enabled, 0.4 when disabled.
    assertEquals(0.4f, record.saveButton.getAlpha(), 0f);
  }

  @Test
  public void feedbackCountsEarlierPostsOfTheSameState() {
    RecordActivity first = Robolectric.buildActivity(RecordActivity.class).setup().get();
    first.inputField.setText("one");
    first.chipViews[2].performClick();
    first.saveButton.performClick();

    RecordActivity second = Robolectric.buildActivity(RecordActivity.class).setup().get();
    assertEquals(app.getString(R.string.record_count_label, 2), second.countLabel.getText().toString());
    second.inputField.setText("two");
    second.chipViews[2].performClick();
    second.saveButton.performClick();
    // The repeat feedback counts the posts with this state, including the one just saved: one
    // earlier plus this one gives 2.
    assertEquals(app.getString(R.string.record_feedback_repeat, 2), second.feedbackLabel.getText().toString());
    assertEquals("two", RecordData.loadPosts(second).get(0).sessionDate);
  }
}
