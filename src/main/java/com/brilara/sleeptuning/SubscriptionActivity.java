package com.brilara.sleeptuning;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Locale;

import app.handlers.ReportFailureListener;
import app.task.TaskRunnable;
import billing.BatchResultCallback;
import ui.ActivityHolder;

/**
 * Membership plans: member/VIP tabs, a monthly/yearly toggle, the price of the chosen plan (from
 * the app_config/pricing document, monthly prices) and the card that buys it. Every button goes
 * through SubscriptionClickListener: 0 back, 1 member tab, 2 VIP tab, 3 monthly, 4 yearly, 5 the
 * purchase card.
 */
public class SubscriptionActivity extends BaseActivity {

    public BillingFlow billingManager;
    public boolean isVip;
    public boolean isYearly;
    public SleepThresholds pricing = new SleepThresholds();
    public View manageCard;
    public TextView footerText;
    public TextView memberTab;
    public TextView vipTab;
    public TextView monthlyOption;
    public TextView yearlyOption;
    public TextView priceText;
    public TextView levelText;
    public TextView manageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        billingManager = BillingFlow.getInstance(this);
        memberTab = findViewById(R.id.sub_tab_member);
        vipTab = findViewById(R.id.sub_tab_vip);
        monthlyOption = findViewById(R.id.sub_monthly);
        yearlyOption = findViewById(R.id.sub_yearly);
        priceText = findViewById(R.id.sub_price);
        levelText = findViewById(R.id.sub_level);
        manageCard = findViewById(R.id.sub_manage_card);
        manageText = findViewById(R.id.sub_manage_text);
        footerText = findViewById(R.id.sub_footer);
        findViewById(R.id.sub_back).setOnClickListener(new SubscriptionClickListener(this, 0));
        memberTab.setOnClickListener(new SubscriptionClickListener(this, 1));
        vipTab.setOnClickListener(new SubscriptionClickListener(this, 2));
        monthlyOption.setOnClickListener(new SubscriptionClickListener(this, 3));
        yearlyOption.setOnClickListener(new SubscriptionClickListener(this, 4));
        manageCard.setOnClickListener(new SubscriptionClickListener(this, 5));
        footerText.setText(R.string.subscription_subscribe);
        highlightSelectedTab();
        refreshSelection();
        // Prices arrive with FirestoreSuccessListener mode 3; a failed read keeps the defaults.
        FirebaseFirestore.getInstance().collection("app_config").document("pricing").get()
                .addOnSuccessListener(new FirestoreSuccessListener(new BatchResultCallback(this), 3))
                .addOnFailureListener(new ReportFailureListener(new ActivityHolder(this, 0), 2));
        loadMembership();
    }

    /** Reads the stored tier (users/{uid}.tier) and the owned Play subscriptions, then redraws. */
    public final void loadMembership() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            billingManager.level = 0;
            billingManager.manager.refreshState();
            refreshViews();
        } else {
            BatchResultCallback callback = new BatchResultCallback(this);
            FirebaseFirestore.getInstance().collection("users").document(user.getUid()).get()
                    .addOnSuccessListener(new SwitchingSuccessListener(0, billingManager, callback))
                    .addOnFailureListener(new SwitchingFailureListener(0, billingManager, callback));
        }
        billingManager.manager.queryPurchases(new TaskRunnable(this, 23));
    }

    public final void highlightSelectedTab() {
        select(memberTab, !isVip);
        select(vipTab, isVip);
    }

    public final void refreshSelection() {
        select(monthlyOption, !isYearly);
        select(yearlyOption, isYearly);
        refreshPlans();
        refreshViews();
    }

    /** Price of the chosen plan: the monthly price, or twelve of them for a year. */
    public final void refreshPlans() {
        double monthly = isVip ? pricing.highThreshold : pricing.lowThreshold;
        if (isYearly) {
            priceText.setText(String.format(Locale.getDefault(), getString(R.string.sub_price_yearly), monthly * 12));
        } else {
            priceText.setText(String.format(Locale.getDefault(), getString(R.string.sub_price_monthly), monthly));
        }
    }

    /** Current tier and what the card does for the chosen plan. */
    public final void refreshViews() {
        BillingFlow flow = billingManager;
        int level = flow.membership.isActive() ? flow.tier : 0;
        levelText.setText(getString(R.string.sub_current_level,
                getString(level == 3 ? R.string.sub_level_vip : level == 2 ? R.string.sub_level_member
                        : level == 1 ? R.string.sub_level_registered : R.string.sub_level_guest)));
        int planLevel = isVip ? 3 : 2;
        if (flow.purchaseState.isActive() && flow.membershipLevel == 3) {
            manageText.setText(R.string.sub_manage);
        } else if (level >= planLevel) {
            manageText.setText(R.string.sub_current_plan);
        } else {
            manageText.setText(R.string.sub_subscribe);
        }
    }

    private static void select(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(selected ? Color.parseColor("#020810") : Color.parseColor("#808B96"));
        view.setBackgroundColor(selected ? Color.parseColor("#00FBFF") : Color.TRANSPARENT);
    }
}
