// Stand-in for com.google.firebase.firestore.local.SQLiteDocumentOverlayCache (firebase-firestore internal, not
// served). The in-memory store keeps no local cache; an overlay read is kept, by its batch id, as its raw bytes.
package com.google.firebase.firestore.local;

import java.util.Map;

public final class SQLiteDocumentOverlayCache {

    @SuppressWarnings("unchecked")
    public static void a(SQLiteDocumentOverlayCache cache, byte[] rawMutation, int largestBatchId, Map overlays) {
        synchronized (overlays) {
            overlays.put(largestBatchId, rawMutation);
        }
    }
}
