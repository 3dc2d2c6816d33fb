// Stand-in for Play Billing's billing-service interface (obfuscated zzau, an AIDL proxy): zzc wraps
// the binder the service connection received.
package com.google.android.gms.internal.play_billing;

import android.os.IBinder;

public final class zzau {
    public final IBinder binder;

    private zzau(IBinder binder) {
        this.binder = binder;
    }

    public static zzau zzc(IBinder binder) {
        return binder == null ? null : new zzau(binder);
    }
}
