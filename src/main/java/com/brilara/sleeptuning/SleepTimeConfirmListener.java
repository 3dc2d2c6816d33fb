/*
 * Turns the duration form's selection into minutes, stores the loop choice on the controller, and
 * starts the product either directly or behind an EEG quality check dialog.
 */
package com.brilara.sleeptuning;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.Switch;

import app.dialog.ProgressDialogFragment;
import trace.ClasTraceLogger;

public final class SleepTimeConfirmListener implements DialogInterface.OnClickListener {
    public final SleepSessionController owner;
    public final NumberPicker hourPicker;
    public final int[] minuteValues;
    public final NumberPicker minutePicker;
    public final Switch loopSwitch;
    public final ProductItem holder;

    public SleepTimeConfirmListener(SleepSessionController sleepSessionController, NumberPicker numberPicker, int[] nArray, NumberPicker numberPicker2, Switch switch_, ProductItem productItem) {
        this.owner = sleepSessionController;
        this.hourPicker = numberPicker;
        this.minuteValues = nArray;
        this.minutePicker = numberPicker2;
        this.loopSwitch = switch_;
        this.holder = productItem;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        SleepSessionController owner = this.owner;
        // This already holds hours converted to minutes. The minute picker's value is an index
        // into minuteValues, not minutes. Example: hour 7 and index 6 give 420 + 30 = 450.
        int minutes = this.hourPicker.getValue() * 60;
        int index = this.minutePicker.getValue();
        int n2 = minutes + this.minuteValues[index];
        // A duration of zero falls back to seven hours
        if (n2 == 0) {
            n2 = 420;
        }
        // Set before either start path, so a direct start and one after the EEG check both see the
        // same loop setting.
        owner.loopEnabled = this.loopSwitch.isChecked();
        ProductItem holder = this.holder;
        // Closed-loop products start only through the EEG check dialog, which receives
        // the same duration.
        if (!holder.isClosedLoop) {
            owner.startSession(holder, n2);
        } else {
            ClasTraceLogger classTraceLogger = new ClasTraceLogger(owner, holder, n2);
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.listener = classTraceLogger;
            // The check dialog starts with a retry count of zero and is added under the tag
            // EegQualityCheck in the activity's fragment manager.
            fragment.retryCount = 0;
            fragment.show(owner.activity.getSupportFragmentManager(), "EegQualityCheck");
        }
    }
}
