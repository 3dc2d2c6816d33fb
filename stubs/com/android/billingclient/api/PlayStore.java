// Part of the Play Billing stand-in (com.android.billingclient:billing, not served by any reachable registry): what
// the Play Store would know. There is no Play Store on this machine, so it is unavailable, sells nothing and the
// user owns nothing. Only test code (in this package, under src/test) may change these fields.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlayStore {

    /** Whether a Play Store answers at all. */
    static boolean available = false;

    /** Products the store offers, by product id. */
    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();

    /** Purchases the signed-in Play account owns. */
    static final List<Purchase> owned = new ArrayList<>();

    private PlayStore() {
    }
}
