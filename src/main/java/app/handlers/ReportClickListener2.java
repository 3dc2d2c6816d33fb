/*
 * Click handler shared by three kinds of view, with the action picked by kind. Kind 0 opens a date
 * picker for the birthdate held in a one-element Calendar array and hands the choice to
 * DateSetListener together with the label view. Kind 1 starts a background request for the entry
 * whose "_docId" a JSONObject holds. Any other kind asks for confirmation before handing the stop
 * action for that entry to SleepDialogClickListener.
 */
package app.handlers;

import app.billing.AlertDialogBuilder;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.CommunityRequestRunnable;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepProfileActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Calendar;

import org.json.JSONObject;

public final class ReportClickListener2 implements View.OnClickListener {

    public final int kind;
    public final BaseActivity activity;
    public final Object data;
    public final View view;

    public ReportClickListener2(BaseActivity activity, Object data, View view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.view = view;
    }

    @Override
    public final void onClick(View clicked) {
        View v = this.view;
        Object d = this.data;
        final BaseActivity a = this.activity;
        switch (kind) {
            case 0: {
                SleepReportActivity ra = (SleepReportActivity) a;
                final Calendar[] bd = (Calendar[]) d;
                final TextView t = (TextView) v;
                // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH, so the picker opens
                // on the stored date, with the month zero-based as both APIs expect.
                DatePickerDialog dp = new DatePickerDialog(ra, new DateSetListener(ra, bd, t), bd[0].get(1), bd[0].get(2), bd[0].get(5));
                // Capping the picker at the current time keeps future birthdates out of the
                // choice.
                dp.getDatePicker().setMaxDate(System.currentTimeMillis());
                dp.show();
                return;
            }
            case 1: {
                SleepProfileActivity pa = (SleepProfileActivity) a;
                JSONObject item = (JSONObject) d;
                final TextView btn = (TextView) v;
                // A missing "_docId" gives an empty string, which is passed on unchanged.
                final String doctorId = item.optString("_docId", "");
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    Toast.makeText(pa, R.string.login_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabling the button before the thread starts stops a second tap from launching
                // another request for the same entry.
                btn.setEnabled(false);
                new Thread(new CommunityRequestRunnable(pa, user, doctorId, btn, 0)).start();
                return;
            }
            default: {
                SleepProfileActivity pa = (SleepProfileActivity) a;
                JSONObject item = (JSONObject) d;
                final LinearLayout card = (LinearLayout) v;
                final String drId = item.optString("_docId", "");
                AlertDialogBuilder b = new AlertDialogBuilder(pa);
                b.setMessageRes(R.string.follow_confirm_stop);
                b.setTitleRes(R.string.follow_btn_following);
                b.setNegativeButton(R.string.cancel, null);
                // Only the positive button carries an action. SleepDialogClickListener with kind 1
                // receives the id and the card view.
                b.setPositiveButton(R.string.follow_btn_stop, new SleepDialogClickListener(pa, drId, card, 1));
                b.show2();
                return;
            }
        }
    }
}
