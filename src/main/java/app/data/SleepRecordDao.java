/*
 * Reads and writes night records in the sleep_records table through the RoomDatabase it is given.
 * getAll runs one query and copies each cursor row into a new SleepRecordEntity. insert and
 * migrateSessionId each open their own transaction, compile their statements and end the
 * transaction in finally, so a step that throws rolls back everything done in it. migrateSessionId
 * rewrites the session id in sleep_records and in interventions inside one transaction, so the two
 * tables always move together.
 */
package app.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO of the "sleep_records" table (AikaDatabase.sleepRecordDao()).
 */
public final class SleepRecordDao {
    public final RoomDatabase db;

    public SleepRecordDao(RoomDatabase db) {
        this.db = db;
    }

    /** All records, newest first. */
    public List<SleepRecordEntity> getAll() {
        ArrayList<SleepRecordEntity> out = new ArrayList<>();
        // Columns are read by position, so the SELECT column order must match the indexes used
        // below; try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = db.query("SELECT `recordUid`,`sessionId`,`filename`,`status`,`reportJson`,`createdAt` FROM `sleep_records` ORDER BY `createdAt` DESC", null)) {
            while (c.moveToNext()) {
                SleepRecordEntity r = new SleepRecordEntity();
                r.recordUid = c.getString(0);
                r.sessionId = c.getString(1);
                // filename, status and reportJson may be SQL NULL and stay null here; recordUid
                // and sessionId are read without a null check.
                r.filename = c.isNull(2) ? null : c.getString(2);
                r.status = c.isNull(3) ? null : c.getString(3);
                r.reportJson = c.isNull(4) ? null : c.getString(4);
                r.createdAt = c.getLong(5);
                out.add(r);
            }
        }
        return out;
    }

    /** Inserts or replaces a record (same recordUid). */
    public void insert(SleepRecordEntity r) {
        // Room throws here when called inside a suspending transaction, so this blocking write has
        // to run outside coroutine transaction code.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try (SupportSQLiteStatement st = db.compileStatement(
                    "INSERT OR REPLACE INTO `sleep_records` (`recordUid`,`sessionId`,`filename`,`status`,`reportJson`,`createdAt`) VALUES (?,?,?,?,?,?)")) {
            st.bindString(1, r.recordUid);
            // A null sessionId is stored as the empty string rather than NULL, the same value the
            // entity starts with.
            st.bindString(2, r.sessionId == null ? "" : r.sessionId);
            if (r.filename == null) st.bindNull(3); else st.bindString(3, r.filename);
            if (r.status == null) st.bindNull(4); else st.bindString(4, r.status);
            if (r.reportJson == null) st.bindNull(5); else st.bindString(5, r.reportJson);
            st.bindLong(6, r.createdAt);
            st.executeInsert();
            // The transaction is marked successful only after the insert has run; if a bind or the
            // insert throws, endTransaction in finally rolls it back.
            db.setTransactionSuccessful();
        } catch (IOException e) {
            // The catch exists because closing the statement declares IOException; it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Moves the records of one session id to another (the EDF was renamed by its wake date). */
    public int migrateSessionId(String oldSessionId, String newSessionId) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try (SupportSQLiteStatement st = db.compileStatement("UPDATE `sleep_records` SET `sessionId` = ? WHERE `sessionId` = ?");
             SupportSQLiteStatement st2 = db.compileStatement("UPDATE `interventions` SET `sessionId` = ? WHERE `sessionId` = ?")) {
            st.bindString(1, newSessionId);
            st.bindString(2, oldSessionId);
            // n counts only sleep_records rows; the interventions count is discarded, so a caller
            // gets 0 when only interventions rows matched.
            int n = st.executeUpdateDelete();
            st2.bindString(1, newSessionId);
            st2.bindString(2, oldSessionId);
            st2.executeUpdateDelete();
            // Both updates commit together, or neither does if either throws.
            db.setTransactionSuccessful();
            return n;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }
}
