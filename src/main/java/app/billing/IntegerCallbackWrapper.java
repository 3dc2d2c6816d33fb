/*
 * Adapts the billing library's zzaw integer callback by passing each zza value unchanged to the
 * wrapped zzr's zzb.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zzaw;
import com.google.android.gms.internal.play_billing.zzr;

public final class IntegerCallbackWrapper extends zzaw {
    public final zzr delegate;

    public IntegerCallbackWrapper(zzr zzr) {
        this.delegate = zzr;
    }

    @Override
    public final void zza(int i) {
        this.delegate.zzb(i);
    }
}
