package com.brilara.sleeptuning;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/** The subscriptions the Play account owns; active while one of them is paid for. */
public final class PurchaseState {

    private final List<Purchase> purchases = new ArrayList<>();

    public void update(List<Purchase> owned) {
        purchases.clear();
        for (Purchase p : owned) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchases.add(p);
            }
        }
    }

    public boolean isActive() {
        return !purchases.isEmpty();
    }

    /** The highest tier among the paid subscriptions (3 VIP, 2 member), 0 when none. */
    public int level() {
        int level = 0;
        for (Purchase p : purchases) {
            for (String id : p.getProducts()) {
                level = Math.max(level, BillingFlow.levelOf(id));
            }
        }
        return level;
    }
}
