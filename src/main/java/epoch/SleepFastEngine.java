package epoch;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.brilara.sleeptuning.AnalyticsLogger;
import valnotix.sdk.core.bleDeviceSdk.edfplus.AndroidApiHelper;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 睡眠诱导引擎：按分段合成调制噪音，经 AudioTrack 输出。
 */
public final class SleepFastEngine {

    /**
     * Receives the engine's progress once a second and its natural end, both on the main looper.
     */
    public interface Callback {
        void onProgress(int elapsedSec, int totalSec, int segment, String stageLabel);

        void onFinished();
    }

    /**
     * Indexed by mode 0 to 2. Each profile totals 2100 s, for example 300 + 300 + 300 + 1200.
     */
    public static final Segment[][] PROFILES = {{new Segment(300, 10.0, 10.0, 0.8, 0.8, 0, 0.0), new Segment(300, 10.0, 8.0, 0.8, 0.6, 0, -2.0), new Segment(300, 8.0, 6.0, 0.6, 0.4, 0, -4.0), new Segment(1200, 6.0, 6.0, 0.3, 0.3, 0, -7.0)}, {new Segment(300, 7.0, 7.0, 0.9, 0.9, 2, 0.0), new Segment(300, 7.0, 5.5, 0.9, 0.75, 1, -1.0), new Segment(300, 5.5, 4.5, 0.75, 0.55, 0, -2.0), new Segment(1200, 4.0, 4.0, 0.3, 0.3, 0, -6.0)}, {new Segment(240, 10.0, 10.0, 0.7, 0.7, 0, -2.0), new Segment(300, 10.0, 8.0, 0.7, 0.55, 0, -2.0), new Segment(240, 8.0, 6.5, 0.55, 0.4, 0, -3.0), new Segment(120, 6.5, 5.5, 0.4, 0.25, 0, -4.0), new Segment(1200, 5.0, 5.0, 0.2, 0.2, 0, -9.0)}};
    public final int[] bits = new int[32];
    /**
     * Holds the most recently constructed engine.
     */
    public static volatile SleepFastEngine current = null;
    public static final Random RANDOM = new Random();
    public final double fadeInSeconds = 0.05;
    public final double fadeOutSeconds = 0.05;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile boolean stopRequested = false;
    public final AtomicInteger progress = new AtomicInteger(0);
    public Callback callback;
    public int mode = 0;
    public double volume = 0.650000;
    public Thread synthThread;
    public volatile AudioTrack audioTrack;

    public final PinkFilter filter = new PinkFilter();
    public double phase;
    public double carrierPhase;
    public double carrierPhaseB;
    public double rainState;
    public double envelope;
    public Segment[] segments;
    public final short[] ringBuffer = new short[8820];
    public int ringPos = 0;
    public boolean crossfading = false;
    public int crossfadePos = 0;
    public final short[] crossfadeTail = new short[8820];
    public String noiseType = "pink";
    public double mixRatio = Double.NaN;
    public double gainDb = Double.NaN;
    // 泛音配方原文(逗号分隔)
    public String octaveFreqsText = null;
    public String octaveWeightsText = null;

    public boolean fallbackWarned = false;
    public boolean pinkWarned = false;
    public boolean bowlWarned = false;

    public SleepFastEngine(int key) {
        new AtomicReference<>(null);
        // key 的各位(高位在前)决定每秒叠加的高频载波频率
        for (int bit = 0; bit < 32; ++bit) {
            // The shift binds tighter than &, so this is (key >> (31 - bit)) & 1, with the highest
            // bit first.
            this.bits[bit] = key >> 31 - bit & 1;
        }

        this.phase = (double)0.0F;
        this.carrierPhase = (double)0.0F;
        this.carrierPhaseB = (double)0.0F;
        this.rainState = (double)0.0F;
        this.envelope = (double)0.0F;
        current = this;
        Integer.toHexString(key).toUpperCase();
    }

