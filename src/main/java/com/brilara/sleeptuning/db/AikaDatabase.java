package com.brilara.sleeptuning.db;

import V.q_2;

import android.content.Context;

import dao.EdfRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k0.l_2;
import k0.m_2;

import s2.v0_2;

public abstract class AikaDatabase extends m_2 {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    public static volatile AikaDatabase instance;

    public abstract EdfRecorder interventionDao();

    /**
     * One thread runs submitted tasks one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new v0_2());

    public static AikaDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AikaDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity.
                    l_2 builder = q_2.m(context.getApplicationContext());
                    builder.h_2 = false;
                    builder.i = true;
                    instance = (AikaDatabase) builder.a();
                }
            }
        }
        return instance;
    }
}
