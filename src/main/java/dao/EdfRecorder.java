/*
 * Saves and reads intervention events in the "interventions" table through a Room database. insert
 * binds a SessionEvent's fields into one INSERT inside a transaction and writes the new row id
 * back onto the event. findBySessionId turns the rows of one session back into new SessionEvent
 * objects, ordered by timestamp. Both methods list the columns in the same order.
 */
package dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import entities.SessionEvent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Room DAO of the "interventions" table (AikaDatabase.interventionDao()).
 */
public final class EdfRecorder {
    public final RoomDatabase db;

    public EdfRecorder(RoomDatabase db) {
        this.db = db;
    }

    /** Inserts the event and returns its new row id. */
    public long insert(SessionEvent event) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try (SupportSQLiteStatement st = db.compileStatement(
                    "INSERT INTO `interventions` (`sessionId`,`productId`,`timestampMs`,`stimIndex`,`volumeDb`,`phase`) VALUES (?,?,?,?,?,?)")) {
            // A null sessionId is stored as an empty string, while productId and phase keep real
            // NULLs and read back as null.
            st.bindString(1, event.sessionId == null ? "" : event.sessionId);
            if (event.productId == null) st.bindNull(2); else st.bindString(2, event.productId);
            st.bindLong(3, event.timestamp);
            st.bindLong(4, event.stimIndex);
            st.bindDouble(5, event.volumeDb);
            if (event.phase == null) st.bindNull(6); else st.bindString(6, event.phase);
            long id = st.executeInsert();
            // Marking success before endTransaction in finally is what commits the row; if
            // executeInsert throws, the transaction ends unmarked and rolls back.
            db.setTransactionSuccessful();
            event.id = id;
            return id;
        } catch (IOException e) {
            // Closing the statement can throw IOException, which is rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Events of one session, oldest first. */
    public ArrayList<SessionEvent> findBySessionId(String sessionId) {
        ArrayList<SessionEvent> out = new ArrayList<>();
        try (Cursor c = db.query("SELECT `id`,`sessionId`,`productId`,`timestampMs`,`stimIndex`,`volumeDb`,`phase` FROM `interventions` WHERE `sessionId` = ? ORDER BY `timestampMs`",
                new Object[]{sessionId})) {
            while (c.moveToNext()) {
                SessionEvent e = new SessionEvent();
                e.id = c.getLong(0);
                e.sessionId = c.getString(1);
                e.productId = c.isNull(2) ? null : c.getString(2);
                e.timestamp = c.getLong(3);
                e.stimIndex = c.getInt(4);
                e.volumeDb = c.getFloat(5);
                e.phase = c.isNull(6) ? null : c.getString(6);
                out.add(e);
            }
        }
        return out;
    }
}
