/*
 * Loads a programme's JSON by key, maps it into an UpdateResult, and renders amplitude-modulated
 * audio. launchSession does the blocking load and the parse on a worker thread, then posts the
 * outcome to the main looper. parseSession fills config, overrides, plans and the per-stage
 * Segment arrays, and parseSegments fills in missing end values. The two AM operations read their
 * modulation fields and hand them to render. render synthesises 16-bit stereo PCM into a
 * SleepTimer and stops early when the player stops. Callers pass the same phase arrays across
 * segments, so the carriers and the modulation continue without a jump.
 */
package app.launch;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilara.sleeptuning.JsonResultCallback;
import com.brilara.sleeptuning.JsonResultHolder;
import com.brilara.sleeptuning.UserManager;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

import app.akp.SegmentSettings;
import app.akp.SleepPlan;
import app.akp.UpdateCallback;
import app.support.LoaderSupport;
import app.task.ActionClickListener;
import app.task.SleepTimer;
import closedloop.ControllerConfig;
import epoch.Segment;
import model.UpdateResult;

/**
 * Programme helpers: loading a programme's JSON (the ".akp" files shipped as assets, see
 * LoaderSupport), launching a hand-off session with its parameters, and rendering the AM
 * segments of the programme DSL into PCM for a SleepTimer.
 */
public final class ActivityHelper {
    /**
     * Converts seconds to sample counts and sets each phase step; a 2 s segment, for example, is
     * 88200 frames.
     */
    public static final int SAMPLE_RATE = 44100;
    private static final Gson GSON = new Gson();

    private ActivityHelper() {
    }

    public static void logError(Exception e, String tag, String message) {
        Log.e(tag, message, e);
    }

    /** Loads the programme JSON named key into the callback (null when there is none). Blocking. */
    public static void fetchJson(Activity activity, String key, JsonResultCallback callback) {
        // Blocking, so callers must not be on the main thread; launchSession calls it from its
        // worker.
        LoaderSupport.loadScript(activity, key, callback);
    }

