/*
 * Handles a choice from a product's settings dialog for the SleepSessionController and ProductItem
 * it was built with. On the duration path it builds the form in code: two notes, an hour picker
 * beside a minute picker, and a loop switch. It hands those live widgets to
 * SleepTimeConfirmListener, which reads them only when Start is pressed.
 */
package com.brilara.sleeptuning;

import android.view.Gravity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Kind 0 activates the product straight away, kind 1 (structured programmes) plays its script or
 * opens its screen. Any other kind opens a duration dialog before starting.
 */
public final class SleepSettingsDialogListener
implements DialogInterface.OnClickListener {
    public final int kind;
    public final SleepSessionController owner;
    public final ProductItem holder;

    public SleepSettingsDialogListener(SleepSessionController sleepSessionController, ProductItem productItem, int n) {
        this.kind = n;
        this.owner = sleepSessionController;
        this.holder = productItem;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.kind) {
            default: {
                SleepSessionController owner = this.owner;
                Context context = owner.activity;
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // These padding values are raw pixels, not dp, so the form's spacing varies with
                // screen density.
                linearLayout.setPadding(60, 30, 60, 20);
                TextView textView = new TextView(context);
                textView.setText(R.string.duration_prompt);
                textView.setTextSize(14.0f);
                linearLayout.addView(textView);
                TextView textView1 = new TextView(context);
                textView1.setText(R.string.duration_auto_stop_note);
                textView1.setTextSize(14.0f);
                textView1.setPadding(0, 8, 0, 8);
                linearLayout.addView(textView1);
                LinearLayout linearLayout2 = new LinearLayout(context);
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.setGravity(Gravity.CENTER);
                NumberPicker numberPicker = new NumberPicker(context);
                // Hours run from 0 to 12 and open at 7; with the minute picker, this allows
                // anything from 0 to 12 h 55 min.
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(12);
                numberPicker.setValue(7);
                TextView textView2 = new TextView(context);
                textView2.setText(R.string.unit_hours);
                textView2.setTextSize(18.0f);
                // Labels and minute values must stay the same length, 12, matching the picker's
                // top index 11. Picker index i means nArray[i] minutes, so index 6 shows "30" and
                // adds 30.
                String[] stringArray = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
                int[] nArray = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
                NumberPicker numberPicker2 = new NumberPicker(context);
                numberPicker2.setMinValue(0);
                numberPicker2.setMaxValue(11);
                // Displayed values replace the numbers 0 to 11 with these two-digit labels, while
                // getValue still returns the index.
                numberPicker2.setDisplayedValues(stringArray);
                // The form opens at 7 h 00, which is 420 minutes, the same duration the confirm
                // listener substitutes when zero is chosen.
                numberPicker2.setValue(0);
                TextView textView3 = new TextView(context);
                textView3.setText(R.string.unit_minutes);
                textView3.setTextSize(18.0f);
                linearLayout2.addView(numberPicker);
                linearLayout2.addView(textView2);
                linearLayout2.addView(numberPicker2);
                linearLayout2.addView(textView3);
                linearLayout.addView(linearLayout2);
                LinearLayout linearLayout3 = new LinearLayout(context);
                linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout3.setPadding(0, 24, 0, 0);
                TextView textView4 = new TextView(context);
                textView4.setText(R.string.duration_loop_label);
                textView4.setTextSize(14.0f);
                // Width 0 with weight 1 lets the label take all spare width, pushing the switch to
                // the row's right end.
                textView4.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                Switch switch_ = new Switch(context);
                // Looping starts off; the confirm listener copies this switch's state into the
                // controller's loopEnabled.
                switch_.setChecked(false);
                linearLayout3.addView(textView4);
                linearLayout3.addView(switch_);
                linearLayout.addView(linearLayout3);
                TextView textView5 = new TextView(context);
                textView5.setText(R.string.duration_loop_note);
                textView5.setTextSize(14.0f);
                linearLayout.addView(textView5);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                ProductItem holder = this.holder;
                // The title is formatted with the product's name. Cancel has no listener, so it
                // only closes the dialog. Example: choosing 8 h and "15", then Start, gives the
                // confirm listener 495 minutes.
                builder.setTitle(context.getString(R.string.duration_dialog_title, new Object[]{holder.name})).setView(linearLayout)
                        .setPositiveButton(R.string.start_button, new SleepTimeConfirmListener(owner, numberPicker, nArray, numberPicker2, switch_, holder))
                        .setNegativeButton(R.string.cancel_button, null).show();
                break;
            }
            case 1: {
                // Structured programmes play their script; without one their own screen opens.
                new Thread(new app.background.DispatchRunnable(this.owner, this.holder.productType, this.holder.name, this.owner.programScreen, 2)).start();
                break;
            }
            case 0: {
                // No duration or loop setting is collected on this path; the item goes straight to
                // activate.
                this.owner.activate(this.holder);
                break;
            }
        }
    }
}
