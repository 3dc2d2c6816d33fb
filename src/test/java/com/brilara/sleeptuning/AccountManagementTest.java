/*
 * Exercises the account screen reached from the profile's member card: nickname editing, avatar
 * picking, and the password and sign-out buttons. Each test starts from a Google-credential
 * sign-in finished through LoginActivity, which creates the users/{uid} document, and ends by
 * deleting that document and forgetting the session. Because Firestore and the screens deliver
 * results as posted callbacks, the helpers idle the main looper before any view or stored field is
 * read.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account management, opened from the profile's member card after a Firebase sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {

  private String uid;

  @Before
  public void signIn() {
    // Cleared so the user manager is rebuilt for this sign-in instead of keeping an earlier test's
    // user.
    UserManager.instance = null;
    FirebaseAuth auth = FirebaseAuth.getInstance();
    auth.signInWithCredential(GoogleAuthProvider.getCredential("id-token-account", null));
    uid = auth.getCurrentUser().getUid();
    // The sign-in ends as LoginTaskListener ends a Google sign-in: no stored profile, so an
    // account is created (users/{uid}) and the main screen follows.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.finishSignIn("Nora", uid, "", null);
    idle();
  }

  @After
  public void tearDown() {
    FirebaseFirestore.getInstance().collection("users").document(uid).delete();
    idle();
    MainScreenStarter.forgetSession();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Opens the account screen as a user would: the member card must start an intent, and that
   * intent, with whatever extras the profile added, builds the account activity. If the card
   * starts nothing, the intent is null and building fails.
   */
  private UserManagementActivity openFromProfile() {
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    profile.findViewById(R.id.card_member).performClick();
    Intent intent = shadowOf(profile).getNextStartedActivity();
    UserManagementActivity account = Robolectric.buildActivity(UserManagementActivity.class, intent).setup().get();
    idle();
    return account;
  }

  /**
   * Reads users/{uid} in step with the test: the get's success listener fills a one-element array
   * once the looper is idled, and the result is null if the read did not succeed.
   */
  private DocumentSnapshot userDoc() {
    DocumentSnapshot[] got = new DocumentSnapshot[1];
    FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(s -> got[0] = s);
    idle();
    return got[0];
  }

  @Test
  public void nicknameEditIsSavedLocallyAndInFirestore() {
    UserManagementActivity account = openFromProfile();
    assertEquals("Nora", ((TextView) account.findViewById(R.id.tv_user_nickname)).getText().toString());
    // For this account the second line shows an id beginning with AK- where an email would be.
    assertTrue(((TextView) account.findViewById(R.id.tv_user_email)).getText().toString().startsWith("AK-"));

    account.findViewById(R.id.btn_edit_nickname).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText field = findEditText(dialog.findViewById(android.R.id.content));
    field.setText("  Nora Lind  ");
    // In this dialog the negative button saves; the spaces around the typed name must be trimmed
    // in the view, the local user and Firestore alike.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();

    assertEquals("Nora Lind", ((TextView) account.findViewById(R.id.tv_user_nickname)).getText().toString());
    assertEquals("Nora Lind", UserManager.getInstance(account).getNickname());
    assertEquals("Nora Lind", userDoc().getString("nickname"));
  }

  /**
   * Depth-first search for the first EditText under v, children in index order; returns null when
   * there is none.
   */
  private static EditText findEditText(android.view.View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        EditText e = findEditText(g.getChildAt(i));
        if (e != null) return e;
      }
    }
    return null;
  }

  @Test
  public void pickedAvatarIsCopiedAndStored() throws Exception {
    UserManagementActivity account = openFromProfile();
    // A three-byte temp file stands as the picked image, and its length later shows that the copy
    // holds the same bytes.
    File picked = File.createTempFile("picked", ".jpg");
    Files.write(picked.toPath(), new byte[] {1, 2, 3});

    account.findViewById(R.id.btn_change_avatar).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    // Delivers the picker's answer as RESULT_OK with the file's Uri.
    shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    idle();

    // The copy sits in app-private files under a name keyed by uid, and both the local user record
    // and the Firestore document must point at it.
    File copy = new File(account.getFilesDir(), "avatar_" + uid + ".jpg");
    assertEquals(3, copy.length());
    assertEquals(Uri.fromFile(copy).toString(), UserManager.getInstance(account).getAvatarUri());
    assertEquals(Uri.fromFile(copy).toString(), userDoc().getString("avatarUri"));
  }

  @Test
  public void passwordResetAndSignOut() {
    UserManagementActivity account = openFromProfile();
    // A Google-linked account gets no reset mail, only the dialog that says so.
    account.findViewById(R.id.btn_change_password).performClick();
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    // No toast means no reset mail was reported as sent.
    assertEquals(null, ShadowToast.getTextOfLatestToast());

    account.findViewById(R.id.btn_logout).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    // Confirming sign-out must start the main screen, finish this one and leave the user
    // unauthenticated.
    Intent main = shadowOf(account).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(account.isFinishing());
    assertFalse(UserManager.getInstance(account).isAuthenticated());
  }
}
