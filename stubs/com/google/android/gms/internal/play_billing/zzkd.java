// Stand-in for Play Billing's API-call result record (obfuscated zzkd): the api code it reports.
package com.google.android.gms.internal.play_billing;

public final class zzkd {
    public final int apiCode;

    public zzkd(int apiCode) {
        this.apiCode = apiCode;
    }
}
