/*
 * Follows the upgrade overlay on the main screen to the plans screen and checks prices, the plan
 * switch and a failing purchase, plus dismissing the overlay. setUp resets the UserManager and
 * BillingFlow singletons, signs out and seeds app_config/pricing with monthly prices; tearDown
 * deletes that document, idles, and forgets the guest session. Buttons are found by text with
 * withText, which skips labels that have no click listener.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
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
import org.robolectric.shadows.ShadowToast;

/** The upgrade overlay's button opens the plans; with no Play Store a purchase ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFlowTest {

  /**
   * Guest state with no billing singleton: the plans screen shows the Guest level and tier 0.
   */
  @Before
  public void setUp() {
    UserManager.instance = null;
    BillingFlow.instance = null;
    FirebaseAuth.getInstance().signOut();
    Map<String, Object> pricing = new HashMap<>();
    pricing.put("member_monthly_price", 19.9);
    pricing.put("vip_monthly_price", 49.9);
    FirebaseFirestore.getInstance().collection("app_config").document("pricing").set(pricing);
  }

  @After
  public void tearDown() {
    FirebaseFirestore.getInstance().collection("app_config").document("pricing").delete();
    MainScreenStarter.idle();
    MainScreenStarter.forgetSession();
  }

  /**
   * Depth-first search that returns the first clickable TextView whose text matches exactly, or
   * null if no view qualifies.
   */
  private static TextView withText(View v, String text) {
    // The button with this text (the overlay has a plain line with the same text too).
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) {
      return (TextView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView found = withText(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The main screen as EndStateRunnable opens it after a session, then the overlay's upgrade button. */
  private SubscriptionActivity openFromUpgradeOverlay() {
    // The guest session comes first. The main screen is then opened with the extra that shows the
    // overlay.
    MainScreenStarter.openAsGuest();
    MainActivity main = MainScreenStarter.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("showUpgradeOverlay", true));
    TextView upgrade = withText(main.overlayView, main.getString(R.string.timer_left));
    upgrade.performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
    // The plans screen is built from the intent the overlay started, so it gets that intent's
    // extras.
    SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
    MainScreenStarter.idle();
    return plans;
  }

  @Test
  public void plansShowPricesAndAPurchaseEndsUnpaid() {
    SubscriptionActivity plans = openFromUpgradeOverlay();
    // The member monthly price of 19.9 is shown with two decimals. For VIP yearly, 49.9 × 12 gives
    // 598.80.
    assertEquals("19.90 / month", plans.priceText.getText().toString());
    assertEquals("Your level: Guest", plans.levelText.getText().toString());
    assertEquals(plans.getString(R.string.sub_subscribe), plans.manageText.getText().toString());
    plans.findViewById(R.id.sub_tab_vip).performClick();
    plans.findViewById(R.id.sub_yearly).performClick();
    assertEquals("598.80 / year", plans.priceText.getText().toString());

    // The purchase first shows the opening text. Once the main looper has idled, the failed
    // purchase leaves tier 0 with no active purchase, restores the footer and the clickable card,
    // and starts nothing.
    plans.manageCard.performClick();
    assertEquals(plans.getString(R.string.subscription_opening), plans.footerText.getText().toString());
    MainScreenStarter.idle();

    assertEquals(plans.getString(R.string.subscription_failed), ShadowToast.getTextOfLatestToast());
    assertEquals(plans.getString(R.string.subscription_subscribe), plans.footerText.getText().toString());
    assertTrue(plans.manageCard.isClickable());
    assertEquals(0, plans.billingManager.tier);
    assertTrue(!plans.billingManager.purchaseState.isActive());
    assertNull(shadowOf(plans).getNextStartedActivity());
  }

  @Test
  public void overlayDismissKeepsTheMainScreen() {
    // The main screen is already open, so the intent with the overlay reaches it through onNewIntent.
    MainActivity main = MainScreenStarter.openAsGuest();
    assertNull(main.overlayView);
    main.onNewIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("showUpgradeOverlay", true));
    MainScreenStarter.idle();
    // The nick_tb button closes the overlay, leaving the main screen in place without starting
    // anything.
    withText(main.overlayView, main.getString(R.string.nick_tb)).performClick();
    assertNull(main.overlayView);
    assertNull(shadowOf(main).getNextStartedActivity());
  }
}
