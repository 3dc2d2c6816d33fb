/*
 * Handles the positive button of two confirmation dialogs, with the action chosen by which
 * constructor set kind. Kind 0 is built from the report screen. It turns the picked birthdate and
 * the checked gender button into an age, stores all three in the "aika_prefs" preferences, and
 * sends them to Firestore when a user is signed in. It then starts the report for the given file.
 * Kind 1 is built from the archive screen: it deletes a report file and removes that report's card
 * from the list.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.ReportArchiveActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public final class ProfileDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final BaseActivity activity;
    public final File file;
    /**
     * Holds the one-element Calendar[] birthdate holder for kind 0 and the parent LinearLayout for
     * kind 1. onClick casts it back according to kind.
     */
    public final Object data;
    /**
     * For kind 0 this is the gender RadioGroup. For kind 1 it is the card that is removed from the
     * parent held in data.
     */
    public final LinearLayout layout;

    public ProfileDialogListener(SleepReportActivity activity, Calendar[] data, RadioGroup rg, File reportFile) {
        this.kind = 0;
        this.activity = activity;
        this.data = data;
        this.layout = rg;
        this.file = reportFile;
    }

    public ProfileDialogListener(ReportArchiveActivity activity, File pf, LinearLayout parent, LinearLayout card) {
        this.kind = 1;
        this.activity = activity;
        this.file = pf;
        this.data = parent;
        this.layout = card;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        LinearLayout layout2 = this.layout;
        Object data2 = this.data;
        File file2 = this.file;
        final BaseActivity baseActivity = this.activity;
        switch (kind) {
            case 0: {
                SleepReportActivity activity2 = (SleepReportActivity) baseActivity;
                Calendar[] birthCal = (Calendar[]) data2;
                RadioGroup rg2 = (RadioGroup) layout2;
                long birthdateMs = birthCal[0].getTimeInMillis();
                RadioButton selectedRb = (RadioButton) rg2.findViewById(rg2.getCheckedRadioButtonId());
                // The checked button's tag becomes the stored gender. When the lookup finds no
                // button, "other" is used instead.
                final String gender = selectedRb != null ? selectedRb.getTag().toString() : "other";
                int age = SleepReportActivity.yearsBetween(birthdateMs, System.currentTimeMillis());
                // Ages outside 5 to 120 are replaced by 30. For example, a birthdate two years
                // back gives 2, which is stored and reported as 30.
                if (age < 5 || age > 120) {
                    age = 30;
                }
                // Preferences are written before the cloud step, so the local profile is kept even
                // when no user is signed in.
                activity2.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).edit()
                        .putLong("user_birthdate", birthdateMs)
                        .putInt("user_age", age)
                        .putString("user_gender", gender)
                        .apply();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    Log.w("Aika_Report", "saveProfileToFirestore: FirebaseUser null（用户未登录或 Auth 未初始化），无法存云端 → 重装会丢");
                    activity2.showMessage(activity2.getString(R.string.report_profile_no_user_hint));
                } else {
                    String uid = user.getUid();
                    final HashMap<String, Object> m = new HashMap<>();
                    m.put("age", age);
                    m.put("gender", gender);
                    // Age and gender are always sent, but the birthdate is added only when it is
                    // positive.
                    if (birthdateMs > 0L) {
                        m.put("birthdate", birthdateMs);
                    }
                    m.put("updatedAt", FieldValue.serverTimestamp());
                    activity2.showMessage(activity2.getString(R.string.report_posting));
                    activity2.writeProfile(uid, m, 0);
                }
                // The report runs in both branches, and it uses the corrected age rather than the
                // raw one.
                activity2.runReport(file2, age, gender);
                return;
            }
            default:
                ReportArchiveActivity ra = (ReportArchiveActivity) baseActivity;
                // The card is taken off its parent in the same click, so the list stops showing
                // the report whose file is deleted here.
                file2.delete();
                ((LinearLayout) data2).removeView(layout2);
                Toast.makeText(ra, R.string.report_delete_done, Toast.LENGTH_SHORT).show();
        }
    }
}
