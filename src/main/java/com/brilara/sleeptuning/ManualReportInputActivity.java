/*
 * Screen for entering one night's sleep report by hand. onCreate binds every input field, fills in
 * defaults for the date, bedtime and wake time, and then wires the quality slider and the save
 * button. Mode numbers passed to the shared listener classes choose each handler's action: back is
 * 0 and save is 1.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ManualReportInputActivity extends BaseActivity {
    /** Read by ButtonClickListener to make sure this class is initialised; carries no state. */
    public static final int defaultMode = 0;

    public EditText dateInput;
    public EditText bedtimeInput;
    public EditText wakeTimeInput;
    public EditText durationInput;
    public EditText latencyInput;
    public EditText awakeningsInput;
    public EditText qualityInput;
    public EditText moodInput;
    public EditText notesInput;
    public Switch napSwitch;
    public Switch alarmSwitch;
    public SeekBar qualityBar;
    public TextView qualityLabel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_report_input);

        findViewById(R.id.backButton).setOnClickListener(new ButtonClickListener(this, 0));

        // The fields are assigned here, before any handler that could read them is attached.
        dateInput = findViewById(R.id.dateInput);
        bedtimeInput = findViewById(R.id.bedtimeInput);
        wakeTimeInput = findViewById(R.id.wakeTimeInput);
        durationInput = findViewById(R.id.durationInput);
        latencyInput = findViewById(R.id.latencyInput);
        awakeningsInput = findViewById(R.id.awakeningsInput);
        notesInput = findViewById(R.id.notesInput);
        qualityInput = findViewById(R.id.qualityInput);
        moodInput = findViewById(R.id.moodInput);
        qualityBar = findViewById(R.id.qualityInputBar);
        qualityLabel = findViewById(R.id.qualityLabel);
        napSwitch = findViewById(R.id.napSwitch);
        alarmSwitch = findViewById(R.id.alarmSwitch);

        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls back across month and year boundaries, so on the first of a month the
        // date shown is the last day of the previous month.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        // The pattern always gives a four-digit year, then month and day, and the formatter uses
        // the device's default locale.
        dateInput.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime()));
        // Default times are plain "HH:mm" text, not parsed values.
        bedtimeInput.setText("23:00");
        wakeTimeInput.setText("07:00");

        // The slider listener gets this activity and mode 1, so it can reach qualityLabel and the
        // other fields.
        qualityBar.setOnSeekBarChangeListener(new SleepSeekBarListener(this, 1));

        // Save is wired last, once every field and default is in place.
        findViewById(R.id.saveButton).setOnClickListener(new ButtonClickListener(this, 1));
    }
}
