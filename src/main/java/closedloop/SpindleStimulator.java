package closedloop;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import trace.ClasTraceLogger;

/**
 * Slow-oscillation stimulator of the closed loop ("Deep Pro"). ForegroundServiceListener runs the
 * per-sample detection on the fields below (250 samples per second): the SO-band cascade finds
 * negative half-waves, three accepted waves in a train schedule a stimulus after the configured
 * delay, and fireStimulus plays a short pink-noise click at volumeDb. Stimulation happens only
 * while started and in deep NREM (active).
 */
public final class SpindleStimulator {

    /** Progress and events of the stimulator, delivered on serviceHandler. */
    public interface Callback {
        void onProgress(int stimCount, float threshold, float volumeDb);

        void onSODetected(float peakUv, float threshold);

        void onStimFired(int stimCount, float volumeDb);

        void onArousalProtection(float level);

        void onFinished();
    }

    public static final int SAMPLE_RATE = 250;

    /** RBJ band-pass sections {b0, b1, b2, a0, a1, a2} normalised to a0 = 1, fs = 250 Hz. */
    public static final double[][] coefficientsFirst = {bandPass(0.8, 0.9), bandPass(1.2, 0.9)};
    public static final double[][] coefficientsSecond = {bandPass(13.0, 3.0), bandPass(13.0, 3.0)};
    public static final double[][] coefficientsThird = {bandPass(10.0, 2.5), bandPass(10.0, 2.5)};

    public final int seed;
    public Callback callback;
    public ControllerConfig params = ControllerConfig.defaults();
    public Handler serviceHandler = new Handler(Looper.getMainLooper());

    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean active = new AtomicBoolean(false);
    public final AtomicInteger count = new AtomicInteger(0);
    public final AtomicInteger triggerCount = new AtomicInteger(0);
    public volatile boolean deepNrem = false;

    public final double[][] filterStateFirst = new double[2][2];
    public final double[][] filterStateSecond = new double[2][2];
    public final double[][] filterStateThird = new double[2][2];

    /** Squared spindle-band output of the last second. */
    public final float[] scratchBuffer = new float[SAMPLE_RATE];
    public int sampleCursor;
    /** Squared alpha-band output of the last second. */
    public final float[] halfwaveBuffer = new float[SAMPLE_RATE];
    public int tickCount;
    /** SO-band samples of the last 30 s, for the adaptive threshold. */
    public final float[] epochBuffer = new float[30 * SAMPLE_RATE];
    public int waitSamples;
    public boolean running;

    public int sampleCount;
    /** Detector phase: 1 waiting for a downward crossing, 2 inside a negative half-wave. */
    public int pendingStim = 1;
    public int cooldown;
    public float level;
    public float peakLevel;
    public double adaptiveThreshold = params.soThreshDefault;
    public int lastBitIndex = -1;
    public int eventIndex;
    public int pendingTriggerSample;
    public int click2Countdown;
    /** Samples left in the artifact lockout. */
    public int stateIndex;
    public int refractorySamples;
    /** Samples to skip after movement. */
    public int triggerPhase;
    public float volumeDb = params.volStartDb;

    public int lastIndex = -1;
    public int lastFiredIndex = -1;
    public long lastSpindleMs;
    // Per-window tallies of the DIAG line
    public long totalSamples;
    public long elapsedMs;
    public long startMs;
    public long lastTimeMs;
    public long lastFireMs;
    public long lastClickMs;
    public long epochCount;
    public long lastStatsMs;
    public long firstSampleMs;

    // Calibration results
    public float avgRms;
    public int detectedPeriodMs;

    private final Random random;

    public SpindleStimulator(int seed) {
        this.seed = seed;
        this.random = new Random(seed);
    }

    static double[] bandPass(double f0, double q) {
        double w0 = 2.0 * Math.PI * f0 / SAMPLE_RATE;
        double alpha = Math.sin(w0) / (2.0 * q);
        double a0 = 1.0 + alpha;
        return new double[]{alpha / a0, 0.0, -alpha / a0, 1.0, -2.0 * Math.cos(w0) / a0, (1.0 - alpha) / a0};
    }

    /** Direct form II cascade, the same recursion as ClosedLoopController.filterCascade. */
    public static double applyBiquadCascade(double[][] sos, double[][] state, double x) {
        return ClosedLoopController.filterCascade(sos, state, x);
    }

    public static void logTelemetry(String event, String jsonFields) {
        ClasTraceLogger.log("TELEMETRY", "{\"event\":\"" + event + "\"," + jsonFields + "}");
    }

    /** Takes a configuration, applying the optional SO-detector overrides on top of it. */
    public void applyParams(ControllerConfig config) {
        if (config == null) return;
        SoDetectorConfig so = config.soDetector;
        if (so != null) {
            if (so.minHalfwaveS != null) config.soMinHalfwaveS = so.minHalfwaveS;
            if (so.maxHalfwaveS != null) config.soMaxHalfwaveS = so.maxHalfwaveS;
            if (so.refractoryMs != null) config.refractoryMs = so.refractoryMs;
        }
        if (config.artifactReject != null && config.artifactReject.limitUv != null) {
            config.artifactLimit = config.artifactReject.limitUv;
        }
        this.params = config;
        this.adaptiveThreshold = Math.max(config.soThreshFloor, Math.min(config.soThreshCeil, config.soThreshDefault));
        this.volumeDb = config.volStartDb;
    }

    /** Stimulation runs only during deep NREM (N2/N3). */
    public void setDeepNrem(boolean deep) {
        this.deepNrem = deep;
        this.active.set(deep && this.started.get());
        if (!deep) {
            // A wave train never spans a change of stage.
            this.eventIndex = 0;
            this.pendingTriggerSample = 0;
            this.click2Countdown = 0;
        }
    }

