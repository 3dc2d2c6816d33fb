package com.brilara.sleeptuning;

/**
 * The tier the app grants (see BillingFlow.tier): active once a tier is known, that is for a
 * signed-in account whose tier was read or that owns a subscription.
 */
public final class MembershipState {

    private int level;

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isActive() {
        return level > 0;
    }
}
