package com.brilara.sleeptuning;

import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.akp.SegmentsCallback;

import com.google.android.material.sidesheet.SideSheetBehavior;

import epoch.Segment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One class serving many callback roles: each method casts target to the type its role expects, so
 * a target of the wrong type throws ClassCastException.
 */
public class MultiCallbackAdapter
    implements SegmentsCallback,
        d1.a_2,
        h0.d_2,
        k.F0_2,
        j.y_2,
        j.k_2,
        k.Y_2,
        N.w_2 {
  public final int kind;
  public Object target;

  public MultiCallbackAdapter(Object target, int i) {
    this.kind = i;
    this.target = target;
  }

  public static H0.I createInterventionTableInfo(o0.c_2 db) {
    HashMap expectedColumns = new HashMap(7);
    expectedColumns.put("id", new l0.a_2("id", "INTEGER", true, 1, null, 1));
    expectedColumns.put("sessionId", new l0.a_2("sessionId", "TEXT", true, 0, null, 1));
    expectedColumns.put("productId", new l0.a_2("productId", "TEXT", false, 0, null, 1));
    expectedColumns.put("timestampMs", new l0.a_2("timestampMs", "INTEGER", true, 0, null, 1));
    expectedColumns.put("stimIndex", new l0.a_2("stimIndex", "INTEGER", true, 0, null, 1));
    expectedColumns.put("volumeDb", new l0.a_2("volumeDb", "REAL", true, 0, null, 1));
    expectedColumns.put("phase", new l0.a_2("phase", "TEXT", false, 0, null, 1));
    HashSet expectedForeignKeys = new HashSet(0);
    HashSet expectedIndices = new HashSet(1);
    List indexColumns = Arrays.asList("sessionId");
    List indexOrders = Arrays.asList("ASC");
    expectedIndices.add(new l0.d_2("index_interventions_sessionId", false, indexColumns, indexOrders));
    l0.e_2 expected = new l0.e_2(expectedColumns, expectedForeignKeys, expectedIndices);

    Cursor cursor = db.O("PRAGMA table_info(`interventions`)");
    Map foundColumns;
    try {
      int columnCount = cursor.getColumnCount();
      // With no result columns, Z1.s_2.a stands in so a Found value still exists for the
      // comparison.
      if (columnCount > 0) {
        int nameIndex = cursor.getColumnIndex("name");
        int stringProperty = cursor.getColumnIndex("type");
        int notNullIndex = cursor.getColumnIndex("notnull");
        int pkIndex = cursor.getColumnIndex("pk");
        int defaultValueIndex = cursor.getColumnIndex("dflt_value");
        a2.e_2 result = new a2.e_2();
        while (cursor.moveToNext()) {
          String name = cursor.getString(nameIndex);
          String type = cursor.getString(stringProperty);
          boolean notNull = cursor.getInt(notNullIndex) != 0;
          int primaryKeyPosition = cursor.getInt(pkIndex);
          String defaultValue = cursor.getString(defaultValueIndex);
          l2.h.d(name, "name");
          l2.h.d(type, "type");
          result.put(name, new l0.a_2(name, type, notNull, primaryKeyPosition, defaultValue, 2));
        }
        result.b();
        result.m = true;
        foundColumns = result;
      } else {
        foundColumns = Z1.s_2.a;
      }
    } catch (Throwable th) {
      // The cursor goes to V.q_2.e on both normal and exceptional exit.
      V.q_2.e(cursor, th);
      throw th;
    }
    V.q_2.e(cursor, null);

    a2.h foreignKeys;
    Cursor cursor2 = db.O("PRAGMA foreign_key_list(`interventions`)");
    try {
      int idColumnIndex = cursor2.getColumnIndex("id");
      int seqColumnIndex = cursor2.getColumnIndex("seq");
      int tableColumnIndex = cursor2.getColumnIndex("table");
      int onDeleteColumnIndex = cursor2.getColumnIndex("on_delete");
      int onUpdateColumnIndex = cursor2.getColumnIndex("on_update");
      Iterable orderedCompoundColumns = l.e_2.E(cursor2);
      // Rewinds so the loop starts at the first row wherever the previous read left the cursor.
      cursor2.moveToPosition(-1);
      a2.h fks = new a2.h();
      while (cursor2.moveToNext()) {
        // One entry per foreign key: only its seq 0 row creates it, and its other columns are
        // gathered by matching id.
        if (cursor2.getInt(seqColumnIndex) != 0) {
          continue;
        }
        int cursorPosition = cursor2.getInt(idColumnIndex);
        ArrayList columnsSource = new ArrayList();
        ArrayList columnsTarget = new ArrayList();
        ArrayList originalOrderKeys = new ArrayList();
        for (Object obj : orderedCompoundColumns) {
          if (((l0.c_2) obj).a == cursorPosition) {
            originalOrderKeys.add(obj);
          }
        }
        Iterator it2 = originalOrderKeys.iterator();
        while (it2.hasNext()) {
          l0.c_2 column = (l0.c_2) it2.next();
          columnsSource.add(column.c);
          columnsTarget.add(column.d);
        }
        String columnSource = cursor2.getString(tableColumnIndex);
        l2.h.d(columnSource, "cursor.getString(tableColumnIndex)");
        String constraintToName = cursor2.getString(onDeleteColumnIndex);
        l2.h.d(constraintToName, "cursor.getString(onDeleteColumnIndex)");
        String constraintOnUpdate = cursor2.getString(onUpdateColumnIndex);
        l2.h.d(constraintOnUpdate, "cursor.getString(onUpdateColumnIndex)");
        fks.add(new l0.b_2(columnSource, constraintToName, constraintOnUpdate, columnsSource, columnsTarget));
      }
      V.q_2.b(fks);
      foreignKeys = fks;
    } catch (Throwable th) {
      V.q_2.e(cursor2, th);
      throw th;
    }
    V.q_2.e(cursor2, null);

    // Stays null when the index list can't be read completely.
    a2.h indices;
    Cursor cursor4 = db.O("PRAGMA index_list(`interventions`)");
    try {
      int nameIndex = cursor4.getColumnIndex("name");
      int originIndex = cursor4.getColumnIndex("origin");
      int uniqueIndex = cursor4.getColumnIndex("unique");
      if (nameIndex != -1 && originIndex != -1 && uniqueIndex != -1) {
        indices = new a2.h();
        while (cursor4.moveToNext()) {
          String origin = cursor4.getString(originIndex);
          // Only indexes from CREATE INDEX (origin "c") are compared; constraint and primary-key
          // indexes are skipped.
          if (!"c".equals(origin)) {
            continue;
          }
          String name = cursor4.getString(nameIndex);
          boolean unique = cursor4.getInt(uniqueIndex) == 1;
          l2.h.d(name, "name");
          l0.d_2 index = l.e_2.F(db, name, unique);
          if (index == null) {
            indices = null;
            break;
          }
          indices.add(index);
        }
        if (indices != null) {
          V.q_2.b(indices);
        }
      } else {
        indices = null;
      }
    } catch (Throwable th) {
      V.q_2.e(cursor4, th);
      throw th;
    }
    V.q_2.e(cursor4, null);
    l0.e_2 found = new l0.e_2(foundColumns, foreignKeys, indices);
    if (!expected.equals(found)) {
      return new H0.I(false, "interventions(com.brilara.sleeptuning.db.InterventionEvent).\n Expected:\n" + expected + "\n Found:\n" + found);
    }
    return new H0.I(true, null);
  }

  @Override
  public void a(j.m_2 menu, boolean z) {
    if (menu instanceof j.F_2) {
      ((j.F_2) menu).z.k().c(false);
    }
    // Forwards to the target's callback only when one is set.
    j.y_2 callback = ((k.i_2) this.target).e;
    if (callback != null) {
      callback.a(menu, z);
    }
  }

  @Override
  public void b(int i) {
  }

  @Override
  public void c(int code, Serializable extras) {
    String result;
    switch (code) {
      case 1:
        result = "RESULT_INSTALL_SUCCESS";
        break;
      case 2:
        result = "RESULT_ALREADY_INSTALLED";
        break;
      case 3:
        result = "RESULT_UNSUPPORTED_ART_VERSION";
        break;
      case 4:
        result = "RESULT_NOT_WRITABLE";
        break;
      case 5:
        result = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        break;
      case 6:
        result = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        break;
      case 7:
        result = "RESULT_IO_EXCEPTION";
        break;
      case 8:
        result = "RESULT_PARSE_EXCEPTION";
        break;
      case 10:
        result = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        break;
      case 11:
        result = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        break;
      default:
        result = "";
        break;
    }
    // Only these three codes log, and they cast extras to Throwable, so callers must pass one for
    // them.
    if (code == 6 || code == 7 || code == 8) {
      Log.e("ProfileInstaller", result, (Throwable) extras);
    }
    ((ProfileInstallReceiver) this.target).setResultCode(code);
  }

  @Override
  public boolean d(j.m_2 menu) {
    k.i_2 adapter = (k.i_2) this.target;
    // Returns false for the adapter's own menu (adapter.c) and when no callback is set.
    if (menu != adapter.c) {
      ((j.F_2) menu).A.getClass();
      adapter.getClass();
      j.y_2 callback = adapter.e;
      if (callback != null) {
        return callback.d(menu);
      }
      return false;
    }
    return false;
  }

  @Override
  public void onSegments(Segment[] segmentArr) {
    // Kind 0 feeds QuickSleepActivity's engine on channel 0; any other kind feeds
    // RelaxSleepActivity's engine on channel 1.
    switch (this.kind) {
      case 0:
        ((QuickSleepActivity) this.target).engine.updateSegments(0, segmentArr);
        return;
      default:
        ((RelaxSleepActivity) this.target).engine.updateSegments(1, segmentArr);
        return;
    }
  }

  @Override
  public void f(j.m_2 menu) {
    k.e1_2 listener = ((ActionMenuView) this.target).v;
    if (listener != null) {
      listener.f(menu);
    }
  }

  @Override
  public void g(j.m_2 menu, j.o_2 item) {
    ((j.g_2) this.target).f.removeCallbacksAndMessages(menu);
  }

  @Override
  public boolean h(j.m_2 menu, MenuItem item) {
    k.l_2 clickListener = ((ActionMenuView) this.target).A;
    return clickListener != null && ((k.e1_2) clickListener).a.H.a(item);
  }

  @Override
  public void i(int i) {
  }

  public int getAvailableWidth() {
    SideSheetBehavior behavior = (SideSheetBehavior) this.target;
    // Clamped at zero: m 400, l_3 350, n 80 would give -30, returned as 0.
    return Math.max(0, behavior.m - behavior.l_3 - behavior.n);
  }

  @Override
  public void k(j.m_2 menu, j.o_2 item) {
    j.g_2 popup = (j.g_2) this.target;
    // A null token clears every pending runnable before a new one is scheduled.
    popup.f.removeCallbacksAndMessages(null);
    ArrayList all = popup.i;
    int size = all.size();
    int i = 0;
    while (true) {
      if (i >= size) {
        i = -1;
        break;
      } else if (menu == ((j.f_2) all.get(i)).b) {
        break;
      } else {
        i++;
      }
    }
    // A menu not in popup.i schedules nothing.
    if (i == -1) {
      return;
    }
    int i2 = i + 1;
    j.f_2 nextInfo = null;
    // The last entry has no successor, so nextInfo stays null.
    if (i2 < all.size()) {
      nextInfo = (j.f_2) all.get(i2);
    }
    O1.a_2 hoverRunnable = new O1.a_2(this, nextInfo, item, menu, 4);
    // Runs 200 ms later, keyed by menu so g() can cancel it.
    popup.f.postAtTime(hoverRunnable, menu, SystemClock.uptimeMillis() + 200);
  }

  @Override
  public void onComplete() {
    switch (this.kind) {
      case 0:
        ((QuickSleepActivity) this.target).engine.finishSegments(0);
        return;
      default:
        ((RelaxSleepActivity) this.target).engine.finishSegments(1);
        return;
    }
  }

  @Override
  public N.E0_2 p(View view, N.E0_2 insets) {
    CoordinatorLayout parent = (CoordinatorLayout) this.target;
    // Work and relayout happen only when the insets differ from those already stored.
    if (!M.b_2.a(parent.o, insets)) {
      parent.o = insets;
      boolean bl = insets.d() > 0;
      parent.p = bl;
      // Drawing is skipped only when p is false and there is no background.
      parent.setWillNotDraw(!bl && parent.getBackground() == null);
      N.C0_2 syncRes = insets.a;
      if (!syncRes.m()) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; ++i) {
          View child = parent.getChildAt(i);
          WeakHashMap weakHashMap = N.X_2.a;
          if (!N.F_2.b(child)) continue;
          if (((z.d_2)child.getLayoutParams()).a == null) continue;
          if (!syncRes.m()) continue;
          break;
        }
      }
      parent.requestLayout();
    }
    return insets;
  }

  public MultiCallbackAdapter(int i) {
    this.kind = i;
    // Kind 17 leaves target null; every other kind starts with an empty insertion-ordered map.
    switch (i) {
      case 17:
        break;
      default:
        this.target = new LinkedHashMap();
        break;
    }
  }
}