    public static String stageLabel(int mode, int segment) {
        String[][] labels = new String[][]{{"Alpha guidance · stable phase", "Slowing down", "Approaching sleep boundary", "Cruise mode"}, {"", "Softening pulse", "Entering relaxation channel", "Cruise mode"}, {"Rhythm matching", "Gradually lowering frequency", "Approaching drowsiness", "Deepening guidance", "Cruise mode"}};
        if (mode >= 0 && mode < 3) {
            String[] row = labels[mode];
            // Segments past the end of a row reuse its last label. Mode 1 has an empty label for
            // segment 0.
            return segment < row.length ? row[segment] : row[labels[mode].length - 1];
        } else {
            return "";
        }
    }

    public final void setVolume(double level) {
        // Clamped to [0, 1]. The synth thread reads it once per block.
        this.volume = Math.max((double)0.0F, Math.min((double)1.0F, level));
    }

    public final void start(int mode) {
        // A running synth is stopped first so two threads never write the same track.
        if (this.running.get()) {
            this.stop();
        }

        this.stopRequested = false;
        this.mode = mode;
        this.progress.set(0);
        this.phase = (double)0.0F;
        // carrierPhase is reset only in the constructor, not here.
        this.carrierPhaseB = (double)0.0F;
        this.rainState = (double)0.0F;
        this.envelope = (double)0.0F;
        PinkFilter pink = this.filter;

        for (int k = 0; k < 6; ++k) {
            pink.p[k] = 0.0;
        }

        pink.prevIn = (double)0.0F;
        this.ringPos = 0;
        this.crossfading = false;
        this.crossfadePos = 0;
        // 12 is CHANNEL_OUT_STEREO and 2 is ENCODING_PCM_16BIT. The buffer is never smaller than
        // 8192 bytes.
        int minBuf = Math.max(AudioTrack.getMinBufferSize(44100, 12, 2), 8192);
        this.audioTrack = AndroidApiHelper.withPerformanceMode(new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100).setEncoding(2).setChannelMask(12).build())
                .setBufferSizeInBytes(minBuf).setTransferMode(1)).build();
        // running must be true before the thread starts, or its loop exits at once.
        this.running.set(true);
        this.audioTrack.play();
        AnalyticsLogger.busyCount++;
        AnalyticsLogger.busySinceMs = System.currentTimeMillis();
        // Priority 10 is Thread.MAX_PRIORITY, to keep the blocking writes fed.
        this.synthThread = new Thread(new SynthTask(this, 0), "SleepFastSynth");
        this.synthThread.setPriority(10);
        this.synthThread.start();
    }

    public final void startSegments(int mode, Segment[] segments) {
        this.segments = segments;
        this.start(mode);
    }

    public final void stop() {
        this.stopRequested = true;
        this.running.set(false);
        Thread thread = this.synthThread;
        if (thread != null) {
            // The wait is bounded at 500 ms. The track is released afterwards even if the thread
            // is still alive, and the synth loop stops on a null track.
            try { thread.join(500L); } catch (InterruptedException ignored) { }
        }

        if (this.audioTrack != null) {
            // The active count drops only when a track exists, mirroring the increment in start().
            AnalyticsLogger.releaseBusy();
            this.audioTrack.pause();
            this.audioTrack.flush();
            this.audioTrack.release();
            this.audioTrack = null;
        }

    }

    /**
     * Starts the engine on segments delivered for the session, replacing a synth that is already
     * running.
     */
    public final void updateSegments(int mode, Segment[] segments) {
        if (segments == null || segments.length == 0) return;
        this.startSegments(mode, segments);
    }

    /**
     * Called when segment delivery has ended. If none started the engine, the built-in profile of
     * the mode plays instead.
     */
    public final void finishSegments(int mode) {
        if (!this.running.get() && !this.stopRequested) {
            this.start(mode);
        }
    }

    public final void release() {
        this.stop();
        this.callback = null;
        if (current == this) current = null;
    }
}
