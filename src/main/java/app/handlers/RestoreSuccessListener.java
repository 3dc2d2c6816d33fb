/*
 * Turns the cloud sleep_records from the query into local Room rows and then records the restore
 * date. Each document becomes one SleepRecordEntity that is inserted through the DAO on the
 * database executor. A document that fails to convert or insert is logged and skipped, and the
 * remaining documents are still processed.
 */
package app.handlers;

import android.content.SharedPreferences;
import android.util.Log;

import app.data.SleepRecordDao;
import app.data.SleepRecordEntity;

import com.brilara.sleeptuning.db.AikaDatabase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Start-up restore: writes the cloud sleep_records the query returned into the local Room table
 * (on the database executor, never on the main thread) and marks the restore as done for the day.
 */
public final class RestoreSuccessListener implements OnSuccessListener {
    public final SleepRecordDao dao;
    public final SharedPreferences prefs;
    public final String restoreDate;

    public RestoreSuccessListener(SleepRecordDao dao, SharedPreferences prefs, String restoreDate) {
        this.dao = dao;
        this.prefs = prefs;
        this.restoreDate = restoreDate;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result arrives untyped and is cast to a QuerySnapshot on the callback thread; any
        // other type throws here, before any work is queued.
        final QuerySnapshot snapshot = (QuerySnapshot) result;
        // The snapshot is captured by the task, so the callback returns at once and the inserts
        // run later on the executor.
        AikaDatabase.executor.execute(new Runnable() {
            @Override
            public void run() {
                int restored = 0;
                for (DocumentSnapshot doc : snapshot.getDocuments()) {
                    try {
                        SleepRecordEntity record = new SleepRecordEntity();
                        record.recordUid = doc.getId();
                        String filename = doc.getString("filename");
                        record.filename = filename;
                        // sessionId is the base name of the stored filename, or the document id
                        // when the document has no filename field.
                        record.sessionId = filename != null ? com.brilara.sleeptuning.report.SleepReportActivity.baseName(filename) : doc.getId();
                        record.status = doc.getString("status");
                        record.reportJson = doc.getString("reportJson");
                        Object created = doc.get("createdAt");
                        // A Firestore Timestamp becomes epoch milliseconds and a plain number is
                        // taken as it is; a missing field or any other type stores 0.
                        record.createdAt = created instanceof Timestamp ? ((Timestamp) created).toDate().getTime()
                                : created instanceof Number ? ((Number) created).longValue() : 0L;
                        dao.insert(record);
                        // Only rows whose insert returned without throwing are counted.
                        restored++;
                    } catch (Exception e) {
                        Log.w("RoomCloudRestore", "restore row failed: " + e.getMessage());
                    }
                }
                Log.i("RoomCloudRestore", "restored " + restored + " sleep records");
                // The date is written even when some or all rows failed, or when the query
                // returned no documents; apply() saves it asynchronously.
                prefs.edit().putString("room_restore_done_date", restoreDate).apply();
            }
        });
    }
}
