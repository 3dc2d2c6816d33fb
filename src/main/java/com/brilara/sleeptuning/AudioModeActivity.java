/*
 * Plays looping background audio behind a pulsing circle. onCreate writes a new session record to
 * the "aika_session_v1" preferences, wires the stop button and starts an endless scale and fade
 * animation. It also schedules the countdown task on the main-thread handler one second later and
 * starts a looping MediaPlayer. onDestroy removes the pending countdown, then stops and releases
 * the player.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import app.billing.DispatchRunnable;
import util.ErrorLogger;

public class AudioModeActivity extends BaseActivity {

    public MediaPlayer mediaPlayer;
    public TextView statusText;
    /**
     * The handler is bound to the main looper, so the countdown task runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DispatchRunnable countdown;
    public long startedAtMs = 0;
    /** Seconds played, counted by the countdown task (DispatchRunnable kind 19). */
    public long playedSeconds = 0;
    public TextView timerText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_mode);

        statusText = findViewById(R.id.status_text);
        timerText = findViewById(R.id.timer_text);
        long startedAt = System.currentTimeMillis();
        // ended_at and played_sec are written as 0 and morning_shown as false; apply() writes in
        // the background.
        getSharedPreferences("aika_session_v1", Context.MODE_PRIVATE).edit()
                .putString("mode", "audio_mode")
                .putLong("started_at", startedAt)
                .putLong("ended_at", 0L)
                .putLong("played_sec", 0L)
                .putBoolean("morning_shown", false)
                .apply();

        findViewById(R.id.btn_stop).setOnClickListener(new ActionClickListener(this, 6));

        View circle = findViewById(R.id.circle_bg);
        if (circle != null) {
            // Scales from 0.85 to 1.15 around the view's centre over 4 s, then reverses, without
            // end, so one full pulse takes 8 s.
            ScaleAnimation scale = new ScaleAnimation(0.85f, 1.15f, 0.85f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(4000);
            scale.setRepeatMode(Animation.REVERSE);
            scale.setRepeatCount(Animation.INFINITE);

            // The alpha change from 0.2 to 0.5 uses the same 4 s duration and reverse mode, so it
            // stays in step with the scale.
            AlphaAnimation alpha = new AlphaAnimation(0.2f, 0.5f);
            alpha.setDuration(4000);
            alpha.setRepeatMode(Animation.REVERSE);
            alpha.setRepeatCount(Animation.INFINITE);

            // Passing true makes both animations share the set's interpolator.
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scale);
            animationSet.addAnimation(alpha);
            circle.startAnimation(animationSet);
        }

        countdown = new DispatchRunnable(this, 19);
        // The first tick fires after 1000 ms.
        handler.postDelayed(countdown, 1000);

        try {
            // MediaPlayer.create returns null when the resource can't be prepared. Both that case
            // and any thrown exception leave the screen running without sound; exceptions are
            // logged under the "AudioMode" tag.
            mediaPlayer = MediaPlayer.create(this, R.raw.music);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception exception) {
            ErrorLogger.logExceptionMessage(exception, new StringBuilder("Audio start failed: "), "AudioMode");
        }
    }

    @Override
    public final void onDestroy() {
        // The pending tick is removed first, so the countdown cannot run after teardown starts.
        handler.removeCallbacks(countdown);
        if (mediaPlayer != null) {
            // stop() throws IllegalStateException in some player states. The exception is
            // swallowed so that release() still runs.
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
