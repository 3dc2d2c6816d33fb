/*
 * Keeps a 1-based score and its label in step with a SeekBar. The score is written into an array
 * shared with the code that created the bar.
 */
package app.handlers;

import android.widget.SeekBar;
import android.widget.TextView;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SleepReportActivity activity;
    public final int[] progressHolder;
    public final TextView label;

    public SeekBarListener(SleepReportActivity activity, int[] progressHolder, TextView label) {
        this.activity = activity;
        this.progressHolder = progressHolder;
        this.label = label;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 to 9 maps to scores 1 to 10, so progress 4 gives 5. Both user drags and
        // code-driven changes update the holder.
        this.progressHolder[0] = progress + 1;
        this.label.setText(this.activity.getString(R.string.reportScoreUnit, Integer.valueOf(this.progressHolder[0])));
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
