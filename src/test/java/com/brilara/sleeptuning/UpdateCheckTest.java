/*
 * Drives the main screen's update check through Firestore. Each test writes an app_config/latest
 * document, opens MainActivity through MainScreenStarter, and looks among the shown dialogs for
 * the one carrying the release notes. The @After step deletes that document and clears
 * UserManager.instance, so no config or user state carries into the next test.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen compares app_config/latest with 3.2.0 and offers the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

  @After
  public void clearConfig() {
    FirebaseFirestore.getInstance().collection("app_config").document("latest").delete();
    // Resetting the shared instance makes each test build its user state afresh instead of reusing
    // the one a previous test left behind.
    UserManager.instance = null;
  }

  private AlertDialog openMainWith(String latest, Boolean force) {
    Map<String, Object> config = new HashMap<>();
    config.put("latest_version", latest);
    // A null force leaves the force_update key out entirely, which is the optional-update case.
    if (force != null) config.put("force_update", force);
    config.put("release_notes", "Faster reports");
    FirebaseFirestore.getInstance().collection("app_config").document("latest").set(config);
    MainScreenStarter.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    MainScreenStarter.idle();
    // The release-notes text is what identifies the update dialog among any other dialogs the main
    // screen shows. A null result therefore means no update was offered.
    for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && d.isShowing()
          && ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals("Faster reports")) {
        return (AlertDialog) d;
      }
    }
    return null;
  }

  @Test
  public void forcedNewerVersionCanOnlyBeDownloaded() {
    // 3.10.0 must count as newer than 3.2.0, so versions are compared part by part as numbers (10
    // > 2). As plain text, "3.10.0" would sort before "3.2.0".
    AlertDialog dialog = openMainWith("3.10.0", true);
    assertEquals("Update 3.10.0 available", shadowOf(dialog).getTitle().toString());
    assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    assertFalse(shadowOf(dialog).isCancelable());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    MainScreenStarter.idle();
    Intent store = null;
    // Drains every started activity and keeps the last one, which is the store intent started by
    // the positive button.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) store = i;
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getDataString().endsWith("id=com.brilara.sleeptuning"));
  }

  @Test
  public void optionalUpdateCanBeCancelledAndOlderOrOddVersionsShowNothing() {
    AlertDialog dialog = openMainWith("3.2.1", null);
    assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    assertTrue(shadowOf(dialog).isCancelable());
    dialog.dismiss();
    assertNull("older", openMainWith("3.1.9", true));
    assertNull("same", openMainWith("3.2.0", true));
    // A suffix that makes the version non-numeric must show nothing, even with force_update set.
    assertNull("not numeric", openMainWith("3.2.0-beta", true));
  }
}
