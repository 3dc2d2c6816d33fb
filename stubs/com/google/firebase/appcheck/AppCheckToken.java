// Stand-in for com.google.firebase.appcheck.AppCheckToken (firebase-appcheck, not served here).
package com.google.firebase.appcheck;

public abstract class AppCheckToken {
    public abstract String getToken();

    public abstract long getExpireTimeMillis();
}
