package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.backend.BackendServer;

/** Registering the headband from the profile's device row, against the local back end. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

  private BackendServer backend;
  /**
   * The uid signed in by setUp; tearDown and primary() use it to find that user's device document.
   */
  private String uid;

  @Before
  public void setUp() throws Exception {
    // Clears the UserManager singleton so that no user cached by an earlier test carries over.
    UserManager.instance = null;
    backend = BackendServer.startAndPointApp(0);
    FirebaseAuth auth = FirebaseAuth.getInstance();
    auth.signInWithCredential(GoogleAuthProvider.getCredential("id-token-device", null));
    uid = auth.getCurrentUser().getUid();
  }

  @After
  public void tearDown() {
    // Deleted through the current uid and then idled, so the delete's completion runs before the
    // server stops and the next test opens on the empty form.
    FirebaseFirestore.getInstance().collection("users").document(uid).collection("devices").document("primary").delete();
    shadowOf(Looper.getMainLooper()).idle();
    backend.stop();
    MainScreenStarter.forgetSession();
  }

  /**
   * The screen is reached through the profile row rather than built directly, so it receives the
   * Intent and extras that the row's click really sends.
   */
  private DeviceManagementActivity openFromProfile() {
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    profile.findViewById(R.id.profile_devices_row).performClick();
    Intent intent = shadowOf(profile).getNextStartedActivity();
    DeviceManagementActivity devices = Robolectric.buildActivity(DeviceManagementActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return devices;
  }

  /** Lets the activity's one worker thread finish what was handed to it, then runs what it posted. */
  private static void finishWork(DeviceManagementActivity devices) throws Exception {
    // An empty task queued behind the save and awaited, so the save has finished; the idle then
    // applies what it posted to the main thread.
    devices.executor.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<TextView> texts(View v, List<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    return out;
  }

  /**
   * Returns the first view with exactly this text and throws otherwise, so a call whose result is
   * ignored is still an assertion that the text is shown.
   */
  private static TextView withText(DeviceManagementActivity devices, String text) {
    for (TextView t : texts(devices.contentLayout, new ArrayList<>())) {
      if (text.equals(t.getText().toString())) return t;
    }
    throw new AssertionError("no view shows " + text);
  }

  /**
   * A one-element array carries the snapshot out of the listener, which runs only once the looper
   * is idled; if it has not run, the result is null.
   */
  private static DocumentSnapshot primary(String uid) {
    DocumentSnapshot[] got = new DocumentSnapshot[1];
    FirebaseFirestore.getInstance().collection("users").document(uid).collection("devices").document("primary")
        .get().addOnSuccessListener(s -> got[0] = s);
    shadowOf(Looper.getMainLooper()).idle();
    return got[0];
  }

  @Test
  public void newUserRegistersTheHeadbandAndSeesItsStatus() throws Exception {
    DeviceManagementActivity devices = openFromProfile();
    List<TextView> form = texts(devices.contentLayout, new ArrayList<>());
    EditText serial = null;
    // The serial field is taken to be the last EditText that is still empty when the form opens.
    for (TextView t : form) if (t instanceof EditText && t.getText().length() == 0) serial = (EditText) t;
    serial.setText("SN-0042");
    withText(devices, devices.getString(R.string.save)).performClick();
    finishWork(devices);

    withText(devices, devices.getString(R.string.device_status_connected));
    withText(devices, "Nimbus");
    withText(devices, "SN-0042");
    DocumentSnapshot stored = primary(uid);
    assertEquals("active", stored.getString("status"));
    assertEquals("SN-0042", stored.getString("serial"));

    // Opened again, the screen shows the stored device; removing it after the confirmation
    // deletes the record and brings the form back.
    DeviceManagementActivity again = openFromProfile();
    // Removal goes through a confirmation dialog, which this test confirms with the dialog's
    // negative button.
    withText(again, again.getString(R.string.settings_remove)).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(primary(uid).exists());
    assertEquals(again.getString(R.string.device_removed), ShadowToast.getTextOfLatestToast());
    withText(again, again.getString(R.string.save));
  }

  @Test
  public void registrationErrorsKeepTheFormUsable() throws Exception {
    DeviceManagementActivity devices = openFromProfile();
    TextView save = withText(devices, devices.getString(R.string.save));
    // An empty serial is refused before anything is sent.
    save.performClick();
    // The empty serial is rejected with a toast, and the button stays enabled for another try.
    assertEquals(devices.getString(R.string.device_fields_required), ShadowToast.getTextOfLatestToast());
    assertTrue(save.isEnabled());

    // A serial another account has activated: the server's message, and the button back.
    FirebaseAuth.getInstance().signOut();
    // A second account registers SN-TAKEN so that the back end holds that serial; its local device
    // document is then deleted so that only the server-side activation remains.
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token-other", null));
    String otherUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    DeviceManagementActivity other = openFromProfile();
    EditText otherSerial = null;
    for (TextView t : texts(other.contentLayout, new ArrayList<>())) {
      if (t instanceof EditText && t.getText().length() == 0) otherSerial = (EditText) t;
    }
    otherSerial.setText("SN-TAKEN");
    withText(other, other.getString(R.string.save)).performClick();
    finishWork(other);
    FirebaseFirestore.getInstance().collection("users").document(otherUid).collection("devices").document("primary").delete();

    FirebaseAuth.getInstance().signOut();
    // Back to the first account, whose devices screen from earlier is reused.
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token-device", null));
    EditText serial = null;
    for (TextView t : texts(devices.contentLayout, new ArrayList<>())) {
      if (t instanceof EditText && t.getText().length() == 0) serial = (EditText) t;
    }
    serial.setText("SN-TAKEN");
    save.performClick();
    finishWork(devices);
    // After the server refuses, the button is enabled again, an error dialog is showing, and
    // nothing is stored for this user.
    assertTrue(save.isEnabled());
    AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertFalse(primary(uid).exists());
  }
}
