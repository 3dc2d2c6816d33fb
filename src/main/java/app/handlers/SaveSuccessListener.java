/*
 * Shows a short toast after a successful save, filling the edf_save_complete string with the
 * stored integer. The success result itself is ignored.
 */
package app.handlers;

import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.OnSuccessListener;

/** Success listener that shows a toast formatted with {@link #var}. */
public final class SaveSuccessListener implements OnSuccessListener {
    public final SleepReportActivity activity;
    public final int var;
    public SaveSuccessListener(SleepReportActivity activity, int var) { this.activity = activity; this.var = var; }
    @Override
    public final void onSuccess(Object objVoid) {
        // The int is boxed into a one-element array of format arguments.
        Object[] toastArgs = new Object[] { var };
        Toast.makeText(activity, activity.getString(R.string.edf_save_complete, toastArgs), Toast.LENGTH_SHORT).show();
    }
}
