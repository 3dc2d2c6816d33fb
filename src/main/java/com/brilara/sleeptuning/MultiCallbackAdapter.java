/*
 * One class implements several unrelated callback interfaces, and each method casts target to the
 * type it needs, so an instance must be built with a target that matches the callbacks it will
 * receive. Besides the constructor, only the segment callbacks read kind, to choose between the
 * quick and relax sleep activities. It also offers a static schema check for the Room
 * interventions table and a handler that records profile-install result codes on a
 * ProfileInstallReceiver.
 */
package com.brilara.sleeptuning;

import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.akp.SegmentsCallback;

import sheet.SideSheetMetrics;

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
  /**
   * Not final and not checked, so a target of the wrong type fails with ClassCastException on the
   * first callback that casts it.
   */
  public Object target;

  public MultiCallbackAdapter(Object target, int i) {
    this.kind = i;
    this.target = target;
  }

  /**
   * Builds the expected interventions schema: seven columns with id as primary key position 1, NOT
   * NULL on all but productId and phase, no foreign keys, and one non-unique ascending index on
   * sessionId. It then compares that with what the database holds.
   */
  public static RoomOpenHelper.ValidationResult createInterventionTableInfo(SupportSQLiteDatabase db) {
    HashMap expectedColumns = new HashMap(7);
    expectedColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
    expectedColumns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, 1));
    expectedColumns.put("productId", new TableInfo.Column("productId", "TEXT", false, 0, null, 1));
    expectedColumns.put("timestampMs", new TableInfo.Column("timestampMs", "INTEGER", true, 0, null, 1));
    expectedColumns.put("stimIndex", new TableInfo.Column("stimIndex", "INTEGER", true, 0, null, 1));
    expectedColumns.put("volumeDb", new TableInfo.Column("volumeDb", "REAL", true, 0, null, 1));
    expectedColumns.put("phase", new TableInfo.Column("phase", "TEXT", false, 0, null, 1));
    HashSet expectedForeignKeys = new HashSet(0);
    HashSet expectedIndices = new HashSet(1);
    List indexColumns = Arrays.asList("sessionId");
    List indexOrders = Arrays.asList("ASC");
    expectedIndices.add(new TableInfo.Index("index_interventions_sessionId", false, indexColumns, indexOrders));
    TableInfo expected = new TableInfo("interventions", expectedColumns, expectedForeignKeys, expectedIndices);

    // Reads the table's columns, foreign keys and CREATE INDEX indexes (origin "c") through the
    // PRAGMA table_info / foreign_key_list / index_list queries.
    TableInfo found = TableInfo.read(db, "interventions");
    // Any difference, even an index name or a column's nullability, fails validation, and the
    // message prints both schemas for comparison.
    if (!expected.equals(found)) {
      return new RoomOpenHelper.ValidationResult(false, "interventions(com.brilara.sleeptuning.db.InterventionEvent).\n Expected:\n" + expected + "\n Found:\n" + found);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  /**
   * For a j.F_2 menu it first calls c(false) on z.k(), then forwards the same arguments to the
   * target's e callback if one is set.
   */
  @Override
  public void a(j.m_2 menu, boolean z) {
    if (menu instanceof j.F_2) {
      ((j.F_2) menu).z.k().c(false);
    }
    j.y_2 callback = ((k.i_2) this.target).e;
    if (callback != null) {
      callback.a(menu, z);
    }
  }

  @Override
  public void b(int i) {
  }

  /**
   * Maps a result code to its constant name; code 9 and anything outside 1 to 11 map to an empty
   * string.
   */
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
    // Only codes 6, 7 and 8 are logged, with extras cast to Throwable, so for those codes extras
    // must be a Throwable or null; every code is then stored as the receiver's result code.
    if (code == 6 || code == 7 || code == 8) {
      Log.e("ProfileInstaller", result, (Throwable) extras);
    }
    ((ProfileInstallReceiver) this.target).setResultCode(code);
  }

  /**
   * Returns false when the menu is the target's own c, and otherwise returns the e callback's
   * answer, or false if e is null.
   */
  @Override
  public boolean d(j.m_2 menu) {
    k.i_2 adapter = (k.i_2) this.target;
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

  /**
   * Kind 0 sends segments to QuickSleepActivity's engine with 0 as the first argument; any other
   * kind casts the target to RelaxSleepActivity and passes 1.
   */
  @Override
  public void onSegments(Segment[] segmentArr) {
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
    k.e1_2 listener = ((k.MenuViewCallbacks) this.target).v;
    if (listener != null) {
      listener.f(menu);
    }
  }

  /**
   * Removes everything f holds with this menu as token, which includes the delayed runnable posted
   * by k.
   */
  @Override
  public void g(j.m_2 menu, j.o_2 item) {
    ((j.g_2) this.target).f.removeCallbacksAndMessages(menu);
  }

  @Override
  public boolean h(j.m_2 menu, MenuItem item) {
    k.l_2 clickListener = ((k.MenuViewCallbacks) this.target).A;
    return clickListener != null && ((k.e1_2) clickListener).a.H.a(item);
  }

  @Override
  public void i(int i) {
  }

  /**
   * Returns m minus l_3 minus n, clamped at zero: with m 400, l_3 320 and n 100 the raw value is
   * -20, so 0 is returned.
   */
  public int getAvailableWidth() {
    SideSheetMetrics behavior = (SideSheetMetrics) this.target;
    return Math.max(0, behavior.m - behavior.l_3 - behavior.n);
  }

  /**
   * Clears every pending item on f, since a null token matches all, then finds this menu's
   * position among the entries of popup.i by their b field.
   */
  @Override
  public void k(j.m_2 menu, j.o_2 item) {
    j.g_2 popup = (j.g_2) this.target;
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
    // A menu missing from the list gets nothing scheduled, but the clear above has already run.
    if (i == -1) {
      return;
    }
    int i2 = i + 1;
    j.f_2 nextInfo = null;
    // The next entry is null when this menu is the last one in the list.
    if (i2 < all.size()) {
      nextInfo = (j.f_2) all.get(i2);
    }
    O1.a_2 hoverRunnable = new O1.a_2(this, nextInfo, item, menu, 4);
    // Runs 200 ms after the current uptime; the menu token lets g cancel it alone.
    popup.f.postAtTime(hoverRunnable, menu, SystemClock.uptimeMillis() + 200);
  }

  /**
   * Same kind mapping as onSegments: 0 finishes on QuickSleepActivity's engine, anything else on
   * RelaxSleepActivity's.
   */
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

  /**
   * Acts only when the insets differ from the stored o: it stores them, sets p when d() is
   * positive, and allows skipping drawing only when p is false and there is no background. The
   * same insets object is returned whether or not they changed.
   */
  @Override
  public N.E0_2 p(View view, N.E0_2 insets) {
    z.InsetsHost parent = (z.InsetsHost) this.target;
    if (!java.util.Objects.equals(parent.o, insets)) {
      parent.o = insets;
      boolean bl = insets.d() > 0;
      parent.p = bl;
      parent.setWillNotDraw(!bl && parent.getBackground() == null);
      N.C0_2 syncRes = insets.a;
      if (!syncRes.m()) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; ++i) {
          View child = parent.getChildAt(i);
          if (!child.getFitsSystemWindows()) continue;
          if (((CoordinatorLayout.LayoutParams)child.getLayoutParams()).getBehavior() == null) continue;
          if (!syncRes.m()) continue;
          break;
        }
      }
      // The layout is requested only when the insets changed, so repeated identical insets cause
      // no relayout.
      parent.requestLayout();
    }
    return insets;
  }

  /**
   * Kind 17 leaves target null; every other kind starts with an empty LinkedHashMap as target.
   */
  public MultiCallbackAdapter(int i) {
    this.kind = i;
    switch (i) {
      case 17:
        break;
      default:
        this.target = new LinkedHashMap();
        break;
    }
  }
}
