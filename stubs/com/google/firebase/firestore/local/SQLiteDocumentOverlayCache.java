// Stand-in for Firestore's local SQLiteDocumentOverlayCache (not served here): the overlay-row
// step app/handlers/DelayedTask forwards to.
package com.google.firebase.firestore.local;

import java.util.Map;

public abstract class SQLiteDocumentOverlayCache {
    public static void a(SQLiteDocumentOverlayCache cache, byte[] overlay, int largestBatchId, Map overlays) {
        cache.processOverlay(overlay, largestBatchId, overlays);
    }

    protected abstract void processOverlay(byte[] overlay, int largestBatchId, Map overlays);
}
