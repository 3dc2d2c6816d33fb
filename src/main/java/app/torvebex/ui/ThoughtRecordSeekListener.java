/*
 * Mirrors a thought record seek bar's position into its value label: mode 0 drives the belief
 * label and any other mode drives the mood label. Touch start and stop need no work.
 */
package app.torvebex.ui;

import android.widget.SeekBar;

import com.brilara.sleeptuning.cbti.ThoughtRecordActivity;

public final class ThoughtRecordSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final ThoughtRecordActivity activity;

    public ThoughtRecordSeekListener(ThoughtRecordActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private final void onBarStartUnused(SeekBar bar) {
    }

    private final void onBarStopUnused(SeekBar bar) {
    }

    private final void onBarChangeUnused(SeekBar bar) {
    }

    private final void onBarMoveUnused(SeekBar bar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                // Shows progress + 1 so the label matches the one-based value the save path
                // stores; for example, progress 4 reads 5.
                this.activity.beliefValueText.setText(String.valueOf(progress + 1));
                return;
            default:
                this.activity.moodValueText.setText(String.valueOf(progress + 1));
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                onBarStartUnused(seekBar);
                return;
            default:
                onBarMoveUnused(seekBar);
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                onBarStopUnused(seekBar);
                return;
            default:
                onBarChangeUnused(seekBar);
                return;
        }
    }
}
