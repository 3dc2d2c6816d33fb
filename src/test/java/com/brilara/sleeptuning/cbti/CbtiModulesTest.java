/*
 * Covers the weekly module list and a module's detail screen. Finishing a module through the
 * detail's bottom back button shows a toast. It also stores the module id in aika_cbti_prefs and
 * writes lastCompletedWeek under users/{uid}/cbti_progress/current in Firestore. Reopening the
 * list shows the new done count and the row's accent. A second test opens each module's start
 * action and checks which tool it starts. The @After sign-out keeps the signed-in user from
 * carrying into other tests.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static com.brilara.sleeptuning.cbti.CbtiScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import app.torvebex.ui.CbtiModule;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The weekly module list and a module's detail screen, reached from the hub. */
@RunWith(RobolectricTestRunner.class)
public class CbtiModulesTest {

  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  @Test
  public void openingAModuleAndMarkingItsWeekDoneShowsInTheListAndIsSynced() {
    String uid = signIn("modules-user");
    Intent toList = fromHub(R.id.tile_modules);
    assertStarts(CbtiModulesActivity.class, toList);
    CbtiModulesActivity list = open(CbtiModulesActivity.class, toList);
    // Six rows, none done yet, so the text reads 0 of 6.
    assertEquals(6, list.moduleList.getChildCount());
    assertEquals(list.getString(R.string.progress_modules_done, 0, 6), list.progressText.getText().toString());

    // Row 2 is module id 3, since ids are the row index plus one.
    list.moduleList.getChildAt(2).performClick();
    Intent toDetail = started(list);
    assertStarts(CbtiModuleDetailActivity.class, toDetail);
    CbtiModuleDetailActivity detail = open(CbtiModuleDetailActivity.class, toDetail);
    CbtiModule module = detail.module;
    assertEquals(3, module.moduleId);
    assertEquals(list.getString(R.string.module_3_title),
        ((TextView) detail.findViewById(R.id.module_title)).getText().toString());
    assertEquals(list.getString(R.string.module_3_desc),
        ((TextView) detail.findViewById(R.id.full_description)).getText().toString());

    detail.findViewById(R.id.btn_back_bottom).performClick();
    assertTrue(detail.isFinishing());
    assertEquals(detail.getString(R.string.cbti_complete_toast, 3), ShadowToast.getTextOfLatestToast());
    // The done set holds module ids as strings, here just "3".
    assertEquals(Collections.singleton("3"),
        list.getSharedPreferences("aika_cbti_prefs", 0).getStringSet("cbti_modules_done", null));
    DocumentSnapshot progress = FirebaseFirestore.getInstance().collection("users").document(uid)
        .collection("cbti_progress").document("current").get().getResult();
    assertEquals(Long.valueOf(3), progress.getLong("lastCompletedWeek"));

    // Back on the list: the done count and the row's accent follow.
    CbtiModulesActivity again = open(CbtiModulesActivity.class, toList);
    // One module is now done, so the count reads 1 of 6.
    assertEquals(list.getString(R.string.progress_modules_done, 1, 6), again.progressText.getText().toString());
    int accent = ((ColorDrawable) again.moduleList.getChildAt(2).findViewById(R.id.continue_label).getBackground()).getColor();
    // The done row's continue_label background must be exactly this ARGB value.
    assertEquals(0xFF03DAC5, accent);
  }

  @Test
  public void startActionOpensEachModulesTool() {
    CbtiModulesActivity list = open(CbtiModulesActivity.class, fromHub(R.id.tile_modules));
    // tools lists each row's expected start-action screen in row order; three rows open the quiz.
    Class<?>[] tools = {CbtiQuizActivity.class, ThoughtRecordActivity.class, CbtiQuizActivity.class,
        ProjectionCardActivity.class, com.brilara.sleeptuning.RelaxSleepActivity.class, CbtiQuizActivity.class};
    for (int i = 0; i < 6; i++) {
      list.moduleList.getChildAt(i).performClick();
      CbtiModuleDetailActivity detail = open(CbtiModuleDetailActivity.class, started(list));
      detail.findViewById(R.id.btn_start_action).performClick();
      Intent tool = started(detail);
      assertEquals(tools[i].getName(), tool.getComponent().getClassName());
      if (tools[i] == CbtiQuizActivity.class) {
        // Quiz screens get weekNumber = row + 1, for example row 2 gives 3. The 0 default makes a
        // missing extra fail the check.
        assertEquals(i + 1, tool.getIntExtra("weekNumber", 0));
      }
    }
  }
}
