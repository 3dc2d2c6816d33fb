/*
 * Seeds two distribution slots and their two products in Firestore, opens MainActivity with frames
 * paused, and drives slot taps through their confirm dialogs. The setup order matters: singletons
 * are reset and the neural service is bound before the activity is built, leftovers are cleared,
 * and media info is stubbed so playback has a one-minute length. One test plays a plain programme
 * and stops it with the session button. The other takes the closed-loop programme through its
 * duration picker and signal check and expects a refusal, because no headband is connected.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import app.dialog.ProgressDialogFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Starting and stopping a programme from the main screen's slots. */
@RunWith(RobolectricTestRunner.class)
public class SleepSessionTest {
  /**
   * Paths written by seed. They are deleted both in setUp and in tearDown.
   */
  private final List<String> seeded = new ArrayList<>();
  private MainActivity main;

  @Before
  public void setUp() {
    // This must come before the activity is built, or the main screen's endless animations keep
    // idling forever; it also clears the per-process singletons.
    ScreenTestSupport.pauseFrames();
    // Binding first registers the created service for the component name, so the main screen's
    // bindService reaches this instance.
    ScreenTestSupport.bindNeuralService();
    // The list is still empty here, so this call deletes nothing and only resets the programme
    // pool repository.
    ScreenTestSupport.clearSeeded(seeded);
    // The device's media player: the bundled music lasts a minute.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // Keys and values alternate in seed. Integers are given as long, the type Firestore reads
    // integer fields back as.
    ScreenTestSupport.seed(seeded, "distribution_slots/s1", "appId", "sleep_tuning", "slotNumber", 1L,
        "currentProductId", "p_calm");
    ScreenTestSupport.seed(seeded, "distribution_slots/s2", "appId", "sleep_tuning", "slotNumber", 2L,
        "currentProductId", "p_deep");
    ScreenTestSupport.seed(seeded, "product_pool/calm", "product_id", "p_calm", "name", "Calm Night",
        "description", "Soft noise");
    // p_deep is the closed-loop programme that sits in slot 2 and is used by the second test.
    ScreenTestSupport.seed(seeded, "product_pool/deep", "product_id", "p_deep", "name", "Deep Loop",
        "is_closed_loop", true, "closed_loop_type", 1L, "handoff_preset", "quick");
    // settle runs five 100 ms frames, letting the Firestore slot and product results reach the
    // screen.
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ScreenTestSupport.settle();
  }

  @After
  public void tearDown() {
    ScreenTestSupport.clearSeeded(seeded);
  }

  /**
   * Confirms whatever alert dialog the slot tap opened and returns it so callers can check its
   * title. Any dialog that follows becomes the new latest alert dialog.
   */
  private AlertDialog tapSlotAndConfirm(int slotId) {
    main.findViewById(slotId).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ScreenTestSupport.settle();
    return dialog;
  }

  @Test
  public void programmeFromSlotPlaysAndTheSessionButtonStopsIt() {
    AlertDialog dialog = tapSlotAndConfirm(R.id.optSlot1);
    assertEquals("Calm Night", shadowOf(dialog).getTitle().toString());
    SleepSessionController controller = main.tuningController;
    assertEquals("Calm Night", controller.activeProgram.name);
    assertTrue(controller.mediaPlayer.isPlaying());
    // The session start records the active mode in aika_prefs under current_mode.
    assertEquals("calm_night", main.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).getString("current_mode", null));

    // Stopping clears both the active programme and the media player, and the toast names the
    // programme that stopped.
    main.findViewById(R.id.btn_session).performClick();
    ScreenTestSupport.settle();
    assertNull(controller.activeProgram);
    assertNull(controller.mediaPlayer);
    assertEquals(main.getString(R.string.program_stopped, "Calm Night"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void closedLoopProgrammeChecksTheSignalAndRefusesWithoutHeadband() {
    tapSlotAndConfirm(R.id.optSlot2);
    // The duration picker: 1 h 30 min.
    AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.duration_dialog_title, "Deep Loop"), shadowOf(picker).getTitle().toString());
    // In the picker's root layout, child 2 is the row of pickers. Setting hours to 1 and minute
    // index 6 gives the 90 minutes checked below.
    LinearLayout pickers = (LinearLayout) ((LinearLayout) shadowOf(picker).getView()).getChildAt(2);
    ((NumberPicker) pickers.getChildAt(0)).setValue(1);
    ((NumberPicker) pickers.getChildAt(2)).setValue(6);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ScreenTestSupport.settle();

    // Confirming the duration opens the signal check fragment tagged EegQualityCheck, and its
    // listener carries the chosen 90 minutes.
    ProgressDialogFragment check = (ProgressDialogFragment) main.getSupportFragmentManager().findFragmentByTag("EegQualityCheck");
    assertNotNull(check);
    assertEquals(90, check.listener.extra);
    // A good signal leads to the pending state, which starts the session 800 ms later.
    ProgressDialogFragment.showPendingState(check);
    // Two settles add up to one second of frames, covering the 800 ms delay before the session
    // start is tried.
    ScreenTestSupport.settle();
    ScreenTestSupport.settle();
    // With no headband connected, the start is refused: a toast, no active or running programme,
    // no activity started, and no sleep controller on the service.
    assertEquals(main.getString(R.string.headband_not_connected_start), ShadowToast.getTextOfLatestToast());
    assertNull(main.tuningController.activeProgram);
    assertFalse(main.tuningController.running);
    assertNull(shadowOf(main).getNextStartedActivity());
    assertSame(null, main.neuralService.sleepController);
  }
}
