// Stand-in for com.google.firebase.firestore.core.Query (firebase-firestore internal, not served): the query of a
// collection path, as the public Query of the in-memory store describes it.
package com.google.firebase.firestore.core;

public final class Query {

    public final String path;

    public Query(String path) {
        this.path = path;
    }
}
