// Stand-in for Play Billing's api-result factory: the record reported when an api call succeeds.
package app.billing;

import com.google.android.gms.internal.play_billing.zzkd;

public final class BciConnector {
    private BciConnector() {
    }

    public static zzkd createResult(int apiCode) {
        return new zzkd(apiCode);
    }
}
