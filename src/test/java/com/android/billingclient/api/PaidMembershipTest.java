/*
 * Checks that a VIP subscription the Play Store reports as owned lifts the subscription screen's
 * level above the tier stored in Firestore, writes that level back to the user document and points
 * the manage card at the Play subscription page for that product. The setup marks billing
 * available with one purchased subscription, signs in with a Google credential and stores tier
 * "member" for that uid, and the teardown undoes each of these so later tests see billing
 * unavailable and no user. The main looper is idled after the screen is built and after each
 * Firestore call, because their results arrive as posted callbacks.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.brilara.sleeptuning.BillingFlow;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SubscriptionActivity;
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

/**
 * The subscription flow with a Play Store that answers (set here, among the tests only): a paid VIP subscription
 * raises the level the app derives over the stored tier, and is written back to users/{uid}.tier.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidMembershipTest {

  private String uid;

  @Before
  public void paidPlayAccount() {
    // Reset so the billing flow is created again from the store state set below rather than reused
    // from another test.
    BillingFlow.instance = null;
    PlayStore.available = true;
    PlayStore.owned.add(new Purchase("aika_vip_yearly", BillingClient.ProductType.SUBS, Purchase.PurchaseState.PURCHASED));
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token-paid", null));
    // Kept for the document path used both in the test and in teardown.
    uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    Map<String, Object> user = new HashMap<>();
    user.put("tier", "member");
    FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
  }

  @After
  public void unpaidAgain() {
    PlayStore.available = false;
    PlayStore.owned.clear();
    BillingFlow.instance = null;
    FirebaseFirestore.getInstance().collection("users").document(uid).delete();
    // Lets the queued delete run before the sign-out that follows.
    shadowOf(Looper.getMainLooper()).idle();
    FirebaseAuth.getInstance().signOut();
  }

  @Test
  public void paidVipSubscriptionRaisesTheLevelAndOpensPlayManagement() {
    SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    // 3 pairs with the VIP text checked next, above what the stored "member" tier alone gives.
    assertEquals(3, plans.billingManager.tier);
    assertEquals("Your level: VIP", plans.levelText.getText().toString());
    assertEquals(plans.getString(R.string.sub_manage), plans.manageText.getText().toString());
    DocumentSnapshot[] got = new DocumentSnapshot[1];
    // The snapshot only arrives through the listener, so it is caught in a one-element array and
    // read after idling the looper.
    FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(s -> got[0] = s);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("vip", got[0].getString("tier"));

    plans.manageCard.performClick();
    // The manage link carries the owned product id and this app's own package name.
    assertEquals("https://play.google.com/store/account/subscriptions?sku=aika_vip_yearly&package="
        + plans.getPackageName(), shadowOf(plans).getNextStartedActivity().getDataString());
  }
}
