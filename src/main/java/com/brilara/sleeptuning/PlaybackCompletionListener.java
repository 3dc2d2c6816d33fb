/*
 * When playback completes, releases the busy marker in AnalyticsLogger and saves the mode state as
 * "idle" with false through the controller's session manager.
 */
package com.brilara.sleeptuning;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final SleepSessionController controller;

    public PlaybackCompletionListener(SleepSessionController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        SleepSessionController self = this.controller;
        AnalyticsLogger.releaseBusy();
        MainBciListener manager = self.sessionManager;
        manager.saveModeState("idle", false);
    }
}