    public void stop() {
        this.started.set(false);
        this.active.set(false);
        this.pendingTriggerSample = 0;
        this.click2Countdown = 0;
    }

    /** Clears the detection state for a new session; counters and calibration stay. */
    public void reset() {
        for (double[][] s : new double[][][]{filterStateFirst, filterStateSecond, filterStateThird}) {
            for (double[] row : s) Arrays.fill(row, 0.0);
        }
        Arrays.fill(this.scratchBuffer, 0f);
        Arrays.fill(this.halfwaveBuffer, 0f);
        Arrays.fill(this.epochBuffer, 0f);
        this.sampleCursor = 0;
        this.tickCount = 0;
        this.waitSamples = 0;
        this.running = false;
        this.sampleCount = 0;
        this.pendingStim = 1;
        this.level = 0f;
        this.peakLevel = 0f;
        this.lastBitIndex = -1;
        this.eventIndex = 0;
        this.pendingTriggerSample = 0;
        this.click2Countdown = 0;
        this.stateIndex = 0;
        this.refractorySamples = 0;
        this.triggerPhase = 0;
        this.adaptiveThreshold = this.params.soThreshDefault;
    }

    /**
     * Plays one stimulus (the second click of a double click when second is true) unless
     * stimulation is not active, then starts the refractory period.
     */
    public void fireStimulus(boolean second) {
        if (!this.active.get()) return;
        ControllerConfig cfg = this.params;
        int n = second ? this.count.get() : this.count.incrementAndGet();
        if (!second) {
            this.triggerCount.incrementAndGet();
            this.refractorySamples = cfg.refractoryMs * SAMPLE_RATE / 1000;
            if (cfg.useDoubleClick) {
                this.click2Countdown = Math.max(1, cfg.click2DelayMs * SAMPLE_RATE / 1000);
            }
        }
        final float db = this.volumeDb;
        ClasTraceLogger.log("STIM_FIRED", "n=" + n + " second=" + second + " volDb=" + db);
        final short[] burst = pinkBurst(db);
        Thread player = new Thread(() -> play(burst), "StimClick");
        player.start();
        final Callback cb = this.callback;
        if (cb != null) {
            final int shown = n;
            this.serviceHandler.post(() -> cb.onStimFired(shown, db));
        }
    }

    /** 50 ms of pink noise at 44.1 kHz with 5 ms ramps, scaled to volumeDb (0 dB = full scale). */
    private short[] pinkBurst(float db) {
        int rate = 44100;
        int len = rate / 20;
        int ramp = rate / 200;
        double gain = Math.pow(10.0, db / 20.0);
        short[] out = new short[len];
        double b0 = 0, b1 = 0, b2 = 0;
        for (int i = 0; i < len; i++) {
            double white = this.random.nextDouble() * 2.0 - 1.0;
            b0 = 0.99765 * b0 + white * 0.0990460;
            b1 = 0.96300 * b1 + white * 0.2965164;
            b2 = 0.57000 * b2 + white * 1.0526913;
            double pink = (b0 + b1 + b2 + white * 0.1848) * 0.25;
            double env = Math.min(1.0, Math.min(i, len - 1 - i) / (double) ramp);
            double v = Math.max(-1.0, Math.min(1.0, pink * env * gain));
            out[i] = (short) Math.round(v * 32767.0);
        }
        return out;
    }

    private static void play(short[] pcm) {
        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(44100)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(pcm.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.play();
            Thread.sleep(pcm.length * 1000L / 44100 + 20);
        } catch (Exception e) {
            Log.w("SpindleStimulator", "click playback failed: " + e.getMessage());
        } finally {
            if (track != null) track.release();
        }
    }

    /**
     * Offline calibration on a recording (ADC counts at 250 Hz): estimates the DC offset, the RMS
     * of the spindle band and the typical slow-oscillation period from the spacing of downward
     * zero crossings of the SO band.
     */
    public void detectSpindles(short[] samples) {
        if (samples == null || samples.length == 0) return;
        double sum = 0;
        for (short s : samples) sum += s;
        float dc = (float) (sum / samples.length);
        this.params.adcDcOffset = dc;
        float gain = this.params.adcGainUvPerCount;

        double[][] soState = new double[2][2];
        double[][] spState = new double[2][2];
        double energy = 0;
        double prev = 0;
        int lastCrossing = -1;
        int[] intervals = new int[Math.max(1, samples.length / SAMPLE_RATE)];
        int n = 0;
        for (int i = 0; i < samples.length; i++) {
            double uv = (samples[i] - dc) * gain;
            double so = applyBiquadCascade(coefficientsFirst, soState, uv);
            double sp = applyBiquadCascade(coefficientsSecond, spState, uv);
            energy += sp * sp;
            if (prev >= 0 && so < 0) {
                if (lastCrossing >= 0) {
                    int gap = i - lastCrossing;
                    // Only periods of 0.5–5 s are slow oscillations.
                    if (gap >= SAMPLE_RATE / 2 && gap <= 5 * SAMPLE_RATE && n < intervals.length) {
                        intervals[n++] = gap;
                    }
                }
                lastCrossing = i;
            }
            prev = so;
        }
        this.avgRms = (float) Math.sqrt(energy / samples.length);
        if (n > 0) {
            int[] found = Arrays.copyOf(intervals, n);
            Arrays.sort(found);
            this.detectedPeriodMs = found[n / 2] * 1000 / SAMPLE_RATE;
        } else {
            this.detectedPeriodMs = 0;
        }
    }
}
