// Stand-in for com.google.firebase.firestore.util.Function (firebase-firestore internal, not served).
package com.google.firebase.firestore.util;

public interface Function<F, T> {
    T apply(F input);
}