    /**
     * Loads the session parameters of sessionType (akp/&lt;sessionType&gt;.akp) on a worker thread and
     * hands them to the callback on the main thread: onResult with the parameters, or onFailure
     * with "not_found" or "parse_error".
     */
    public static void launchSession(Activity activity, String sessionType, UpdateCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // holder[0] is read only after fetchJson returns; when it is still null the session is
            // reported as not_found.
            JSONObject[] holder = {null};
            fetchJson(activity, sessionType, new JsonResultHolder(holder, 0));
            if (holder[0] == null) {
                main.post(() -> callback.onFailure("not_found"));
                return;
            }
            // Any exception thrown while parsing becomes parse_error, and every outcome reaches
            // the callback on the main thread.
            try {
                UpdateResult result = parseSession(holder[0]);
                main.post(() -> callback.onResult(result));
            } catch (Exception e) {
                Log.w("ActivityHelper", "session " + sessionType + " unreadable: " + e.getMessage());
                main.post(() -> callback.onFailure("parse_error"));
            }
        }, "SessionLaunch").start();
    }

    /**
     * Session JSON: "config" (ControllerConfig fields), "overrides" (trigger settings), "defaultPreset",
     * "plans" [{title, segments, settings{intensity, durationSeconds, label}}] and
     * "segmentsStage0".."segmentsStage2" (segment arrays).
     */
    public static UpdateResult parseSession(JSONObject json) throws Exception {
        UpdateResult result = new UpdateResult();
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            // Gson maps the config object from its string form, and value points to the same
            // ControllerConfig; without a config object both stay unset.
            result.config = GSON.fromJson(config.toString(), ControllerConfig.class);
            result.value = result.config;
        }
        result.overrides = json.optJSONObject("overrides");
        result.defaultPreset = json.has("defaultPreset") ? json.getString("defaultPreset") : null;
        JSONArray plans = json.optJSONArray("plans");
        if (plans != null) {
            // The plans array keeps its order and length; an element that is not an object makes
            // getJSONObject throw, and launchSession then reports parse_error.
            SleepPlan[] parsed = new SleepPlan[plans.length()];
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                SleepPlan plan = new SleepPlan();
                plan.title = p.optString("title", null);
                plan.segments = parseSegments(p.optJSONArray("segments"));
                JSONObject s = p.optJSONObject("settings");
                // Without a settings object, plan.settings stays unset rather than holding zeros.
                if (s != null) {
                    plan.settings = new SegmentSettings();
                    plan.settings.intensity = (float) s.optDouble("intensity", 0.0);
                    plan.settings.durationSeconds = s.optInt("durationSeconds", 0);
                    plan.settings.label = s.optString("label", null);
                }
                parsed[i] = plan;
            }
            result.plans = parsed;
        }
        // A missing stage array gives null for that stage, not an empty array.
        result.segmentsStage0 = parseSegments(json.optJSONArray("segmentsStage0"));
        result.segmentsStage1 = parseSegments(json.optJSONArray("segmentsStage1"));
        result.segmentsStage2 = parseSegments(json.optJSONArray("segmentsStage2"));
        return result;
    }

    /**
     * Segments of the synthesis engine: {durSec, leftFrom, leftTo, rightFrom, rightTo, waveform,
     * gainDb} plus optional noise, mix and octave fields. Null when the array is missing.
     */
    public static Segment[] parseSegments(JSONArray array) throws Exception {
        if (array == null) return null;
        Segment[] segments = new Segment[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // durSec and leftFrom are required, because getInt and getDouble throw when they are
            // absent. The other ends fall back in a chain: {durSec:60, leftFrom:200} gives 200 Hz
            // for leftTo, rightFrom and rightTo alike.
            Segment s = new Segment(o.getInt("durSec"),
                    o.getDouble("leftFrom"), o.optDouble("leftTo", o.getDouble("leftFrom")),
                    o.optDouble("rightFrom", o.getDouble("leftFrom")),
                    o.optDouble("rightTo", o.optDouble("rightFrom", o.getDouble("leftFrom"))),
                    o.optInt("waveform", 0), o.optDouble("gainDb", 0.0));
            s.noiseType = o.optString("noise", "pink");
            // An absent mix or gain field is stored as NaN, so it can be told apart from an
            // explicit 0.
            s.defaultMix = o.optDouble("mix", Double.NaN);
            s.mixFrom = o.optDouble("mixFrom", Double.NaN);
            s.mixTo = o.optDouble("mixTo", Double.NaN);
            s.gainFrom = o.optDouble("gainFrom", Double.NaN);
            s.gainTo = o.optDouble("gainTo", Double.NaN);
            s.octaveFreqs = o.optString("octaveFreqs", null);
            s.octaveWeights = o.optString("octaveWeights", null);
            segments[i] = s;
        }
        return segments;
    }

    /** AM_SWEEP {durSec, fromHz, toHz, depth}: the modulation rate moves linearly from fromHz to toHz. */
    public static void renderAmSweep(JSONObject modulation, ActionClickListener[] layers, double[] layerPhases,
                                     float pinkAmp, Random pinkRandom, float whiteAmp, Random whiteRandom,
                                     boolean hasMix, float mixFirst, float mixSecond, float volume,
                                     float fadeIn, float fadeOut, boolean hasPulse, float pulseFreq,
                                     float pulseDepth, double[] phase, UserManager output) {
        double from = modulation.optDouble("fromHz", 10.0);
        // Without toHz, the sweep keeps fromHz throughout, and without both it keeps 10 Hz.
        double to = modulation.optDouble("toHz", from);
        render(modulation.optDouble("durSec", 0.0), from, to, modulation.optDouble("depth", 1.0), layers,
                layerPhases, pinkAmp, pinkRandom, whiteAmp, whiteRandom, hasMix, mixFirst, mixSecond, volume,
                fadeIn, fadeOut, hasPulse, pulseFreq, pulseDepth, phase, output);
    }

    /** AM_HOLD {durSec, hz, depth}: a constant modulation rate. */
    public static void renderAmHold(JSONObject modulation, ActionClickListener[] layers, double[] layerPhases,
                                    float pinkAmp, Random pinkRandom, float whiteAmp, Random whiteRandom,
                                    boolean hasMix, float mixFirst, float mixSecond, float volume,
                                    float fadeIn, float fadeOut, boolean hasPulse, float pulseFreq,
                                    float pulseDepth, double[] phase, UserManager output) {
        double hz = modulation.optDouble("hz", 10.0);
        // The one rate is passed as both ends, so render's interpolation leaves it constant.
        render(modulation.optDouble("durSec", 0.0), hz, hz, modulation.optDouble("depth", 1.0), layers,
                layerPhases, pinkAmp, pinkRandom, whiteAmp, whiteRandom, hasMix, mixFirst, mixSecond, volume,
                fadeIn, fadeOut, hasPulse, pulseFreq, pulseDepth, phase, output);
    }

    /**
     * One segment, written in blocks to the SleepTimer that output stands for (output.target): the
     * sum of the carrier layers and the noises (mixed first/second when a MIX op was given), times
     * the AM envelope 1 - depth * (1 - cos(phase)) / 2, the optional volume pulse, the fades and
     * the volume. phase[0] and layerPhases carry over to the next segment.
     */
    private static void render(double durSec, double fromHz, double toHz, double depth,
                               ActionClickListener[] layers, double[] layerPhases,
                               float pinkAmp, Random pinkRandom, float whiteAmp, Random whiteRandom,
                               boolean hasMix, float mixFirst, float mixSecond, float volume,
                               float fadeIn, float fadeOut, boolean hasPulse, float pulseFreq,
                               float pulseDepth, double[] phase, UserManager output) {
        SleepTimer player = (SleepTimer) output.target;
        // Frames are rounded from seconds; a zero or negative duration writes nothing and leaves
        // every phase unchanged.
        int total = (int) Math.round(durSec * SAMPLE_RATE);
        if (total <= 0) return;
        // Fade lengths are truncated to whole samples; a fade shorter than one sample counts as no
        // fade.
        int fadeInSamples = (int) (fadeIn * SAMPLE_RATE);
        int fadeOutSamples = (int) (fadeOut * SAMPLE_RATE);
        // Holds 1024 stereo frames; each mono sample is written twice, so left and right are
        // identical.
        short[] block = new short[1024 * 2];
        int filled = 0;
        // The pink-noise filter state is local, so it restarts from zero in every segment, unlike
        // the phases.
        double b0 = 0, b1 = 0, b2 = 0;
        for (int i = 0; i < total; i++) {
            // Checked every frame; once playback stops, the method returns without writing the
            // partly filled block.
            if (!player.isPlaying()) return;
            double carrier = 0.0;
            if (layers != null) {
                for (int l = 0; l < layers.length; l++) {
                    carrier += layers[l].amp * Math.sin(layerPhases[l]);
                    // Each layer advances by 2π·freq/44100 per frame and is wrapped once past 2π;
                    // a 441 Hz layer steps 2π/100.
                    layerPhases[l] += 2.0 * Math.PI * layers[l].freq / SAMPLE_RATE;
                    if (layerPhases[l] > 2.0 * Math.PI) layerPhases[l] -= 2.0 * Math.PI;
                }
            }
            double noise = 0.0;
            if (pinkAmp > 0.0f) {
                double white = pinkRandom.nextDouble() * 2.0 - 1.0;
                b0 = 0.99765 * b0 + white * 0.0990460;
                b1 = 0.96300 * b1 + white * 0.2965164;
                b2 = 0.57000 * b2 + white * 1.0526913;
                noise += pinkAmp * (b0 + b1 + b2 + white * 0.1848) * 0.25;
            }
            if (whiteAmp > 0.0f) {
                noise += whiteAmp * (whiteRandom.nextDouble() * 2.0 - 1.0);
            }
            // With a MIX op, carrier and noise are weighted separately; without it they are summed
            // one to one.
            double source = hasMix ? mixFirst * carrier + mixSecond * noise : carrier + noise;
            double t = (double) i / total;
            // t runs from 0 up to just under 1, so the rate moves linearly; a sweep from 10 Hz to
            // 2 Hz is at 6 Hz halfway through.
            double rate = fromHz + (toHz - fromHz) * t;
            // The envelope uses the phase before it is advanced. With depth 1 it goes from 1 at
            // phase 0 to 0 at phase π; with depth 0.5 it only dips to 0.5.
            double envelope = 1.0 - depth * (1.0 - Math.cos(phase[0])) * 0.5;
            phase[0] += 2.0 * Math.PI * rate / SAMPLE_RATE;
            if (phase[0] > 2.0 * Math.PI) phase[0] -= 2.0 * Math.PI;
            double gain = envelope * volume;
            if (hasPulse) {
                // The pulse is timed from this segment's first frame, so it restarts each segment
                // and its gain factor stays between 1 - pulseDepth and 1.
                double sec = (double) i / SAMPLE_RATE;
                gain *= 1.0 - pulseDepth * (0.5 + 0.5 * Math.sin(2.0 * Math.PI * pulseFreq * sec));
            }
            if (fadeInSamples > 0 && i < fadeInSamples) gain *= (double) i / fadeInSamples;
            // The fade-in starts at gain 0 on the first frame; the fade-out gives the last frame
            // 1/fadeOutSamples rather than 0.
            if (fadeOutSamples > 0 && total - i <= fadeOutSamples) gain *= (double) (total - i) / fadeOutSamples;
            double v = Math.max(-1.0, Math.min(1.0, source * gain));
            // The value is clamped before scaling, so it stays within the short range; 0.5 becomes
            // round(16383.5) = 16384.
            short s = (short) Math.round(v * 32767.0);
            block[filled++] = s;
            block[filled++] = s;
            if (filled == block.length) {
                player.write(block, filled);
                filled = 0;
            }
        }
        // Flushes the last partial block, whose length is still an even number of shorts.
        if (filled > 0) {
            player.write(block, filled);
        }
    }
}
