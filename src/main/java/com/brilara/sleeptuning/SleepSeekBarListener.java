/*
 * Maps seek bar moves to one of six screens chosen by kind: 0, 2, 3 and 4 set a sleep engine's
 * volume, 1 shows a quality number, and any other kind shows a rating label. The start and stop
 * tracking callbacks change nothing.
 */
package com.brilara.sleeptuning;

import android.widget.SeekBar;

import com.brilara.sleeptuning.cbti.SleepDiaryActivity;

public final class SleepSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final BaseActivity activity;

    public SleepSeekBarListener(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0: {
                AkpSleepActivity apa = (AkpSleepActivity) this.activity;
                // Progress is scaled to a fraction, so 50 becomes 0.5; a null engine skips the
                // update.
                if (apa.engine != null) apa.engine.setVolume(progress / 100.0);
                return;
            }
            case 1: {
                ManualReportInputActivity u0 = (ManualReportInputActivity) this.activity;
                // The label is one above the progress, so progress 0 shows 1.
                u0.qualityLabel.setText(String.valueOf(progress + 1));
                return;
            }
            case 2: {
                NightOwlSleepActivity nosa = (NightOwlSleepActivity) this.activity;
                if (nosa.sessionEngine != null) nosa.sessionEngine.setVolume(progress / 100.0);
                return;
            }
            case 3: {
                QuickSleepActivity qsa = (QuickSleepActivity) this.activity;
                if (qsa.engine != null) {
                    qsa.engine.setVolume(progress / 100.0);
                }
                return;
            }
            case 4: {
                RelaxSleepActivity rsa = (RelaxSleepActivity) this.activity;
                if (rsa.engine != null) rsa.engine.setVolume(progress / 100.0);
                return;
            }
            default: {
                SleepDiaryActivity sda = (SleepDiaryActivity) this.activity;
                // Progress indexes RATING_LABELS directly, so the bar's maximum must not exceed
                // the array's last index.
                sda.ratingValueText.setText(SleepDiaryActivity.RATING_LABELS[progress]);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        int currentKind;
        currentKind = this.kind;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int currentKind;
        currentKind = this.kind;
    }
}
