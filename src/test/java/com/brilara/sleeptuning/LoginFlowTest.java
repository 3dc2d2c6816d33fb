package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The login screen as NotificationBridgeActivity opens it, for a new user. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

  @Before
  public void freshInstall() {
    UserManager.instance = null;
    FirebaseAuth.getInstance().signOut();
  }

  @After
  public void tearDown() {
    MainScreenStarter.forgetSession();
  }

  private LoginActivity openLogin() {
    Context app = RuntimeEnvironment.getApplication();
    return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void guestWithTermsAcceptedGoesToMainActivity() {
    LoginActivity login = openLogin();
    ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(true);
    login.findViewById(R.id.btn_guest_login).performClick();
    idle();

    Intent next = shadowOf(login).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(login.isFinishing());
    UserManager session = UserManager.getInstance(login);
    assertTrue(session.isAuthenticated());
    assertTrue(session.getActiveUid().startsWith("GUEST_"));
    assertEquals("Guest", session.getNickname());

    // A guest reaches the main screen without the "sign in required" dialog.
    MainScreenStarter.open(next);
    assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
  }

  @Test
  public void googleSignInWithoutAnAccountStaysOnTheLoginScreen() {
    LoginActivity login = openLogin();
    ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(true);
    login.findViewById(R.id.btn_google_login).performClick();
    idle();

    ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
    assertEquals(9001, chooser.requestCode);
    assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(login).getNextStartedActivity().getAction());
    // The account chooser comes back without an account: the code's ApiException branch.
    shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
    idle();

    assertNull(shadowOf(login).getNextStartedActivity());
    assertFalse(login.isFinishing());
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
    assertFalse(UserManager.getInstance(login).isAuthenticated());
  }

  @Test
  public void bothButtonsNeedTheTermsAccepted() {
    LoginActivity login = openLogin();
    login.findViewById(R.id.btn_guest_login).performClick();
    assertEquals(login.getString(R.string.login_accept_terms), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    login.findViewById(R.id.btn_google_login).performClick();
    idle();
    assertEquals(login.getString(R.string.login_accept_terms), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(login).getNextStartedActivityForResult());
    assertFalse(UserManager.getInstance(login).isAuthenticated());
  }

  @Test
  public void signedInSessionSkipsTheLoginScreen() {
    LoginActivity first = openLogin();
    ((CheckBox) first.findViewById(R.id.cb_remember_me)).setChecked(true);
    first.findViewById(R.id.btn_guest_login).performClick();
    idle();

    LoginActivity again = openLogin();
    assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    assertTrue(again.isFinishing());
    assertNull(again.rememberBox);
  }

  @Test
  public void firebaseAccountWithAStoredProfileIsRestored() {
    FirebaseAuth auth = FirebaseAuth.getInstance();
    auth.signInWithCredential(GoogleAuthProvider.getCredential("id-token-restore", null));
    String uid = auth.getCurrentUser().getUid();
    Map<String, Object> profile = new HashMap<>();
    profile.put("aika_id", "AK-REST01");
    profile.put("name", "Mia");
    profile.put("email", "mia@mail.example");
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    db.collection("users").document(uid).set(profile);
    idle();

    LoginActivity login = openLogin();
    login.finishSignIn("Mia G", uid, "", "mia@mail.example");
    idle();

    assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    UserManager session = UserManager.getInstance(login);
    assertEquals(uid, session.getActiveUid());
    assertEquals("AK-REST01", session.getUserId());
    assertEquals("Mia", session.getNickname());
    // The FCM token request fails here (no push service), so no token is written.
    DocumentSnapshot[] stored = new DocumentSnapshot[1];
    db.collection("users").document(uid).get().addOnSuccessListener(s -> stored[0] = s);
    idle();
    assertNotNull(stored[0]);
    assertFalse(stored[0].contains("fcm_token"));
    db.collection("users").document(uid).delete();
    idle();
  }
}
