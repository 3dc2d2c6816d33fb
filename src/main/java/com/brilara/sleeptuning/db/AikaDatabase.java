package com.brilara.sleeptuning.db;

import android.content.Context;

import app.data.SleepRecordDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.EdfRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AikaDatabase extends RoomDatabase {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    public static volatile AikaDatabase instance;

    public abstract EdfRecorder interventionDao();

    public abstract SleepRecordDao sleepRecordDao();

    /**
     * One thread runs submitted tasks one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static AikaDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AikaDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity.
                    // A schema change drops and recreates the tables instead of needing a migration.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AikaDatabase.class, "aika.db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }
}
