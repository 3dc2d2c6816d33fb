/*
 * A Callable that runs one of three jobs, chosen by kind, with owner, first and second cast to
 * whatever that job needs. Kind 0 exports one recording session's stored events to a JSON file and
 * returns the file path, or null. Kind 1 and every other kind pass their fields to a static
 * Firestore helper and return its result. The caller must pair each kind with matching field
 * types, because a mismatch only shows up as a ClassCastException when call() runs.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import com.brilara.sleeptuning.db.AikaDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.TransactionOptions;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.util.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.interventions.InterventionCache;
import entities.SessionEvent;

public final class BackgroundTask implements Callable {

    /**
     * Untyped slots whose meaning depends on kind: for kind 0, owner is the exporter, first is the
     * session id and second is the output name.
     */
    public final Object first; public final int kind; public final Object owner; public final Object second;

    public BackgroundTask(Object owner, Object first, Object second, int i) {
        this.kind = i; this.owner = owner; this.first = first; this.second = second;
    }

    @Override
    public final Object call() {
        // Only 0 and 1 are matched; any other kind value falls through to the default branch.
        switch (this.kind) {
            case 0: {
                // The exporter's service serves as the Android context for opening the database.
                NeuralForegroundService service = ((OfflineEdfExporter) this.owner).service;
                String sessionId = (String) this.first;
                // Reads the session's events from the database, writes them as JSON
                // and returns the file path; returns null on failure.
                if (sessionId == null || sessionId.isEmpty()) return null;
                String outputName = (String) this.second;
                try {
                    ArrayList<SessionEvent> events = AikaDatabase.getInstance(service)
                            .interventionDao().findBySessionId(sessionId);
                    // A session with no events produces no file at all and returns null, the same
                    // as a failure.
                    if (events.isEmpty()) return null;

                    // Build a JSON array of event objects.
                    JSONArray eventArray = new JSONArray();
                    // Holds the first non-null productId found in event order, so events carrying
                    // null, "p2" and "p3" give "p2". If no event has one, it stays "".
                    String productId = "";
                    for (SessionEvent event : events) {
                        if (productId.isEmpty() && event.productId != null) {
                            productId = event.productId;
                        }
                        JSONObject entry = new JSONObject();
                        entry.put("ts", event.timestamp);
                        entry.put("stim_index", event.stimIndex);
                        entry.put("volume_db", event.volumeDb);
                        // A null phase is written as "" so every entry has all four keys.
                        entry.put("phase", event.phase != null ? event.phase : "");
                        eventArray.put(entry);
                    }

                    // Construct the final JSON structure.
                    JSONObject root = new JSONObject();
                    root.put("session_id", sessionId);
                    root.put("product_id", productId);
                    root.put("event_count", events.size());
                    root.put("events", eventArray);

                    // Write to a file.
                    String path = InterventionCache.resolvePath(outputName);
                    File file = new File(path);
                    // Try-with-resources closes the stream even when the write throws; the catch
                    // below then returns null.
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(root.toString().getBytes("UTF-8"));
                    }

                    events.size();
                    return path;
                } catch (Exception e) {
                    Log.e("ClasExporter", "exportSync failed: session=" + sessionId, e);
                    return null;
                }
            }
            case 1: {
                // For kind 1, owner must be a FirebaseFirestore, first a Transaction.Function and
                // second a core Transaction; the static call's result is returned unchanged.
                Transaction.Function function = (Transaction.Function) this.first;
                com.google.firebase.firestore.core.Transaction transaction = (com.google.firebase.firestore.core.Transaction) this.second;
                return FirebaseFirestore.e((FirebaseFirestore) this.owner, function, transaction);
            }
            // Owner must be a FirestoreClient, first TransactionOptions and second a Function.
            default:
                return FirestoreClient.b((FirestoreClient) this.owner, (TransactionOptions) this.first, (Function) this.second);
        }
    }
}
