/*
 * Component factory whose create passes the container to FirestoreRegistrar.a and returns that
 * result unchanged.
 */
package com.google.firebase.firestore;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class h implements ComponentFactory {
    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer container) {
        return FirestoreRegistrar.a(container);
    }
}
