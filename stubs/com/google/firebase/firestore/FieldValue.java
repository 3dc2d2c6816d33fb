// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore, not served): the server-timestamp
// sentinel; the in-memory store replaces it with the time of the write.
package com.google.firebase.firestore;

public abstract class FieldValue {

    FieldValue() {
    }

    private static final class ServerTimestamp extends FieldValue {
    }

    public static FieldValue serverTimestamp() {
        return new ServerTimestamp();
    }
}
