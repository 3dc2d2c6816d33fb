/*
 * Formats and shows the date a user picks in a date dialog. The chosen day is written into a
 * Calendar shared with the creator through a one-element array, and then that Calendar is shown in
 * a text view.
 */
package app.handlers;

import android.app.DatePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import com.brilara.sleeptuning.report.SleepReportActivity;

import java.util.Calendar;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final SleepReportActivity activity;
    public final Calendar[] calendarHolder;
    public final TextView dateView;

    public DateSetListener(SleepReportActivity activity, Calendar[] calendarHolder, TextView dateView) {
        this.activity = activity;
        this.calendarHolder = calendarHolder;
        this.dateView = dateView;
    }

    @Override // android.app.DatePickerDialog.OnDateSetListener
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        SleepReportActivity sleepReportActivity = this.activity;
        // Calendar.set with three arguments changes only year, month and day, so the time of day
        // already in the shared Calendar is kept. Both DatePicker and Calendar count months from
        // 0, so the month passes through unchanged.
        this.calendarHolder[0].set(year, month, dayOfMonth);
        // The date pattern comes from the activity's locale and the user's settings, so the same
        // day can show differently on different devices.
        this.dateView.setText(DateFormat.getDateFormat(sleepReportActivity).format(this.calendarHolder[0].getTime()));
    }
}
