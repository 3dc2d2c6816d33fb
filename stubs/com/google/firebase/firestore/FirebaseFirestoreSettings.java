// Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings (firebase-firestore, not served). The
// in-memory store has no host, cache or persistence to set, so it carries nothing.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    FirebaseFirestoreSettings() {
    }
}
