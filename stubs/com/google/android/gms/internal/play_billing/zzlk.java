// Stand-in for Play Billing's logging event record (obfuscated zzlk, a protobuf message).
package com.google.android.gms.internal.play_billing;

public final class zzlk {
    public final int eventType;

    public zzlk(int eventType) {
        this.eventType = eventType;
    }
}
