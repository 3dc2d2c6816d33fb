/*
 * Lets the user drag the progress bar to seek the controller's media player, and shows the new
 * position in the given label. Only user drags act, so the once-a-second refresh, which sets
 * progress from code, never seeks the player.
 */
package com.brilara.sleeptuning;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

public final class ProgressSeekListener
implements SeekBar.OnSeekBarChangeListener {
    public final SleepSessionController player;
    public final TextView timeLabel;

    public ProgressSeekListener(SleepSessionController sleepSessionController, TextView textView) {
        this.player = sleepSessionController;
        this.timeLabel = textView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            MediaPlayer mediaPlayer = this.player.mediaPlayer;
            if (mediaPlayer != null) {
                // Progress is passed to seekTo as milliseconds, which matches the bar max that
                // startAudio sets. With no player, a drag moves only the bar.
                mediaPlayer.seekTo(progress);
                TextView timeLabel = this.timeLabel;
                if (timeLabel != null) {
                    timeLabel.setText(SleepSessionController.formatTime(progress));
                }
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
