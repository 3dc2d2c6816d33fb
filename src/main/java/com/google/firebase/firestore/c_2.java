/*
 * Adapts a snapshot callback so that it reaches a static handler together with its owning object c
 * and the wrapped listener b. When a is 0, it calls DocumentReference.c with c as the document
 * reference. Any other value of a calls Query.c with c as the query. In both cases the incoming
 * value is cast to ViewSnapshot.
 */
package com.google.firebase.firestore;

import com.google.firebase.firestore.core.ViewSnapshot;

public final class c_2 implements EventListener {

    public final int a;
    public final Object c;
    public final EventListener b;

    public c_2(Object obj, EventListener eventListener, int i) {
        this.a = i;
        this.c = obj;
        this.b = eventListener;
    }

    @Override // com.google.firebase.firestore.EventListener
    public final void onEvent(Object obj, FirebaseFirestoreException firebaseFirestoreException) {
        // a selects whether the owner is a DocumentReference or a Query
        switch (this.a) {
            case 0:
                DocumentReference.c((DocumentReference) this.c, this.b, (ViewSnapshot) obj, firebaseFirestoreException);
                return;
            default:
                Query.c((Query) this.c, this.b, (ViewSnapshot) obj, firebaseFirestoreException);
                return;
        }
    }
}
