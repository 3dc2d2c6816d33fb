// Stand-in for Play Billing's int-result listener (obfuscated zzr).
package com.google.android.gms.internal.play_billing;

public interface zzr {
    void zzb(int value);
}
