/*
 * Seeds distribution slots and pool products, then checks how the main screen maps them onto its
 * slot views and how the session panel lists the drawer's products. Slots for this app fill the
 * view that matches their slotNumber, while slot 9 and another app's slot stay off the screen. The
 * panel shows only the products named in the drawer record, pinned ones first and then by
 * sort_order, with checkboxes marking the programmes already in slots. Records seeded through put
 * are tracked in seeded and cleared around each test.
 */
package com.brilara.sleeptuning;

import static com.brilara.sleeptuning.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The programme pool fills the main screen's eight slots and the programme panel. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeSlotsTest {
  private final List<String> seeded = new ArrayList<>();

  /**
   * Routes every record through seed so that its path lands in seeded for clearing.
   */
  private void put(String path, Object... keyValues) {
    ScreenTestSupport.seed(seeded, path, keyValues);
  }

  @Before
  public void setUp() {
    ScreenTestSupport.pauseFrames();
    ScreenTestSupport.bindNeuralService();
    ScreenTestSupport.clearSeeded(seeded);
    put("distribution_slots/slot_a", "appId", "sleep_tuning", "slotNumber", 2L, "currentProductId", "p_relax");
    put("distribution_slots/slot_b", "appId", "sleep_tuning", "slotNumber", 1L, "currentProductId", "p_calm",
        "isLocked", true);
    put("distribution_slots/slot_c", "appId", "sleep_tuning", "slotNumber", 9L, "currentProductId", "p_far");
    put("distribution_slots/other_app", "appId", "other", "slotNumber", 3L, "currentProductId", "p_extra");
    put("product_pool/relax", "product_id", "p_relax", "name", "Relax Wave", "sort_order", 2L);
    put("product_pool/calm", "product_id", "p_calm", "name", "Calm Night", "sort_order", 1L);
    put("product_pool/far", "product_id", "p_far", "name", "Far Away", "sort_order", 3L);
    // p_extra is pinned and has the highest sort_order, 5, and only another app's slot uses it; it
    // still comes first in the panel because pinning outranks sort_order.
    put("product_pool/extra", "product_id", "p_extra", "name", "Extra Boost", "sort_order", 5L, "pinned", true);
    // The drawer names three products; p_far fills slot 9 but is absent from the drawer, so the
    // panel has three rows.
    put("distribution_drawers/sleep_tuning_drawer_1", "products", Arrays.asList("p_relax", "p_calm", "p_extra"));
  }

  @After
  public void tearDown() {
    ScreenTestSupport.clearSeeded(seeded);
  }

  private static String text(MainActivity main, int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  @Test
  public void slotsFillInSlotOrderAndThePanelListsThePool() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ScreenTestSupport.settle();

    // Slots by slotNumber; slot 9 and other apps' slots stay off the screen.
    assertEquals("Calm Night", text(main, R.id.optText1));
    assertEquals("Relax Wave", text(main, R.id.optText2));
    // Unfilled slots show empty text and are not clickable; slot 3 stays empty although the other
    // app's slot uses number 3.
    for (int id : new int[] {R.id.optText3, R.id.optText4, R.id.optText8}) assertEquals("", text(main, id));
    assertFalse(main.findViewById(R.id.optSlot3).isClickable());

    // The session button opens the panel: the drawer's products, pinned first, then sort order.
    main.findViewById(R.id.btn_session).performClick();
    idle();
    LinearLayout list = main.findViewById(R.id.box_sleep);
    assertEquals(3, list.getChildCount());
    String[] names = new String[3];
    // Child 2 of each row is taken as its name label, so this depends on the row layout's child
    // order.
    for (int i = 0; i < 3; i++) names[i] = ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(2)).getText().toString();
    assertEquals(Arrays.asList("Extra Boost", "Calm Night", "Relax Wave"), Arrays.asList(names));
    // Slot 1's programme is checked and locked; the second slot's is checked; the rest is not.
    CheckBox calm = lastCheckBox(list.getChildAt(1));
    assertTrue(calm.isChecked());
    assertFalse(calm.isClickable());
    assertTrue(lastCheckBox(list.getChildAt(2)).isChecked());
    assertFalse(lastCheckBox(list.getChildAt(0)).isChecked());
  }

  /**
   * A row's checkbox is taken to be its last child.
   */
  private static CheckBox lastCheckBox(android.view.View row) {
    ViewGroup g = (ViewGroup) row;
    return (CheckBox) g.getChildAt(g.getChildCount() - 1);
  }
}
