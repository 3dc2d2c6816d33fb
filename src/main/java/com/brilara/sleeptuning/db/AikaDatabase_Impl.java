package com.brilara.sleeptuning.db;

import E.d_2;

import android.content.Context;

import com.brilara.sleeptuning.MultiCallbackAdapter;

import dao.EdfRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import k0.b_2;
import k0.i_2;

import n0.a_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AikaDatabase_Impl extends AikaDatabase {
    // volatile for the lock-free read in interventionDao.
    public volatile EdfRecorder _interventionDao;

    @Override
    public final a_2 d(b_2 config) {
        final d_2 _openCallback = new d_2(config, new MultiCallbackAdapter(this, 19));
        final Context context = config.a;
        // Database file name. Changing it opens a different, empty file.
        return new o0.h(context, "aika.db", _openCallback);
    }

    @Override
    public final i_2 c() {
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // "interventions" is the only table tracked, with no shadow tables or views.
        return new i_2(this, _shadowTablesMap, _viewTables, "interventions");
    }

    @Override
    public final Map h() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // No type converters are registered for EdfRecorder.
        _typeConvertersMap.put(EdfRecorder.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final Set g() {
        final Set<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public final List e(LinkedHashMap autoMigrationSpecs) {
        // No auto-migrations are defined.
        final List<Object> _autoMigrations = new ArrayList<Object>();
        return _autoMigrations;
    }

    @Override
    public final EdfRecorder interventionDao() {
        if (_interventionDao != null) {
            return _interventionDao;
        } else {
            // The lock plus the second null check ensure only one EdfRecorder is created.
            synchronized(this) {
                if(_interventionDao == null) {
                    _interventionDao = new EdfRecorder(this);
                }
                return _interventionDao;
            }
        }
    }
}
