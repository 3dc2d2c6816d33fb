/*
 * Runs one of four dialog-button actions chosen by the opcode, with arg0 as the host and arg1 as
 * the item. The actions are starting EDF analysis, handing a product to a modal controller,
 * switching the app language, or renaming the user. The language and rename branches save the
 * choice locally. For a signed-in user, the rename is also written to the Firestore users
 * document.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import app.compat.ViewStringUtils;
import app.ui.AppHelper;

import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.ProductItem;
import com.brilara.sleeptuning.ProfileActivity;
import com.brilara.sleeptuning.ModalController;
import com.brilara.sleeptuning.SwitchingFailureListener;
import com.brilara.sleeptuning.UserManagementActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Dialog click listener; {@link #opcode} selects the action run with the captured arguments. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int opcode;
    public final Object arg0, arg1;

    public DialogClickHandler(int opcode, Object arg0, Object arg1) {
        this.opcode = opcode;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object a0 = arg0; Object a1 = arg1;
        switch (opcode) {
            case 0: {
                ((SleepReportActivity) a0).analyzeEdf((File) a1, -1, "");
                return;
            }
            case 1: {
                ModalController v = (ModalController) a0;
                // The dialog closes before the product is handled.
                dialog.dismiss();
                v.handleProduct((ProductItem) a1);
                return;
            }
            case 2: {
                ProfileActivity v = (ProfileActivity) a0;
                dialog.dismiss();
                // which is the chosen list row: 0 means auto, 1 English, and any other row
                // Chinese.
                String newLang = which==0 ? "auto" : which==1 ? "en" : "zh";
                // a1 holds the current language, so choosing it again only closes the dialog.
                if (!newLang.equals((String)a1)) {
                    AppHelper.getInstance();
                    v.getSharedPreferences("aika_language_prefs", Context.MODE_PRIVATE).edit().putString("app_language", newLang).apply();
                    // restart the task so the new language is applied everywhere
                    Intent ri = new Intent(v, MainActivity.class);
                    // CLEAR_TASK works only with NEW_TASK. Together they replace the current task
                    // with a fresh MainActivity.
                    ri.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.startActivity(ri);
                    v.finish();
                }
                return;
            }
            default: {
                UserManagementActivity v = (UserManagementActivity) a0;
                String newName = ViewStringUtils.getTrimmedText((EditText) a1);
                // A name that is empty after trimming saves nothing.
                if (newName.isEmpty()) {
                    Toast.makeText(v, com.brilara.sleeptuning.R.string.name_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Local state and the view change before the remote write, so the success
                    // toast shows even if Firestore later fails.
                    v.profileStore.setNickname(newName);
                    v.nicknameView.setText(newName);
                    Toast.makeText(v, com.brilara.sleeptuning.R.string.name_updated, Toast.LENGTH_SHORT).show();
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("nickname", newName);
                        // updatedAt is epoch milliseconds from the device clock.
                        updates.put("updatedAt", System.currentTimeMillis());
                        FirebaseFirestore.getInstance().collection("users")
                                .document(user.getUid())
                                .update(updates)
                                .addOnFailureListener(new SwitchingFailureListener(2, user, updates));
                    }
                }
                return;
            }
        }
    }
}
