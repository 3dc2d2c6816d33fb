// Stand-in for com.google.firebase.firestore.Source (firebase-firestore, not served): where a read may be answered
// from. The in-memory store has one copy of every document, so all three read the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
