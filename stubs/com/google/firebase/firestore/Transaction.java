// Stand-in for com.google.firebase.firestore.Transaction (firebase-firestore, not served): the app-facing side of
// a transaction on the in-memory store (core.Transaction).
package com.google.firebase.firestore;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final com.google.firebase.firestore.core.Transaction internal;
    final FirebaseFirestore firestore;

    Transaction(com.google.firebase.firestore.core.Transaction internal, FirebaseFirestore firestore) {
        this.internal = internal;
        this.firestore = firestore;
    }
}
