/*
 * Provides the concrete Room database behind AikaDatabase. createOpenHelper hands RoomOpenHelper a
 * version-2 delegate that creates, drops and validates the "interventions" and "sleep_records"
 * tables in the file "aika.db". onOpen stores the connection and starts invalidation tracking over
 * both tables. clearAllTables empties both tables together, and the two DAO getters create each
 * DAO once on first use.
 */
package com.brilara.sleeptuning.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.SleepRecordDao;

import dao.EdfRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AikaDatabase_Impl extends AikaDatabase {
    // Volatile so that the unsynchronized first read in each DAO getter sees a fully built DAO
    // published by another thread.
    public volatile EdfRecorder _interventionDao;
    public volatile SleepRecordDao _sleepRecordDao;

    @Override
    @NonNull
    protected final SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        // Version 2 is compared with the version stored in the file. When they differ and no
        // migration exists, the destructive fallback set in AikaDatabase drops and recreates the
        // tables through the methods below.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // Each intervention row gets an auto-increment id; sessionId is required, while
                // productId and phase may be null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `interventions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `productId` TEXT, `timestampMs` INTEGER NOT NULL, `stimIndex` INTEGER NOT NULL, `volumeDb` REAL NOT NULL, `phase` TEXT)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_interventions_sessionId` ON `interventions` (`sessionId`)");
                // sleep_records uses the text recordUid as its primary key, so a second row with
                // the same recordUid conflicts with the first.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sleep_records` (`recordUid` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `filename` TEXT, `status` TEXT, `reportJson` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`recordUid`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity string stored here must match the one passed to RoomOpenHelper
                // below; on each later open the two are compared, and a mismatch stops the open.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aika_db_v2_interventions_sleep_records')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                // Only the two entity tables are dropped; room_master_table survives and is
                // rewritten by createAllTables.
                db.execSQL("DROP TABLE IF EXISTS `interventions`");
                db.execSQL("DROP TABLE IF EXISTS `sleep_records`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // Storing the connection makes it the one RoomDatabase works on, and the
                // invalidation tracker is then set up on that same connection.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                // The expected shape of "interventions". Each Column gives the name, SQLite type,
                // NOT NULL flag and primary-key position, and only id has position 1.
                HashMap<String, TableInfo.Column> columns = new HashMap<>(7);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("productId", new TableInfo.Column("productId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("timestampMs", new TableInfo.Column("timestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("stimIndex", new TableInfo.Column("stimIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("volumeDb", new TableInfo.Column("volumeDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("phase", new TableInfo.Column("phase", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                HashSet<TableInfo.Index> indices = new HashSet<>(1);
                indices.add(new TableInfo.Index("index_interventions_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
                TableInfo expected = new TableInfo("interventions", columns, new HashSet<TableInfo.ForeignKey>(0), indices);
                TableInfo existing = TableInfo.read(db, "interventions");
                // TableInfo.read takes the real schema from the file. Any difference in columns,
                // foreign keys or indices returns an invalid result whose message shows both
                // shapes, and RoomOpenHelper then refuses to open the database.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "interventions(entities.SessionEvent).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                HashMap<String, TableInfo.Column> recordColumns = new HashMap<>(6);
                recordColumns.put("recordUid", new TableInfo.Column("recordUid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                recordColumns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                recordColumns.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                recordColumns.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                recordColumns.put("reportJson", new TableInfo.Column("reportJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                recordColumns.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // No foreign keys and no indices are expected, so adding an index to sleep_records
                // without updating this check fails validation.
                TableInfo expectedRecords = new TableInfo("sleep_records", recordColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo existingRecords = TableInfo.read(db, "sleep_records");
                if (!expectedRecords.equals(existingRecords)) {
                    return new RoomOpenHelper.ValidationResult(false, "sleep_records(app.data.SleepRecordEntity).\n Expected:\n" + expectedRecords + "\n Found:\n" + existingRecords);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "aika_db_v2_interventions_sleep_records", "aika_db_v2_interventions_sleep_records");
        // The file name is fixed here rather than read from config, so it has to stay equal to the
        // name given in AikaDatabase.getInstance.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name("aika.db").callback(_openCallback).build());
    }

    @Override
    @NonNull
    protected final InvalidationTracker createInvalidationTracker() {
        // The tracker watches both table names, so observers of either table are told of writes
        // made through this database.
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "interventions", "sleep_records");
    }

    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed when the
        // database was built.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or, on
            // failure, neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `interventions`");
            _db.execSQL("DELETE FROM `sleep_records`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes the changes into the main
            // file. VACUUM then shrinks the file, but only when no outer transaction is still
            // open, because SQLite refuses VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // No type converters are registered for the DAOs.
        _typeConvertersMap.put(EdfRecorder.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(SleepRecordDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations are supplied, so a version change depends on
        // the destructive fallback.
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public final List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public final EdfRecorder interventionDao() {
        // Double-checked lazy creation: the fast path skips locking once the DAO exists, and the
        // second null check under the lock stops two threads from each building one. Both getters
        // lock on this database object, so they never build concurrently.
        if (_interventionDao != null) {
            return _interventionDao;
        } else {
            synchronized(this) {
                if(_interventionDao == null) {
                    _interventionDao = new EdfRecorder(this);
                }
                return _interventionDao;
            }
        }
    }

    @Override
    public final SleepRecordDao sleepRecordDao() {
        if (_sleepRecordDao != null) {
            return _sleepRecordDao;
        } else {
            synchronized(this) {
                if(_sleepRecordDao == null) {
                    _sleepRecordDao = new SleepRecordDao(this);
                }
                return _sleepRecordDao;
            }
        }
    }
}
