/*
 * Handles clicks on the sleep report screen, with kind picking the action for the button each
 * instance is attached to. Some kinds open other screens. Two kinds capture the report's scroll
 * view as a bitmap and save it on the activity's executor. One opens a 1 to 10 rating dialog, and
 * one shows a share sheet fragment. All work goes through the single SleepReportActivity held
 * here.
 */
package app.handlers;

import android.view.Gravity;
import androidx.appcompat.app.AlertDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilara.sleeptuning.ManualReportInputActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.ReportArchiveActivity;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.SleepResultFragment;
import com.brilara.sleeptuning.AnalyticsLogger;
import com.brilara.sleeptuning.cbti.CbtiHubActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;

public final class ReportClickListener implements View.OnClickListener {
    public final int kind;
    public final SleepReportActivity activity;

    public ReportClickListener(SleepReportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SleepReportActivity sleepReportActivity = this.activity;
        // Kinds 0 to 7 have their own branches, and any other value opens the CBT-I hub screen.
        switch (kind) {
            case 0:
                sleepReportActivity.finish();
                return;
            case 1:
                sleepReportActivity.startActivity(new Intent(sleepReportActivity, ReportCenterActivity.class));
                return;
            case 2:
                // Request code 1001 comes back in the activity's onActivityResult, so that handler
                // must check the same number.
                sleepReportActivity.startActivityForResult(new Intent(sleepReportActivity, ManualReportInputActivity.class), 1001);
                return;
            case 3:
                sleepReportActivity.startActivity(new Intent(sleepReportActivity, ReportArchiveActivity.class));
                return;
            case 4:
                // Capture needs the report's scroll view. Without it, a message is shown and
                // nothing is saved.
                if (sleepReportActivity.reportScrollView == null) {
                    sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.reportCaptureNoContent));
                    return;
                }
                // The bitmap is captured here on the UI thread, and only the file writing goes to
                // the executor.
                Bitmap exportBitmap = AnalyticsLogger.captureScrollView(sleepReportActivity.reportScrollView);
                if (exportBitmap == null) {
                    sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.reportCaptureImageFailed));
                    return;
                }
                SleepReport exportReport = sleepReportActivity.currentReport;
                String exportId = "unknown";
                if (exportReport != null) {
                    String reportId = exportReport.reportId;
                    // Keeps only the digits of the report id for the file name, so "rpt_12a34"
                    // becomes "1234". A missing report or id gives "unknown".
                    exportId = reportId != null ? reportId.replaceAll("[^0-9]", "") : "unknown";
                }
                sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.reportExporting));
                // BitmapSaver mode 1 is the export path, and case 5 uses mode 0 for sharing. The
                // two cases are otherwise the same apart from their messages.
                sleepReportActivity.executor.execute(new BitmapSaver(sleepReportActivity, exportBitmap, exportId, 1));
                return;
            case 5:
                if (sleepReportActivity.reportScrollView == null) {
                    sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.reportNoContentToCapture));
                    return;
                }
                Bitmap shareBitmap = AnalyticsLogger.captureScrollView(sleepReportActivity.reportScrollView);
                if (shareBitmap == null) {
                    sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.reportCaptureFailed));
                    return;
                }
                SleepReport shareReport = sleepReportActivity.currentReport;
                String shareId = "unknown";
                if (shareReport != null) {
                    String reportId = shareReport.reportId;
                    shareId = reportId != null ? reportId.replaceAll("[^0-9]", "") : "unknown";
                }
                sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.reportShareSaving));
                sleepReportActivity.executor.execute(new BitmapSaver(sleepReportActivity, shareBitmap, shareId, 0));
                return;
            case 6:
                SleepReport ratedReport = sleepReportActivity.currentReport;
                if (ratedReport == null) {
                    return;
                }
                // The one-element array is shared with the seek bar listener and the confirm
                // handler. The confirm handler then reads whatever score the slider last set.
                int[] score = {5};
                TextView scoreView = new TextView(sleepReportActivity);
                scoreView.setText(sleepReportActivity.getString(R.string.reportScoreUnit, Integer.valueOf(5)));
                scoreView.setTextSize(24.0f);
                scoreView.setTextColor(Color.parseColor("#03DAC5"));
                scoreView.setGravity(Gravity.CENTER);
                scoreView.setPadding(0, 16, 0, 8);
                SeekBar seekBar = new SeekBar(sleepReportActivity);
                // With max 9 and progress 4, the listener's progress + 1 gives scores 1 to 10,
                // starting at 5, which matches score[0].
                seekBar.setMax(9);
                seekBar.setProgress(4);
                seekBar.setPadding(32, 0, 32, 0);
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(sleepReportActivity, score, scoreView));
                LinearLayout linearLayout = new LinearLayout(sleepReportActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(32, 24, 32, 16);
                TextView rangeView = new TextView(sleepReportActivity);
                rangeView.setText(R.string.reportScoreRange);
                rangeView.setTextColor(Color.parseColor("#808B96"));
                rangeView.setTextSize(11.0f);
                rangeView.setGravity(Gravity.CENTER);
                linearLayout.addView(scoreView);
                linearLayout.addView(seekBar);
                linearLayout.addView(rangeView);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(sleepReportActivity);
                dialogBuilder.setMessage(R.string.reportRateDialogMessage);
                dialogBuilder.setView(linearLayout);
                // The title is formatted once with the starting score of 5. Moving the slider
                // updates only the score text view above it.
                String buttonText = sleepReportActivity.getString(R.string.reportRateDialogTitle, Integer.valueOf(score[0]));
                // Kind 0 of this dialog listener gets the score holder and the report being rated,
                // so the confirm button can apply the chosen value.
                SleepDialogClickListener dialogClickListener = new SleepDialogClickListener(sleepReportActivity, score, ratedReport, 0);
                dialogBuilder.setTitle(buttonText);
                dialogBuilder.setPositiveButton(R.string.commonConfirm, dialogClickListener);
                // A null listener on the cancel button just dismisses the dialog, and the rating
                // is left as it was.
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.show();
                return;
            case 7:
                if (sleepReportActivity.currentReport != null) {
                    // The "share_report" tag lets the fragment manager find this sheet again. No
                    // sheet is shown until a report is loaded.
                    new SleepResultFragment(sleepReportActivity.currentReport).show(sleepReportActivity.getSupportFragmentManager(), "share_report");
                }
                return;
            default:
                sleepReportActivity.startActivity(new Intent(sleepReportActivity, CbtiHubActivity.class));
                return;
        }
    }
}
