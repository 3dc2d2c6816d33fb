// Stand-in for Play Billing's override-service client (BillingClientTesting) as
// ServiceConnectionHandler type 0 fills it in.
package app.billing;

import com.google.android.gms.internal.play_billing.zzau;
import com.google.android.gms.internal.play_billing.zzkd;

public final class ExtensionSchemas {
    public volatile zzau billingService;
    /** 0 disconnected, 2 connected. */
    public volatile int connectionState;
    public final ResultCallback resultCallback;

    public ExtensionSchemas(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public interface ResultCallback {
        void onResult(zzkd result);
    }
}
