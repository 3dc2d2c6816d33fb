/*
 * Drives the stimulus-control screen under Robolectric, starting it from the hub tile. Diary
 * nights are saved through SleepDiaryRepository for a signed-in user, and the test then checks the
 * recommended sleep window, the efficiency statistics, the bedtime reminder's alarm and
 * notification, and the twenty-minute get-out-of-bed timer. Each scenario signs in its own user
 * before logging nights, so each screen's figures come from that user's nights alone. The @After
 * hook signs out, so the shared FirebaseAuth instance starts the next test with no user.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;
import app.torvebex.ui.DiaryEntry;
import app.torvebex.ui.SleepDiaryRepository;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Stimulus control / sleep-restriction schedule and the bedtime reminder, from the hub. */
@RunWith(RobolectricTestRunner.class)
public class StimulusControlTest {

  /**
   * Sign-in state lives in the FirebaseAuth singleton, so without this a later test would inherit
   * this test's user and diary.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  /** Logs nights through the diary's own repository: bed at 00:00, asleep after latency, up at out. */
  private static void nights(int count, int latencyMin, String out) {
    // Every night has the same shape: in bed at 00:00, asleep latencyMin minutes later, up at out.
    for (int i = 0; i < count; i++) {
      DiaryEntry e = new DiaryEntry();
      // The day is one digit appended to a fixed prefix, so the helper only yields distinct
      // well-formed dates for counts up to nine.
      e.dateStr = "2026-12-0" + (i + 1);
      e.bedTime = "00:00";
      // The onset is zero-padded minutes after midnight, e.g. latency 30 gives "00:30".
      e.onsetTime = String.format("00:%02d", latencyMin);
      e.wakeTime = out;
      SleepDiaryRepository.saveSleepDiary(RuntimeEnvironment.getApplication(), e);
    }
    // Runs after every save so the stored nights are in place before a screen is opened to read
    // them.
    idle();
  }

  private static String text(TextView v) {
    return v.getText().toString();
  }

