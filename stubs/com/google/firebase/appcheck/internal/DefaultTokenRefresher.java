// Stand-in for firebase-appcheck's DefaultTokenRefresher (not served here): the refresh step and
// the retry after a failed refresh that the merged switches forward to.
package com.google.firebase.appcheck.internal;

public abstract class DefaultTokenRefresher {
    public static void a(DefaultTokenRefresher refresher, Exception e) {
        refresher.scheduleRefreshAfterFailure();
    }

    public static void b(DefaultTokenRefresher refresher) {
        refresher.refresh();
    }

    protected abstract void refresh();

    protected abstract void scheduleRefreshAfterFailure();
}
