// Stand-in for com.google.firebase.firestore.core.AsyncEventListener (firebase-firestore internal, not served): an
// event listener that can be muted, after which events are dropped.
package com.google.firebase.firestore.core;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

public final class AsyncEventListener<T> {

    final EventListener<T> listener;
    volatile boolean muted;

    public AsyncEventListener(EventListener<T> listener) {
        this.listener = listener;
    }

    public void mute() {
        muted = true;
    }

    @SuppressWarnings("unchecked")
    public static void a(AsyncEventListener listener, Object value, FirebaseFirestoreException error) {
        if (!listener.muted) {
            listener.listener.onEvent(value, error);
        }
    }
}