  @Test
  public void scheduleFromTheDiaryAndADailyReminderBeforeBedtime() {
    signIn("stimulus-user");
    // Each night is 420 min in bed (00:00 to 07:00) and 390 min asleep (00:30 to 07:00); 390 / 420
    // = 92.9 %, shown as 93.
    nights(5, 30, "07:00"); // 390 of 420 min asleep: 93%
    Intent toStimulus = fromHub(R.id.tile_stimulus);
    assertStarts(StimulusControlActivity.class, toStimulus);
    StimulusControlActivity screen = open(StimulusControlActivity.class, toStimulus);
    // The 390-minute average sleep is laid back from the 07:00 wake time to start at 00:30, and at
    // 93 % the advice is to expand.
    assertEquals("00:30 → 07:00 " + screen.getString(R.string.stim_dir_expand), text(screen.recommendationText));
    // The arguments are 6 h 30 min average sleep, 5 nights, 93 % efficiency and 390 minutes.
    assertEquals(screen.getString(R.string.stim_current_avg, 6, 30, 5, 93, 390), text(screen.statsText));

    Switch reminder = screen.findViewById(R.id.switchBedtimeReminder);
    // The first click switches the reminder on, which both relabels the row and schedules the
    // alarm checked below.
    reminder.performClick();
    // 00:00 is thirty minutes ahead of the 00:30 window start; the label also repeats the window
    // itself.
    assertEquals(screen.getString(R.string.reminder_daily_at, "00:00", "00:30", "07:00"),
        text(screen.findViewById(R.id.reminderSubLabel)));
    Context app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The alarm repeats once a day rather than firing a single time.
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
    // The alarm's PendingIntent targets BedtimeReminderReceiver, which is what lets firing it
    // reach that receiver.
    assertEquals(BedtimeReminderReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    // The alarm goes off: the manifest's receiver posts the reminder.
    alarms.fireAlarm(alarm);
    idle();
    List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    // Exactly one notification is posted, and its text carries the same 00:30 → 07:00 window.
    assertEquals(1, posted.size());
    assertEquals(app.getString(R.string.bedtime_reminder_text, "00:30", "07:00"),
        posted.get(0).extras.getString(Notification.EXTRA_TEXT));

    // A second click switches the reminder off: the alarm is cancelled and the label goes back to
    // the invitation text.
    reminder.performClick();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(screen.getString(R.string.reminder_invite), text(screen.findViewById(R.id.reminderSubLabel)));
  }

  @Test
  public void sleepWindowFollowsTheAverageEfficiency() {
    // 5 nights at 270 of 330 min (82%): shrink, and the window never goes under 300 min.
    signIn("srt-shrink");
    // 330 min in bed (00:00 to 05:30) and 270 min asleep give 270 / 330 = 81.8 %, shown as 82.
    nights(5, 60, "05:30");
    StimulusControlActivity screen = open(StimulusControlActivity.class, fromHub(R.id.tile_stimulus));
    // The window is 300 minutes rather than the 270 averaged, and it ends at 07:00 even though the
    // logged nights end at 05:30, so it is anchored to the fixed wake time and not to the diary.
    assertEquals("02:00 → 07:00 " + screen.getString(R.string.stim_dir_shrink), text(screen.recommendationText));
    // The chosen direction is also stored in shared preferences under srt_direction.
    assertEquals("shrink", screen.getSharedPreferences("aika_cbti_prefs", 0).getString("srt_direction", null));

    // A new fixed wake time moves the window with it; a malformed one is refused.
    screen.wakeTimeInput.setText("7:30");
    // The btn15MinLog button submits the typed wake time; "7:30" has a one-digit hour and is
    // refused with a toast.
    screen.findViewById(R.id.btn15MinLog).performClick();
    assertEquals(screen.getString(R.string.fixed_wake_time_invalid), ShadowToast.getTextOfLatestToast());
    screen.wakeTimeInput.setText("06:30");
    screen.findViewById(R.id.btn15MinLog).performClick();
    idle();
    // With the wake time at 06:30 the same 300-minute window moves back by half an hour and starts
    // at 01:30.
    assertEquals("01:30 → 06:30 " + screen.getString(R.string.stim_dir_shrink), text(screen.recommendationText));

    // 5 nights at 360 of 405 min (89%): maintain.
    FirebaseAuth.getInstance().signOut();
    signIn("srt-maintain");
    // 405 min in bed and 360 min asleep give 88.9 %, shown as 89.
    nights(5, 45, "06:45");
    StimulusControlActivity maintain = open(StimulusControlActivity.class, fromHub(R.id.tile_stimulus));
    // The 360-minute window still ends at the 06:30 entered above, even after switching users.
    assertEquals("00:30 → 06:30 " + maintain.getString(R.string.stim_dir_maintain), text(maintain.recommendationText));

    // Fewer than 5 nights: no schedule yet.
    FirebaseAuth.getInstance().signOut();
    signIn("srt-few");
    // Four nights fall one short of the five the screen needs before it offers a schedule.
    nights(4, 30, "07:00");
    StimulusControlActivity few = open(StimulusControlActivity.class, fromHub(R.id.tile_stimulus));
    // The need-data message receives the count of nights logged so far, here 4.
    assertEquals(few.getString(R.string.stim_need_data, 4), text(few.statsText));
  }

  @Test
  public void getOutOfBedTimerCountsDownTwentyMinutes() {
    StimulusControlActivity screen = open(StimulusControlActivity.class, fromHub(R.id.tile_stimulus));
    // No sign-in is needed: clicking the optimize button starts a twenty-minute countdown shown in
    // the header.
    screen.optimizeButton.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    // Ten minutes into twenty leaves "10:00" remaining.
    assertEquals("10:00", text(screen.headerText));
    screen.optimizeButton.performClick(); // pause
    // While paused, fifteen minutes pass without moving the countdown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    assertEquals("10:00", text(screen.headerText));
    screen.optimizeButton.performClick(); // resume
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
    // After resuming, eleven more minutes cover the ten that remained, so the timer finishes and
    // shows the wind-down text.
    assertEquals(screen.getString(R.string.stimulus_wind_down), text(screen.headerText));
    assertEquals(screen.getString(R.string.stimulus_timer_done), text(screen.optimizeButton));
    assertFalse(screen.timerRunning);
  }
}
