// Stand-in for firebase-installations' FirebaseInstallations (not served here): the background
// registration step app/task/TaskRunnable case 28 runs.
package com.google.firebase.installations;

public abstract class FirebaseInstallations {
    public static void d(FirebaseInstallations installations) {
        installations.doRegistrationOrRefresh();
    }

    protected abstract void doRegistrationOrRefresh();
}
