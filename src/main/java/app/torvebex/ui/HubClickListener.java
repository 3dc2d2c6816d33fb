/*
 * Handles the hub screen's clicks, one behavior per mode. Mode 0 closes the hub, mode 1 shows a
 * cancelable loading dialog with a 30-second timeout task, and mode 3 opens either the report
 * center or a demo sleep report. The remaining modes each start one activity, and every value
 * above 7 opens the modules list.
 */
package app.torvebex.ui;

import android.content.Context;
import alert.AlertDialogParams;
import app.billing.AlertDialogBuilder;
import app.tasks.DismissTask;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.brilara.sleeptuning.DialogClickListener;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.cbti.CbtiHubActivity;
import com.brilara.sleeptuning.cbti.CbtiModulesActivity;
import com.brilara.sleeptuning.cbti.CbtiProgressActivity;
import com.brilara.sleeptuning.cbti.ProjectionCardActivity;
import com.brilara.sleeptuning.cbti.SleepHygieneActivity;
import com.brilara.sleeptuning.cbti.StimulusControlActivity;
import com.brilara.sleeptuning.cbti.ThoughtRecordActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;

public final class HubClickListener implements View.OnClickListener {
    public final int mode;
    public final CbtiHubActivity activity;

    public HubClickListener(CbtiHubActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CbtiHubActivity activity = this.activity;
        switch (mode) {
            case 0:
                int initialTab = CbtiHubActivity.INITIAL_TAB;
                activity.finish();
                return;
            case 1:
                // Dismissing an already-shown dialog first keeps a single dialog on screen, and
                // its dismiss listener removes that dialog's pending timeout task.
                Dialog dialog = activity.dialog;
                if (dialog != null && dialog.isShowing()) {
                    activity.dialog.dismiss();
                }
                String message = activity.getString(R.string.cbti_hub_loading_content);
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessageRes(R.string.cbti_hub_loading_message);
                AlertDialogParams params = (AlertDialogParams) builder.host;
                params.message = message;
                builder.setNegativeButton(R.string.action_cancel, new DialogClickListener(activity, 4));
                // Because the dialog is cancelable, back and touches outside close it; either way
                // the dismiss listener runs.
                params.cancelable = true;
                (activity.dialog = builder.buildDialog()).setCanceledOnTouchOutside(true);
                activity.dialog.setOnDismissListener(new HubDismissListener(activity));
                activity.dialog.show();
                // The task is stored on the activity before posting so the dismiss listener can
                // find and remove it. Otherwise it runs after 30000 ms, which is 30 s.
                DismissTask task = activity.dismissTask = new DismissTask(activity, 2);
                activity.mainHandler.postDelayed(task, 30000L);
                return;
            case 2:
                int initialTab2 = CbtiHubActivity.INITIAL_TAB;
                activity.getClass();
                activity.startActivity(new Intent(activity, CbtiProgressActivity.class));
                return;
            case 3:
                int initialTab3 = CbtiHubActivity.INITIAL_TAB;
                // A recent report from the device opens the report center; otherwise a demo sleep
                // report is shown.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE);
                if (sharedPreferences.getBoolean("last_bci_available", false)) {
                    long lastReportTs = sharedPreferences.getLong("last_report_ts", 0L);
                    // 172800000 ms is 48 hours, so a report 30 h old opens the report center while
                    // one 50 h old gets the demo. A missing timestamp reads as 0 and so counts as
                    // too old.
                    if (System.currentTimeMillis() - lastReportTs <= 172800000L) {
                        activity.startActivity(new Intent(activity, ReportCenterActivity.class));
                        return;
                    }
                }
                Intent intent = new Intent(activity, SleepReportActivity.class);
                intent.putExtra("is_demo", true);
                activity.startActivity(intent);
                return;
            case 4:
                int initialTab4 = CbtiHubActivity.INITIAL_TAB;
                activity.getClass();
                activity.startActivity(new Intent(activity, StimulusControlActivity.class));
                return;
            case 5:
                int initialTab5 = CbtiHubActivity.INITIAL_TAB;
                activity.getClass();
                activity.startActivity(new Intent(activity, ProjectionCardActivity.class));
                return;
            case 6:
                int initialTab6 = CbtiHubActivity.INITIAL_TAB;
                activity.getClass();
                activity.startActivity(new Intent(activity, ThoughtRecordActivity.class));
                return;
            case 7:
                int initialTab7 = CbtiHubActivity.INITIAL_TAB;
                activity.getClass();
                activity.startActivity(new Intent(activity, SleepHygieneActivity.class));
                return;
            // Mode 8 and any unlisted value land here and open the modules list.
            default:
                int initialTab8 = CbtiHubActivity.INITIAL_TAB;
                activity.getClass();
                activity.startActivity(new Intent(activity, CbtiModulesActivity.class));
                return;
        }
    }
}
