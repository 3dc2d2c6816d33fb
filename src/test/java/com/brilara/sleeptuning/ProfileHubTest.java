/*
 * Drives the profile screen through its header, menu rows, record export and clearing, language
 * choice and account deletion. Each test starts from a guest session reached through the main
 * screen's profile tab. Setup clears the UserManager singleton and signs out of Firebase so that
 * each test begins signed out. Dialogs are picked up as ShadowDialog's latest dialog, and the main
 * looper is idled after button presses so posted callbacks run before the assertions.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile hub, opened from the main screen's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHubTest {

  @Before
  public void freshInstall() {
    // Nulling the cached instance makes getInstance build a new session instead of reusing one
    // left by an earlier test.
    UserManager.instance = null;
    FirebaseAuth.getInstance().signOut();
  }

  @After
  public void tearDown() {
    // Runs after every test, failed ones included, so the session opened through MainScreenStarter
    // is forgotten before the next setup.
    MainScreenStarter.forgetSession();
  }

  private static void idle() {
    MainScreenStarter.idle();
  }

  /** Guest sign-in, main screen, then the profile tab of the bottom navigation. */
  private ProfileActivity openProfile() {
    // The profile tab starts ProfileActivity through an intent, so the intent is captured and
    // built into a real activity with setup, which runs create, start and resume.
    MainActivity main = MainScreenStarter.openAsGuest();
    main.findViewById(R.id.nav_profile).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    // Idling after setup lets anything the screen posted while starting run before callers read
    // its views.
    idle();
    return profile;
  }

  private static String text(ProfileActivity profile, int id) {
    return ((TextView) profile.findViewById(id)).getText().toString();
  }

  private static AlertDialog latestDialog() {
    // The cast expects dialogs built with the AppCompat builder; a platform dialog here would fail
    // with ClassCastException.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void guestSeesHeaderAndLogsOutThroughTheAccountLine() {
    ProfileActivity profile = openProfile();
    // Expected guest header: the name Guest, a fixed subtitle ID, the member card shown and the
    // guest card hidden, language Auto, the generic devices subtitle and a version line.
    assertEquals("Guest", text(profile, R.id.profile_name));
    assertEquals("ID: AK-UNKNOWN", text(profile, R.id.profile_subtitle));
    assertEquals(View.VISIBLE, profile.findViewById(R.id.card_member).getVisibility());
    assertEquals(View.GONE, profile.findViewById(R.id.card_guest).getVisibility());
    assertEquals("Auto", text(profile, R.id.text_language_value));
    assertEquals(profile.getString(R.string.profile_devices_sub), text(profile, R.id.text_device_count));
    assertTrue(text(profile, R.id.text_version).startsWith("Version "));

    // Tapping the subtitle opens the account dialog; its positive button logs out, and its
    // negative button leads to account deletion in the last test.
    profile.findViewById(R.id.profile_subtitle).performClick();
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    // Logout starts login, shows a toast, finishes the hub and leaves the session unauthenticated.
    Intent login = shadowOf(profile).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
    assertTrue(profile.isFinishing());
    UserManager session = UserManager.getInstance(profile);
    assertTrue(!session.isAuthenticated());
    // After logout the hub shows the signed-out header.
    ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    // A hub built with no intent after logout shows the guest card and guest name, the reverse of
    // the header above.
    assertEquals(View.VISIBLE, again.findViewById(R.id.card_guest).getVisibility());
    assertEquals(again.getString(R.string.profile_guest_name), text(again, R.id.profile_name));
  }

  @Test
  public void menuRowsOpenTheirScreens() {
    ProfileActivity profile = openProfile();
    // rows and screens are parallel arrays, so the row at index i must start the screen at index
    // i; privacy and about share one screen, and help and feedback share another. Only element 0
    // of each one-element row array is read.
    int[][] rows = {
        {R.id.row_privacy}, {R.id.row_about}, {R.id.row_help}, {R.id.row_feedback},
        {R.id.profile_devices_row}, {R.id.card_member}, {R.id.row_messages}};
    Class<?>[] screens = {
        AboutPrivacyActivity.class, AboutPrivacyActivity.class, SupportActivity.class, SupportActivity.class,
        DeviceManagementActivity.class, UserManagementActivity.class, MessagesActivity.class};
    for (int i = 0; i < rows.length; i++) {
      profile.findViewById(rows[i][0]).performClick();
      // getNextStartedActivity consumes the intent, so each pass sees only the activity its own
      // click started.
      assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
    // The rating row starts a market: URI for the app's own package rather than an activity class.
    profile.findViewById(R.id.row_rate_app).performClick();
    assertEquals("market://details?id=" + profile.getPackageName(),
        shadowOf(profile).getNextStartedActivity().getDataString());
  }

  @Test
  public void localRecordsAreExportedThenCleared() throws Exception {
    ProfileActivity profile = openProfile();
    profile.findViewById(R.id.row_export_data).performClick();
    // With no reports folder yet, export only shows a toast and writes nothing.
    assertEquals("No records to export", ShadowToast.getTextOfLatestToast());

    File reports = new File(profile.getExternalFilesDir(null), "reports");
    reports.mkdirs();
    Files.write(new File(reports, "r1.json").toPath(), "{\"score\":81}".getBytes(StandardCharsets.UTF_8));
    // The unparseable file checks that export skips invalid content: only one report is exported,
    // while clearing later counts both files.
    Files.write(new File(reports, "broken.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
    profile.findViewById(R.id.row_export_data).performClick();
    // Exactly one export file is expected; its JSON holds a reports array with the valid record
    // and the nickname Guest.
    File[] exports = profile.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
    assertEquals(1, exports.length);
    JSONObject export = new JSONObject(new String(Files.readAllBytes(exports[0].toPath()), StandardCharsets.UTF_8));
    assertEquals(1, export.getJSONArray("reports").length());
    assertEquals(81, export.getJSONArray("reports").getJSONObject(0).getInt("score"));
    assertEquals("Guest", export.getString("nickname"));

    profile.findViewById(R.id.row_clear_records).performClick();
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Clearing counts every file in reports, the invalid one too, so the toast says 2 and the
    // folder is left empty.
    assertEquals("2 records deleted", ShadowToast.getTextOfLatestToast());
    assertEquals(0, reports.listFiles().length);
  }

  @Test
  public void languageChoiceIsStoredAndRestartsTheApp() {
    ProfileActivity profile = openProfile();
    profile.findViewById(R.id.row_language).performClick();
    AlertDialog dialog = latestDialog();
    // Position 1 of the language list is expected to store the code en under app_language in
    // aika_language_prefs.
    dialog.getListView().performItemClick(null, 1, 1);
    idle();

    assertEquals("en", profile.getSharedPreferences("aika_language_prefs", 0).getString("app_language", null));
    Intent restart = shadowOf(profile).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    // The restart opens MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so the old task goes, and the
    // hub finishes as well.
    assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertTrue(profile.isFinishing());
  }

  @Test
  public void deleteAccountDeletesTheFirebaseUserOrSignsOutWithoutOne() {
    // Without a Firebase account (a guest) there is nothing to delete: the user is signed out.
    ProfileActivity profile = openProfile();
    // The account dialog's negative button opens a confirmation dialog, whose positive button
    // confirms the deletion.
    profile.findViewById(R.id.profile_subtitle).performClick();
    latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    Dialog confirm = ShadowDialog.getLatestDialog();
    ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // A guest has no Firebase user to delete, so the test expects the credentials_incorrect toast
    // and a move to login.
    assertEquals(profile.getString(R.string.credentials_incorrect), ShadowToast.getTextOfLatestToast());
    assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

    // With a Firebase account, the account is deleted and the session ends.
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token-delete", null));
    // Signing in with a credential before opening the hub makes a Firebase user current, although
    // openProfile still enters through openAsGuest.
    ProfileActivity signedIn = openProfile();
    signedIn.findViewById(R.id.profile_subtitle).performClick();
    latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // After confirmation no Firebase user remains, the toast reports the deletion and login is
    // started.
    assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    assertEquals("Account deleted", ShadowToast.getTextOfLatestToast());
    assertEquals(LoginActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
  }
}
