/*
 * Click handler for the CBT-I module detail screen, chosen by action. Action 0 closes the screen.
 * Action 1 marks the module done and then closes; the done mark goes into the aika_cbti_prefs
 * preferences and, for a signed-in user, into Firestore. Any other value opens the counselor
 * screen for the module. Completed modules are kept as a string set of module ids under
 * cbti_modules_done.
 */
package app.torvebex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.CbtiCounselorActivity;
import com.brilara.sleeptuning.cbti.CbtiModuleDetailActivity;
import com.google.firebase.Timestamp;

public final class ModuleDetailClickListener implements View.OnClickListener {

    public final CbtiModuleDetailActivity activity;
    public final int action;

    public ModuleDetailClickListener(CbtiModuleDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CbtiModuleDetailActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.finish();
                return;
            case 1:
                int i = CbtiModuleDetailActivity.DEFAULT_POSITION;
                SharedPreferences prefs = activity.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE);
                // The ids are copied into a new set because the set returned by getStringSet must
                // not be modified in place. Adding an id that is already present leaves the set
                // unchanged.
                java.util.Set<String> done = new java.util.HashSet<String>(prefs.getStringSet("cbti_modules_done", new java.util.HashSet<String>()));
                done.add(String.valueOf(activity.module.moduleId));
                // commit writes synchronously, so the done list is stored before the screen
                // finishes.
                prefs.edit().putStringSet("cbti_modules_done", done).commit();
                String uid = com.google.firebase.auth.FirebaseAuth.getInstance().getUid();
                if (uid != null) {
                    java.util.Map<String, Object> progressData = new java.util.HashMap<String, Object>();
                    progressData.put("completedWeeks", new java.util.ArrayList<String>(done));
                    progressData.put("lastCompletedWeek", activity.module.moduleId);
                    progressData.put("updatedAt", Timestamp.now());
                    // set replaces the whole current document, so completedWeeks mirrors the local
                    // set in HashSet order. Signed-out users keep only the local record.
                    com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document(uid).collection("cbti_progress").document("current").set(progressData);
                }
                Toast.makeText(activity, activity.getString(R.string.cbti_complete_toast, activity.module.moduleId), Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            default:
                int j = CbtiModuleDetailActivity.DEFAULT_POSITION;
                activity.getClass();
                // The detail screen is not finished here, so going back from the counselor returns
                // to it.
                Intent intent = new Intent(activity, CbtiCounselorActivity.class);
                intent.putExtra("module", activity.module);
                activity.startActivity(intent);

        }
    }
}
