/*
 * Writes one SessionEvent through the database's intervention DAO, on whatever thread runs it,
 * from values captured at construction. It keeps diagnostic counters of successes and failures. A
 * failed insert is logged and recorded, never rethrown.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.util.Log;

import com.brilara.sleeptuning.db.AikaDatabase;

import entities.SessionEvent;

public final class InterventionEventInsertTask implements Runnable {
    public final String sessionType;
    public final String note;
    public final long timestamp;
    public final int level;
    public final float score;
    public final Context context;

    public InterventionEventInsertTask(String string, String string2, long l, int n, float f, Context context) {
        this.sessionType = string;
        this.note = string2;
        this.timestamp = l;
        this.level = n;
        this.score = f;
        this.context = context;
    }

    @Override
    public final void run() {
        String sessionType = this.sessionType;
        long timestamp = this.timestamp;
        int level = this.level;
        float score = this.score;
        Context context = this.context;
        int mode = NeuralForegroundService.MODE_DEFAULT;
        try {
            SessionEvent event = new SessionEvent();
            event.sessionId = sessionType;
            String note = this.note;
            // A null note is stored as an empty phase string, so the row never holds null there.
            event.phase = note == null ? "" : note;
            event.timestamp = timestamp;
            event.stimIndex = level;
            event.volumeDb = score;
            // Every row written by this task carries the same fixed product id.
            event.productId = "DEEP_PRO";
            AikaDatabase.getInstance(context).interventionDao().insert(event);
            AnalyticsLogger.incrementDiagCounter(context, "cp8_room_insert_count");
        } catch (Exception exception) {
            Log.e("Neural_Service", "insert InterventionEvent failed", exception);
            AnalyticsLogger.incrementDiagCounter(context, "cp8_room_insert_fail_count");
            AnalyticsLogger.putDiagString(context, "cp8_last_insert_err", exception.getMessage());
        }
    }
}
