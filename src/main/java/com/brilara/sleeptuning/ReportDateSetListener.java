/*
 * Date picker callback for ReportCenterActivity. It stores the picked date in the activity's
 * filter fields and shows it on the filter button in year-month-day form. It then makes the export
 * button visible and reapplies the filters.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

public final class ReportDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final ReportCenterActivity activity;
    public ReportDateSetListener(ReportCenterActivity reportCenterActivity) {
        this.activity = reportCenterActivity;
    }
    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        ReportCenterActivity reportCenterActivity = this.activity;
        // The year goes into filterMode, the 1-based month into filterQuality and the day into
        // filterStage.
        reportCenterActivity.filterMode = year;
        // DatePicker months are zero-based.
        int displayMonth = month + 1;
        reportCenterActivity.filterQuality = displayMonth;
        reportCenterActivity.filterStage = dayOfMonth;
        // Locale.US keeps the digits ASCII; month and day are zero-padded to two places.
        String strFormat = String.format(Locale.US, "%d-%02d-%02d", Integer.valueOf(year), Integer.valueOf(displayMonth), Integer.valueOf(dayOfMonth));
        reportCenterActivity.filterButton.setText(strFormat);
        reportCenterActivity.exportButton.setVisibility(View.VISIBLE);
        // Runs last, after all three fields and the button text are updated.
        reportCenterActivity.applyFilters();
    }
}
