package app.task;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.brilara.sleeptuning.AnalyticsLogger;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays one programme script (the ".akp" DSL: an "instructions" list of CARRIER, PINK_NOISE,
 * WHITE_NOISE, VOLUME_PULSE, AM_SWEEP, AM_HOLD, MIX, VOLUME, FADE_IN, FADE_OUT and CONCAT ops).
 * start() renders the script on its own thread (TaskRunnable kind 0) into a 44.1 kHz stereo
 * AudioTrack; playback ends with the script or with stop().
 */
public final class SleepTimer {
    public final JSONObject config;
    public final int seed;
    public volatile AudioTrack track;
    public Thread thread;
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean holdsBusy = new AtomicBoolean(false);

    public SleepTimer(JSONObject config, int seed) {
        this.config = config;
        this.seed = seed;
    }

    public boolean isPlaying() {
        return this.playing.get();
    }

    public void start() {
        if (this.playing.get()) return;
        int minBuf = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT), 8192);
        this.track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(minBuf)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        this.playing.set(true);
        this.track.play();
        if (this.holdsBusy.compareAndSet(false, true)) {
            AnalyticsLogger.busyCount++;
            AnalyticsLogger.busySinceMs = System.currentTimeMillis();
        }
        TaskRunnable renderer = new TaskRunnable(this, 0);
        this.thread = new Thread(() -> {
            renderer.run();
            finish(false);
        }, "DslAudio");
        this.thread.start();
    }

    /** Writes interleaved stereo samples; blocks while the track's buffer is full. */
    public void write(short[] pcm, int count) {
        AudioTrack t = this.track;
        if (t != null && this.playing.get()) {
            t.write(pcm, 0, count);
        }
    }

    private synchronized void finish(boolean immediate) {
        this.playing.set(false);
        AudioTrack t = this.track;
        this.track = null;
        if (t != null) {
            try {
                if (immediate) {
                    t.pause();
                    t.flush();
                } else {
                    // A stream track plays out what was written before it stops.
                    t.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            t.release();
        }
        if (this.holdsBusy.compareAndSet(true, false)) {
            AnalyticsLogger.releaseBusy();
        }
    }

    public void stop() {
        this.playing.set(false);
        Thread t = this.thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500L);
            } catch (InterruptedException ignored) {
            }
        }
        finish(true);
    }

    public void release() {
        stop();
    }

    public void cancel() {
        stop();
    }
}
