// Stand-in for Play Billing's int-result callback base (obfuscated zzaw).
package com.google.android.gms.internal.play_billing;

public abstract class zzaw {
    public abstract void zza(int value);
}
