/*
 * Passes each snapshot event, together with the stored ListenerOptions, to a handler chosen by a.
 * When a is 0, a DocumentSnapshot goes to FirestoreKt$snapshots$1.a; any other value sends a
 * QuerySnapshot to FirestoreKt$snapshots$2.a.
 */
package com.google.firebase.firestore;

import flow.ListenerOptions;

public final class g_2 implements EventListener {
    public final int a;
    public final ListenerOptions b;

    public g_2(ListenerOptions options, int i) {
        this.a = i;
        this.b = options;
    }

    @Override // com.google.firebase.firestore.EventListener
    public final void onEvent(Object obj, FirebaseFirestoreException exception) {
        switch (this.a) {
            case 0:
                FirestoreKt$snapshots$1.a(this.b, (DocumentSnapshot) obj, exception);
                return;
            default:
                FirestoreKt$snapshots$2.a(this.b, (QuerySnapshot) obj, exception);
                return;
        }
    }
}
