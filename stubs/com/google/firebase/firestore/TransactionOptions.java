// Stand-in for com.google.firebase.firestore.TransactionOptions (firebase-firestore, not served).
package com.google.firebase.firestore;

public final class TransactionOptions {

    final int maxAttempts;

    TransactionOptions(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }
}
