/*
 * Acts as the service's sink for real-time EEG sample blocks and for sleep-stage state-machine
 * callbacks. onRealTimeData runs each block through a fixed sequence: diagnostic counters, band
 * powers handed to a background executor, a 4096-sample ring buffer, 16-bit EDF appending,
 * throttled smoothing of UI levels, an optional DC-blocking filter, an optional 5-second signal
 * check, and finally the closed-loop controller's per-sample logic. The stage callbacks bump
 * diagnostic counters and append timestamped CSV rows to the recorder under its lock. onlineStage
 * also forwards whether the stage is 0 or 1 as deep NREM to both stimulation engines. The listener
 * keeps no state of its own and reads and writes fields of the owning service and its helpers
 * directly.
 */
package com.brilara.sleeptuning;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import closedloop.ClosedLoopController;
import closedloop.ControllerConfig;
import closedloop.ProgressTask;
import closedloop.SoUiUpdateTask;
import closedloop.SpindleStimulator;
import app.billing.ServiceConnectionHandler;
import app.handlers.SleepTask;
import filter.DcBlockFilter;
import valnotix.sdk.core.fsm.FsmSleepBeforeListener;
import valnotix.sdk.core.fsm.FsmSleepDeepListener;
import valnotix.sdk.core.fsm.FsmSleepStageListener;
import valnotix.sdk.core.interfaces.RealTimeDataListener;
import recording.EdfRecorder;
import app.akp.SegmentSettings;
import app.akp.SleepPlan;
import app.scroll.ScrollRunnable;
import app.scroll.ScrollState;
import util.StageMapper;
import app.compat.ViewStringUtils;
import app.task.TaskRunnable;
import trace.ClasTraceLogger;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives raw EEG samples and sleep-FSM events and forwards them to the service's
 * recorders, UI and closed-loop controllers.
 */
public final class ForegroundServiceListener implements RealTimeDataListener, FsmSleepStageListener, FsmSleepDeepListener, FsmSleepBeforeListener {
    /**
     * The owning service; every callback reads and mutates its fields directly, so this listener
     * and the service share all state.
     */
    public final NeuralForegroundService service;

    public ForegroundServiceListener(NeuralForegroundService outer) {
        this.service = outer;
    }

    /**
     * Appends a "timestamp,FRONT_END,," CSV row to the recorder. It locks on the recorder so the
     * row cannot interleave with rows from the other callbacks. It does nothing when there is no
     * recorder, the recorder is not running, or it has no writer, and a write failure is only
     * logged.
     */
    public void logFrontEnd() {
        EdfRecorder logger = this.service.edfRecorder;
        if (logger != null) {
            synchronized (logger) {
                if (((AtomicBoolean) logger.running).get()) {
                    PrintWriter writer = (PrintWriter) logger.writer;
                    if (writer != null) {
                        try {
                            // Unlike the other row writers in this listener, this one flushes
                            // right away, so the marker leaves the writer's buffer at once.
                            writer.printf("%d,FRONT_END,,%n", Long.valueOf(System.currentTimeMillis()));
                            ((PrintWriter) logger.writer).flush();
                        } catch (Exception e) {
                            Log.w("Aika_StageLogger", "logFrontEnd 异常: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Processes one block of raw samples in a fixed order. The ring buffer, EDF writer and UI
     * receive the unfiltered block, while the signal check and the closed loop use the DC-filtered
     * copy when a filter exists.
     */
    @Override
    public void onRealTimeData(float[] waveData) {
        // A null block is dropped before any counter or timestamp changes.
        if (waveData == null) return;
        // Wall-clock arrival time of the most recent block.
        this.service.lastDataMsTotal = System.currentTimeMillis();
        long sessionStartNanos = SystemClock.elapsedRealtimeNanos();
        // retryCount counts blocks received since it was last reset, and it gates the two
        // diagnostic events below.
        this.service.retryCount++;
        // The counter moves once per 250 blocks rather than once per block, for example after
        // blocks 250, 500 and 750.
        if (this.service.retryCount % 250 == 0) {
            try { AnalyticsLogger.incrementDiagCounter(this.service.getApplicationContext(), "cp_data_packets_per_sec"); } catch (Throwable ignored) {}
        }
        // Only the very first block marks the first-seen event. Both diagnostic calls swallow any
        // Throwable, so analytics cannot interrupt sample processing.
        if (this.service.retryCount == 1) {
            try { AnalyticsLogger.markDiagEvent(this.service.getApplicationContext(), "cp_data_first_seen"); } catch (Throwable ignored) {}
        }
        this.service.sessionStartMs = sessionStartNanos;
        // Band powers are computed on this thread from the raw block. The map is shared by the
        // executor task, the UI level update and the UI task below, and the level update checks it
        // for null.
        HashMap<String, Double> f = this.service.handlerThreads.computeBandPowers(waveData);
        SystemClock.elapsedRealtimeNanos();
        int frameId = this.service.retryCount;
        ApiSession pipeline = this.service.executors;
        // The block and its band powers are handed to the pipeline's request executor instead of
        // being processed on this thread.
        pipeline.requestExecutor.submit(new SleepTask(pipeline, waveData, f, 14));

        // Ring buffer of the most recent 4096 samples
        VitalSignsSampler ring = this.service.audioWorker;
        // Locking on the samples array keeps other users of the ring from seeing a half-written
        // block. writeIndex wraps modulo 4096, so the oldest sample is overwritten, and count
        // stops at 4096. For example, after 5000 samples count is 4096 and writeIndex is 904.
        synchronized (ring.samples) {
            for (float sample : waveData) {
                float[] samples = ring.samples;
                int writeIndex = ring.writeIndex;
                samples[writeIndex] = sample;
                ring.writeIndex = (writeIndex + 1) % 4096;
                if (ring.count < 4096) {
                    ring.count++;
                }
            }
        }
        long nowMs = System.currentTimeMillis();
        // Once the ring is full, a task is posted only if more than 8000 ms have passed since the
        // last post. The timestamp is set before posting, so back-to-back blocks cannot post
        // twice.
        if (ring.count >= 4096 && nowMs - ring.lastTimestamp > 8000L) {
            ring.lastTimestamp = nowMs;
            ring.handler.post(new TaskRunnable(ring, 13));
        }

        // EDF recording as clamped 16-bit samples
        EdfWriter edf = this.service.edfWriter;
        // Each sample is rounded and clamped to the signed 16-bit range, so 40000.4 becomes 32767
        // and -12.6 becomes -13. hasRemaining is checked after every put because a full buffer can
        // occur in the middle of a block, and flushBlock then writes it out. Any exception is
        // logged and the rest of the pipeline still runs.
        if (edf != null) {
            ByteBuffer buffer = edf.buffer;
            if (edf.file != null) {
                try {
                    for (float sample : waveData) {
                        int rounded = Math.round(sample);
                        if (rounded < -32768) {
                            rounded = -32768;
                        }
                        if (rounded > 32767) {
                            rounded = 32767;
                        }
                        buffer.putShort((short) rounded);
                        if (!buffer.hasRemaining()) {
                            edf.flushBlock();
                        }
                    }
                } catch (Exception e) {
                    ViewStringUtils.logExceptionMessage(e, new StringBuilder("appendSamples 异常（不影响主录制）: "), "Aika_EdfWriter");
                }
            }
        }

        // UI levels are updated at most once per second, tracked through lastEventMs.
        if (this.service.serviceHelper != null && f != null) {
            long eventMs = System.currentTimeMillis();
            if (eventMs - this.service.lastEventMs >= 1000L) {
                this.service.lastEventMs = eventMs;
                UserManager abs = this.service.serviceHelper;
                // fa is at_ratio*1.8+0.5 clamped to [2,6]. An at_ratio of 1.5 gives 3.2, and a
                // missing ratio defaults to 1.0, giving 2.3.
                float fa = (float) Math.min(6.0, Math.max(2.0, f.getOrDefault("at_ratio", 1.0) * 1.8 + 0.5));
                double totalBand = f.getOrDefault("delta_power", 0.0) + f.getOrDefault("theta_power", 0.0) + f.getOrDefault("alpha_power", 0.0) + f.getOrDefault("beta_power", 0.0);
                // fvR is 22 plus beta's percentage share of the four bands, clamped to [25,50].
                // For example, beta 20 of a total of 100 gives about 42. The 0.001 avoids dividing
                // by zero when all bands are zero; in that case fvR is 22, which clamps to 25.
                float fvR = (float) Math.min(50.0, Math.max(25.0, 22.0 + f.getOrDefault("beta_power", 0.0) / (totalBand + 0.001) * 100.0));
                // mgR is theta/alpha*1.8+0.3 clamped to [2,6]. If both keys are missing, the 0.001
                // defaults give a ratio of 1 and mgR of 2.1. If both are present as 0.0, the
                // division gives NaN, and Math.min/max pass NaN through.
                float mgR = (float) Math.min(6.0, Math.max(2.0, f.getOrDefault("theta_power", 0.001) / f.getOrDefault("alpha_power", 0.001) * 1.8 + 0.3));
                MainActivity b = (MainActivity) ((ServiceConnectionHandler) abs.target).owner;
                // Exponential smoothing of the displayed levels
                b.primaryIndex = fa * 0.35f + b.primaryIndex * 0.65f;
                b.secondaryIndex = fvR * 0.35f + b.secondaryIndex * 0.65f;
                // A NaN mgR is skipped; otherwise it would enter the smoothed value and every
                // later update would stay NaN.
                if (!Float.isNaN(mgR)) b.tertiaryIndex = mgR * 0.35f + b.tertiaryIndex * 0.65f;
                // The smoothed levels are pushed to the screen on the activity's UI thread.
                b.runOnUiThread(new TaskRunnable(abs, 16));
            }
        }
        // This second UI task carries the raw block and band powers on every block, without the
        // one-second throttle.
        UserManager helper = this.service.serviceHelper;
        if (helper != null) {
            ((MainActivity) ((ServiceConnectionHandler) helper.target).owner).runOnUiThread(new SleepTask(helper, waveData, f, 13));
        }

        // DC-blocking high-pass filter applied on 16-bit samples
        float[] filteredData = waveData;
        // The filter keeps its state across blocks, so its output is continuous. The first sample
        // ever only primes the state and outputs 0. After that each output is alpha*(previous
        // output + current input - previous input). For example, with previous input 100, previous
        // output 0, input 102 and alpha 0.9, the output is 1.8. Without a filter, filteredData is
        // the raw block itself.
        DcBlockFilter dcFilter = this.service.dcBlockFilter;
        if (dcFilter != null) {
            float[] output = new float[waveData.length];
            for (int i = 0; i < waveData.length; i++) {
                // The cast truncates toward zero and then to 16 bits, so fractions are dropped and
                // out-of-range values wrap; for example, 32768.0 becomes -32768.
                float sample = (short) (int) waveData[i];
                float result;
                if (dcFilter.firstSample) {
                    dcFilter.previousInput = sample;
                    dcFilter.previousOutput = 0.0f;
                    dcFilter.firstSample = false;
                    result = 0.0f;
                } else {
                    result = (dcFilter.previousOutput + sample - dcFilter.previousInput) * dcFilter.alpha;
                    dcFilter.previousInput = sample;
                    dcFilter.previousOutput = result;
                }
                output[i] = result;
            }
            filteredData = output;
        }

        // The check runs only while a ScrollState instance is active and its tracker returns band
        // powers. For each block it records the RMS, counts the frame, counts blocks with RMS of
        // at least 2, and counts blocks whose gamma share exceeds 15%.
        ScrollState scroll = ScrollState.instance;
        HashMap<String, Double> p;
        if (scroll != null && scroll.active && (p = scroll.tracker.computeBandPowers(filteredData)) != null) {
            double sumSq = 0.0;
            for (float vv : filteredData) {
                double dv = vv;
                sumSq += dv * dv;
            }
            // RMS over the filtered block; for example, [3,-4] gives sqrt(25/2), about 3.54.
            float rms = (float) Math.sqrt(sumSq / filteredData.length);
            scroll.samples.add(rms);
            scroll.frameIndex++;
            if (rms >= 2.0f) scroll.pendingCount++;
            double dg = p.getOrDefault("gamma_power", 0.0);
            double dd = p.getOrDefault("delta_power", 0.0);
            double dt = p.getOrDefault("theta_power", 0.0);
            double da = p.getOrDefault("alpha_power", 0.0);
            double ds = p.getOrDefault("sigma_power", 0.0);
            double db = p.getOrDefault("beta_power", 0.0);
            // The 1e-12 keeps the ratio defined when every band power is zero.
            if (dg / (dd + dt + da + ds + db + dg + 1.0E-12) > 0.15) scroll.mode++;
            // Whole seconds since the check's start time, posted with each block as progress in
            // mode 0.
            int recordedSec = (int) ((System.currentTimeMillis() - scroll.lastTime) / 1000L);
            scroll.handler.post(new ScrollRunnable(scroll, recordedSec, rms, 0));
            // After 5 seconds the check deactivates itself. It clears the shared instance only if
            // that instance is still this one, so a newer check started meanwhile is kept.
            if (recordedSec >= 5 && scroll.active) {
                scroll.active = false;
                if (ScrollState.instance == scroll) ScrollState.instance = null;
                float pr = scroll.frameIndex > 0 ? (float) scroll.pendingCount / (float) scroll.frameIndex : 0.0f;
                float mr = scroll.frameIndex > 0 ? (float) scroll.mode / (float) scroll.frameIndex : 0.0f;
                int result;
                // The verdict is chosen in priority order. If at least 70% of blocks had RMS of at
                // least 2, the result is 1. Otherwise a gamma-dominated majority gives 3.
                // Otherwise highly variable RMS gives 4, and anything else gives 2. For example, 7
                // high blocks out of 10 gives 0.7 and so 1.
                if (pr >= 0.7f) {
                    result = 1;
                } else if (mr > 0.5f) {
                    result = 3;
                } else {
                    ArrayList<Float> ms = scroll.samples;
                    float msum = 0.0f;
                    for (float vv : ms) msum += vv;
                    float mean = msum / (float) Math.max(1, ms.size());
                    float msq = 0.0f;
                    for (float vv : ms) msq += (vv - mean) * (vv - mean);
                    float mstd = (float) Math.sqrt(msq / (float) Math.max(1, ms.size()));
                    // The variability test is the standard deviation over the mean. For example,
                    // mean 1.0 with std 2.0 gives a ratio of 2.0, so the result is 4. A mean of
                    // 0.1 or less always yields 2.
                    result = (mean > 0.1f && mstd / mean > 1.5f) ? 4 : 2;
                }
                // The final result and the high-RMS fraction are posted in mode 1.
                scroll.handler.post(new ScrollRunnable(scroll, result, pr, 1));
            }
        }

        // Runs the controller sample by sample on the filtered block, only while the closed loop
        // is active.
        if (this.service.closedLoopActive && this.service.sleepController != null) {
            ClosedLoopController cl = this.service.sleepController;
            for (float rawSample : filteredData) {
                // Samples are truncated to 16 bits as in the DC filter.
                short adc = (short) (int) rawSample;
                // In states 5 and 3 a sample is skipped completely, so no filter state or
                // accumulator advances.
                if (cl.state == 5 || cl.state == 3) continue;
                // artifactThreshold is subtracted as an offset before filtering, with a scale of
                // 1.0.
                float ch1Uv = (adc - cl.artifactThreshold) * 1.0f;
                // Four biquad cascades each keep their own persistent state. Their squared outputs
                // are summed into hpState1-4 as band energies over the current epoch.
                double ab = ClosedLoopController.filterCascade(ClosedLoopController.BIQUAD_PRESET_A, cl.stateA, ch1Uv);
                double ac = ClosedLoopController.filterCascade(ClosedLoopController.BIQUAD_PRESET_B, cl.stateB, ch1Uv);
                double ag = ClosedLoopController.filterCascade(ClosedLoopController.BIQUAD_PRESET_C, cl.stateC, ch1Uv);
                double bt = ClosedLoopController.filterCascade(ClosedLoopController.BIQUAD_PRESET_D, cl.stateD, ch1Uv);
                cl.hpState1 += ab * ab;
                cl.hpState2 += ac * ac;
                cl.hpState3 += ag * ag;
                cl.hpState4 += bt * bt;
                cl.sampleCount++;
                // The mapped state picks the branch. Modes 0 and 1 evaluate 7500-sample epochs,
                // and mode 3 runs the stimulator on every sample.
                int mode = StageMapper.mapState(cl.state);
                if (mode == 0) {
                    // Every 7500 samples (30 s at the 250 samples per second the stimulator code
                    // uses), the mean third-band energy is added to lastError and counted in
                    // stimCount. All accumulators then restart.
                    if (cl.sampleCount >= 7500) {
                        double syn = cl.hpState3 / (double) 7500;
                        cl.lastError += syn;
                        cl.stimCount++;
                        String.format("%.4f", syn);
                        cl.hpState4 = 0.0;
                        cl.hpState3 = 0.0;
                        cl.hpState2 = 0.0;
                        cl.hpState1 = 0.0;
                        cl.sampleCount = 0;
                    }
                } else if (mode == 1) {
                    if (cl.sampleCount >= 7500) {
                        double slowAvg = cl.hpState1 / (double) 7500;
                        double fastAvg = cl.hpState2 / (double) 7500;
                        double synthAvg = cl.hpState3 / (double) 7500;
                        double betaAvg = cl.hpState4 / (double) 7500;
                        // The ratio of first-band to second-band mean energy, or 0 when the second
                        // band has no energy.
                        float thetaAlphaR = fastAvg > 0.0 ? (float) (slowAvg / fastAvg) : 0.0f;
                        // An epoch counts as a beta burst when its mean fourth-band energy exceeds
                        // 0.3.
                        boolean hasBetaBurst = betaAvg > (double) 0.3f;
                        // epochCount counts consecutive epochs above the ratio threshold, and any
                        // epoch at or below it resets the count to 0. artifactCount is cumulative
                        // and is not reset here.
                        if (thetaAlphaR > cl.thetaAlphaRatio) {
                            ++cl.epochCount;
                            String.format("%.2f", Float.valueOf(thetaAlphaR));
                        } else {
                            cl.epochCount = 0;
                        }
                        if (hasBetaBurst) {
                            ++cl.artifactCount;
                            String.format("%.4f", betaAvg);
                        }
                        ArrayList<Double> seg = cl.segmentLog;
                        // Each epoch's mean third-band energy is appended to segmentLog, which the
                        // preset rule reads.
                        seg.add(synthAvg);
                        SleepPlan plan = cl.matchedPreset;
                        int thetaOk;
                        // With a preset of positive intensity and a positive baseline lastTheta,
                        // the last `needed` segments must all lie below
                        // lastTheta*(1-intensity/100). Here needed is max(1, durationSeconds/30).
                        // For example, lastTheta 10, intensity 20 and 90 s give threshold 8 and
                        // needed 3. With fewer segments than needed, thetaOk stays 0.
                        if (plan != null && plan.settings != null && plan.settings.intensity > 0.0f && cl.lastTheta > 0.0) {
                            SegmentSettings settings = plan.settings;
                            int intensity = settings.durationSeconds;
                            thetaOk = 0;
                            if (!(cl.lastTheta <= 0.0) && !seg.isEmpty()) {
                                double threshold = cl.lastTheta * (1.0 - (double) settings.intensity / 100.0);
                                int needed = Math.max(1, intensity / 30);
                                int size = seg.size();
                                if (size >= needed) {
                                    // The last `needed` segments must all lie below the threshold
                                    boolean allBelow = true;
                                    for (int i = size - needed; i < size; ++i) {
                                        if (seg.get(i) < threshold) continue;
                                        allBelow = false;
                                        break;
                                    }
                                    thetaOk = allBelow ? 1 : 0;
                                }
                            }
                        } else if (cl.stage == 1 && cl.lastTheta > 0.0) {
                            thetaOk = synthAvg < cl.lastTheta * 0.7f ? 1 : 0;
                            String.format("%.4f", synthAvg);
                            String.format("%.4f", cl.lastTheta);
                        } else {
                            // In every other case the theta condition counts as met.
                            thetaOk = 1;
                        }
                        // Accumulators are cleared before the vote, so the next epoch starts from
                        // zero whatever the outcome.
                        cl.hpState4 = 0.0;
                        cl.hpState3 = 0.0;
                        cl.hpState2 = 0.0;
                        cl.hpState1 = 0.0;
                        cl.sampleCount = 0;
                        // dynamicOk needs enough consecutive ratio epochs, and artifactOk needs
                        // enough cumulative burst epochs.
                        boolean dynamicOk = cl.epochCount >= cl.thetaAlphaSec;
                        boolean artifactOk = cl.artifactCount >= cl.spindleConfirm;
                        boolean sleepDetected = dynamicOk && artifactOk;
                        SleepPlan votePlan = cl.matchedPreset;
                        boolean finalVote;
                        // A preset labelled "OR" accepts either the sleep evidence or the theta
                        // condition. Any other label, or no usable preset, requires both.
                        if (votePlan != null && votePlan.settings != null && votePlan.settings.intensity > 0.0f) {
                            finalVote = "OR".equals(votePlan.settings.label)
                                    ? sleepDetected || thetaOk != 0
                                    : sleepDetected && thetaOk != 0;
                        } else {
                            finalVote = sleepDetected && thetaOk != 0;
                        }
                        if (finalVote) {
                            // finish is called on every epoch whose vote passes.
                            cl.finish("SLEEP_DETECTED");
                        }
                    }
                } else if (mode == 3) {
                    // The stimulator runs only after it has been started.
                    SpindleStimulator d = cl.deepProController;
                    if (d.started.get()) {
                        ControllerConfig cfg = d.params;
                        // Converts counts to microvolts. For example, adc 1100, offset 1000 and
                        // gain 0.5 give 50 µV.
                        float val = (adc - cfg.adcDcOffset) * cfg.adcGainUvPerCount;
                        double input = val;

                        // The squared second-cascade output goes into a circular scratch buffer.
                        // The cursor keeps growing, and the modulo picks the slot.
                        float y1s = (float) Math.pow(SpindleStimulator.applyBiquadCascade(SpindleStimulator.coefficientsSecond, d.filterStateSecond, input), 2.0);
                        int r1 = d.sampleCursor;
                        float[] scratch = d.scratchBuffer;
                        scratch[r1 % scratch.length] = y1s;
                        d.sampleCursor = r1 + 1;

                        // The squared third-cascade output is stored the same way in
                        // halfwaveBuffer.
                        float val3 = (float) Math.pow(SpindleStimulator.applyBiquadCascade(SpindleStimulator.coefficientsThird, d.filterStateThird, input), 2.0);
                        int r3 = d.tickCount;
                        float[] r3arr = d.halfwaveBuffer;
                        r3arr[r3 % r3arr.length] = val3;
                        d.tickCount = r3 + 1;

                        int triggerPhase = d.triggerPhase;
                        // A positive triggerPhase is a blanking period. Detection is skipped and
                        // only its counter and the sample clock advance, in the else branch at the
                        // end.
                        if (triggerPhase <= 0) {
                            // The first-cascade output is the signal used for zero-crossing
                            // detection and the adaptive threshold.
                            float filtered = (float) SpindleStimulator.applyBiquadCascade(SpindleStimulator.coefficientsFirst, d.filterStateFirst, input);

                            // A sample beyond artifactLimit starts a lockout of
                            // artifactLockoutSec*250 samples, so 2 s gives 500. It also sets
                            // pendingStim to 1, the value written when a candidate closes, which
                            // abandons any open candidate.
                            if (Math.abs(val) > cfg.artifactLimit) {
                                d.stateIndex = cfg.artifactLockoutSec * 250;
                                d.pendingStim = 1;
                            }

                            int lockout = d.stateIndex;
                            Handler handler = d.serviceHandler;
                            float[] epochBuf = d.epochBuffer;
                            int refractory;
                            // During lockout or refractory countdowns no candidate is tracked.
                            // Both rejections count under the same diagnostic key. level is still
                            // updated, so crossing detection resumes with a current previous
                            // value.
                            if (lockout > 0) {
                                d.stateIndex = lockout - 1;
                                d.lastFireMs += 1L;
                                BrilaRaApplication cp7App = BrilaRaApplication.instance;
                                if (cp7App != null) {
                                    try { AnalyticsLogger.incrementDiagCounter(cp7App, "cp7_rej_lockout"); } catch (Throwable ignored) {}
                                }
                                d.level = filtered;
                            } else if ((refractory = d.refractorySamples) > 0) {
                                d.refractorySamples = refractory - 1;
                                d.lastClickMs += 1L;
                                BrilaRaApplication cp7App = BrilaRaApplication.instance;
                                if (cp7App != null) {
                                    try { AnalyticsLogger.incrementDiagCounter(cp7App, "cp7_rej_lockout"); } catch (Throwable ignored) {}
                                }
                                d.level = filtered;
                            } else {
                                // The filtered value goes into the circular epoch buffer. running
                                // becomes true once the buffer has been filled, after which the
                                // threshold update uses the whole buffer.
                                int idx = d.waitSamples;
                                epochBuf[idx % epochBuf.length] = filtered;
                                if ((d.waitSamples = idx + 1) >= epochBuf.length) d.running = true;

                                int phase = StageMapper.mapState(d.pendingStim);
                                if (phase == 0) {
                                    // Positive-to-negative zero crossing starts a candidate half-wave
                                    if (d.level >= 0.0f && filtered < 0.0f) {
                                        d.pendingStim = 2;
                                        d.cooldown = d.sampleCount;
                                        d.peakLevel = filtered;
                                        d.totalSamples += 1L;
                                    }
                                } else if (phase == 1) {
                                    if (filtered < d.peakLevel) d.peakLevel = filtered;

                                    float previousLevel = d.level;
                                    // Negative-to-positive zero crossing ends the candidate half-wave
                                    if (previousLevel < 0.0f && filtered >= 0.0f) {
                                        // The duration is the number of samples between the two
                                        // crossings divided by 250; for example, 200 samples give
                                        // 0.8 s.
                                        float epDur = (float) (d.sampleCount - d.cooldown) / 250.0f;
                                        float candAmp = d.peakLevel;
                                        // A candidate is accepted only if its lowest point is
                                        // below the adaptive threshold, its duration is within the
                                        // configured range, and its peak-to-peak reaches the
                                        // minimum.
                                        boolean canAmp = candAmp < d.adaptiveThreshold;
                                        boolean canDur = epDur >= cfg.soMinHalfwaveS && epDur <= cfg.soMaxHalfwaveS;
                                        // previousLevel is negative here, so p2p is |previous| +
                                        // |peak|. For example, -3 and -60 give 63.
                                        float candP2P = Math.abs(previousLevel) + (-candAmp);
                                        boolean canP2P = candP2P >= cfg.soPeakToPeakMin;
                                        BrilaRaApplication app2 = BrilaRaApplication.instance;
                                        boolean isAccepted = canAmp && canDur && canP2P;
                                        if (isAccepted) {
                                            int lastBit = d.lastBitIndex;
                                            // Accepted events 0.5 to 5 s apart extend the train,
                                            // and anything else restarts it at 1. A negative
                                            // lastBitIndex, meaning no earlier event, maps to 999
                                            // s and so restarts. A stimulus is considered only
                                            // from the third event of a train.
                                            float timeSinceLast = lastBit < 0 ? 999.0f : (float) (d.sampleCount - lastBit) / 250.0f;
                                            if (timeSinceLast >= 0.5f && timeSinceLast <= 5.0f) {
                                                ++d.eventIndex;
                                            } else {
                                                d.eventIndex = 1;
                                            }
                                            d.lastBitIndex = d.sampleCount;
                                            boolean trainComplete = d.eventIndex >= 3;
                                            String traceResult = trainComplete ? "ACCEPT+STIM" : "ACCEPT(train未成形,暂不刺激)";
                                            String.format("SO_CANDIDATE: amp=%.1f p2p=%.1f dur=%.2fs thr=%.1f train=%d → %s", candAmp, candP2P, epDur, d.adaptiveThreshold, d.eventIndex, traceResult);
                                            ClasTraceLogger.log("SO_CANDIDATE", String.format("amp=%.1f p2p=%.1f dur=%.2f thr=%.1f train=%d result=%s", candAmp, candP2P, epDur, d.adaptiveThreshold, d.eventIndex, trainComplete ? "ACCEPT_STIM" : "ACCEPT_NOSTIM"));
                                            if (app2 != null) {
                                                try { AnalyticsLogger.incrementDiagCounter(app2, "cp7_so_accepted"); } catch (Throwable ignored) {}
                                            }
                                            long curMs = System.currentTimeMillis();
                                            // Telemetry is sent at most once per 60 s.
                                            if (curMs - d.lastSpindleMs > 60000L) {
                                                d.lastSpindleMs = curMs;
                                                SpindleStimulator.logTelemetry("so_detect_sample", "\"windowSec\":30" + ",\"currentThresh\":" + d.adaptiveThreshold + ",\"lastNegPeak_uV\":" + candAmp + ",\"lastPeakToPeak_uV\":" + candP2P + ",\"trainCount\":" + d.eventIndex + ",\"detected\":true" + ",\"detectedInLast60s\":" + d.elapsedMs);
                                            }
                                            // elapsedMs counts accepted candidates, which are
                                            // reported as accept.
                                            d.elapsedMs += 1L;
                                            if (trainComplete) {
                                                boolean isLocalSpike = false;
                                                // A stimulus is suppressed when the RMS of the
                                                // squared second-cascade values exceeds half of
                                                // avgRms. The suppression is counted in startMs, and
                                                // the accept count is taken back. For example,
                                                // avgRms 10 with a mean square of 80 gives RMS 8.94,
                                                // which is above 5, so no stimulus.
                                                if (d.avgRms > 0.0f) {
                                                    // RMS over the already squared values in the scratch buffer
                                                    int valid = Math.min(d.sampleCursor, scratch.length);
                                                    float current;
                                                    if (valid == 0) {
                                                        current = 0.0f;
                                                    } else {
                                                        float sum = 0.0f;
                                                        for (int i = 0; i < valid; i++) {
                                                            sum += scratch[i];
                                                        }
                                                        current = (float) Math.sqrt(sum / valid);
                                                    }
                                                    if (current > d.avgRms * 0.5f) {
                                                        isLocalSpike = true;
                                                        d.startMs += 1L;
                                                        d.elapsedMs -= 1L;
                                                    }
                                                }
                                                if (!isLocalSpike) {
                                                    // The delay in samples is (targetDelayMs -
                                                    // systemLatencyMs)*250/1000; for example, 500-100 ms
                                                    // gives 100 samples. A result of 0 schedules
                                                    // nothing, because the countdown below fires only
                                                    // when decremented from a positive value.
                                                    d.pendingTriggerSample = Math.max(0, (cfg.targetDelayMs - cfg.systemLatencyMs) * 250 / 1000);
                                                }
                                            }
                                            if (d.callback != null) {
                                                float peak = d.peakLevel;
                                                float thr = (float) d.adaptiveThreshold;
                                                handler.post(new SoUiUpdateTask(d, peak, thr));
                                            }
                                        } else {
                                            String rejectReason;
                                            String metricKey;
                                            // The reason is chosen in the order amplitude, then
                                            // peak-to-peak, then duration. Each reason has its own
                                            // counter field and diagnostic key.
                                            if (!canAmp) { d.epochCount += 1L; rejectReason = "AMP_TOO_LOW"; metricKey = "cp7_rej_amp"; }
                                            else if (!canP2P) { d.lastStatsMs += 1L; rejectReason = "P2P_TOO_LOW"; metricKey = "cp7_rej_p2p"; }
                                            else { d.firstSampleMs += 1L; rejectReason = "DUR_OUT_OF_RANGE"; metricKey = "cp7_rej_dur"; }
                                            String.format("SO_CANDIDATE: amp=%.1f p2p=%.1f dur=%.2fs thr=%.1f → REJECT[%s]", candAmp, candP2P, epDur, d.adaptiveThreshold, rejectReason);
                                            ClasTraceLogger.log("SO_CANDIDATE", String.format("amp=%.1f p2p=%.1f dur=%.2f thr=%.1f result=REJECT_%s isDeepNREM=%s", candAmp, candP2P, epDur, d.adaptiveThreshold, rejectReason, d.deepNrem));
                                            if (app2 != null) {
                                                try { AnalyticsLogger.incrementDiagCounter(app2, metricKey); } catch (Throwable ignored) {}
                                            }
                                        }
                                        // The candidate is closed whatever the outcome, and
                                        // detection looks for the next falling crossing.
                                        d.pendingStim = 1;
                                    }
                                }

                                // The stored value is the previous sample for the next crossing
                                // test.
                                d.level = filtered;
                            }

                            // Countdowns advance on every non-blanked sample, including during
                            // lockout, and fire when they reach exactly zero.
                            int ptd = d.pendingTriggerSample;
                            if (ptd > 0) {
                                d.pendingTriggerSample = ptd - 1;
                                if (d.pendingTriggerSample == 0) d.fireStimulus(false);
                            }

                            // A second countdown, set outside this method, fires
                            // fireStimulus(true) in the same way.
                            int c2 = d.click2Countdown;
                            if (c2 > 0) {
                                d.click2Countdown = c2 - 1;
                                if (d.click2Countdown == 0) d.fireStimulus(true);
                            }

                            // sec is read before sampleCount is incremented below. A progress
                            // update is posted once per new second of samples.
                            int sec = d.sampleCount / 250;
                            if (sec != d.lastIndex) {
                                d.lastIndex = sec;
                                if (d.callback != null) {
                                    int tc = d.triggerCount.get();
                                    float thr = (float) d.adaptiveThreshold;
                                    float vol = d.volumeDb;
                                    handler.post(new ProgressTask(d, tc, thr, vol));
                                }
                            }

                            // Every 30-s window the diagnostic counters named in the summary
                            // string are zeroed.
                            int win = sec / 30;
                            if (win != d.lastFiredIndex) {
                                d.lastFiredIndex = win;
                                String.format("DIAG[%dmin] thr=%.1f\u03bcV  candNHW=%d  accept=%d  rej{NotN23=%d Move=%d Art=%d Refr=%d Amp=%d P2P=%d Dur=%d Spdl=%d}  isN23=%s", sec / 60, d.adaptiveThreshold, d.totalSamples, d.elapsedMs, 0L, d.lastTimeMs, d.lastFireMs, d.lastClickMs, d.epochCount, d.lastStatsMs, d.firstSampleMs, d.startMs, String.valueOf(d.deepNrem));
                                d.lastTimeMs = 0L;
                                d.lastFireMs = 0L;
                                d.lastClickMs = 0L;
                                d.epochCount = 0L;
                                d.lastStatsMs = 0L;
                                d.firstSampleMs = 0L;
                                d.startMs = 0L;
                                d.totalSamples = 0L;
                            }

                            // Every 125 samples the threshold follows the 10th percentile of the epoch buffer
                            if (++d.sampleCount % 125 == 0) {
                                // The threshold needs at least 1250 filtered values. Before the
                                // buffer wraps, the first waitSamples entries are exactly the
                                // filled ones. The 10th percentile of n=1250 is index 125, and the
                                // result is clamped to the configured floor and ceiling.
                                int n = d.running ? epochBuf.length : d.waitSamples;
                                if (n >= 1250) {
                                    float[] sorted = Arrays.copyOf(epochBuf, n);
                                    Arrays.sort(sorted);
                                    float v = sorted[(int) ((float) n * 0.1f)];
                                    d.adaptiveThreshold = Math.max(cfg.soThreshFloor, Math.min(cfg.soThreshCeil, v));
                                }
                            }
                        } else {
                            // Blanked samples still advance sampleCount, so per-second timing
                            // stays aligned with the stream.
                            d.triggerPhase = triggerPhase - 1;
                            d.lastTimeMs += 1L;
                            d.sampleCount++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRealTimeFilterData(float[] filteredWaveData) {
    }

    /**
     * Counts stage codes 0 to 3 under the N3, N2, REM and wake keys. It writes an unflushed STAGE
     * row, and it treats codes 0 and 1 as deep NREM for both stimulation engines.
     */
    @Override
    public void onlineStage(int sleepStage) {
        Context appCtx = this.service.getApplicationContext();
        try { AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_ssl_any_count"); } catch (Throwable ignored) {}
        AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_any_count");
        AnalyticsLogger.putDiagString(appCtx, "cp6_last_stage", String.valueOf(sleepStage));
        if (sleepStage == 0) {
            AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_stage_n3_count");
        } else if (sleepStage == 1) {
            AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_stage_n2_count");
        } else if (sleepStage == 2) {
            AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_stage_rem_count");
        } else if (sleepStage == 3) {
            AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_stage_wake_count");
        }
        boolean dn = (sleepStage == 0 || sleepStage == 1);
        // This counter uses the same codes 0 and 1 that set the deep-NREM flag forwarded below.
        if (dn) AnalyticsLogger.incrementDiagCounter(appCtx, "cp6_isDeepNREM_true_count");
        EdfRecorder logger = this.service.edfRecorder;
        if (logger != null) {
            synchronized (logger) {
                if (((AtomicBoolean) logger.running).get()) {
                    PrintWriter writer = (PrintWriter) logger.writer;
                    if (writer != null) {
                        try {
                            writer.printf("%d,STAGE,%d,%n", Long.valueOf(System.currentTimeMillis()), Integer.valueOf(sleepStage));
                        } catch (Exception e) {
                            Log.w("Aika_StageLogger", "logStage 异常: " + e.getMessage());
                        }
                    }
                }
            }
        }
        // The service's standalone engine and the stimulator owned by the closed-loop controller
        // each receive the flag. The controller's stimulator is the one driven per sample in mode
        // 3.
        SpindleStimulator engine = this.service.audioEngine;
        if (engine != null) {
            boolean val = (sleepStage == 0 || sleepStage == 1);
            ClasTraceLogger.log("DEEP_NREM_CALL",
                    "source=SDK_FSM target=DeepProController stage=" + sleepStage + " value=" + val);
            engine.setDeepNrem(val);
        }
        ClosedLoopController controller = this.service.sleepController;
        if (controller != null) {
            boolean val = (sleepStage == 0 || sleepStage == 1);
            ClasTraceLogger.log("DEEP_NREM_CALL",
                    "source=SDK_FSM target=ClosedLoop stage=" + sleepStage + " value=" + val);
            ClasTraceLogger.log("DEEP_NREM_FORWARD",
                    "value=" + val + " state=" + SleepUtils.stateName(controller.state));
            controller.deepProController.setDeepNrem(val);
        }
    }

    /**
     * Counts the call and appends an unflushed STIM_VOL row with four decimals, under the recorder
     * lock.
     */
    @Override
    public void stimulateVolume(float db) {
        try { AnalyticsLogger.incrementDiagCounter(this.service.getApplicationContext(), "cp6_stimVolume_count"); } catch (Throwable ignored) {}
        EdfRecorder logger = this.service.edfRecorder;
        if (logger != null) {
            synchronized (logger) {
                if (((AtomicBoolean) logger.running).get()) {
                    PrintWriter writer = (PrintWriter) logger.writer;
                    if (writer != null) {
                        try {
                            writer.printf("%d,STIM_VOL,%.4f,%n", Long.valueOf(System.currentTimeMillis()), Float.valueOf(db));
                        } catch (Exception e) {
                            Log.w("Aika_StageLogger", "logStimVolume 异常: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void arousalCnt(int count) {
    }

    @Override
    public void arousal() {
        // Arousal events are only counted, and nothing is written to the recorder.
        try { AnalyticsLogger.incrementDiagCounter(this.service.getApplicationContext(), "cp6_arousal_count"); } catch (Throwable ignored) {}
    }

    @Override
    public void totalRunningTime(int sleepTime) {
    }

    @Override
    public void onlineCntN3(int n3Count) {
    }

    @Override
    public void onlineCntN2(int n2Count) {
    }

    @Override
    public void onlineCntWK(int wkCount) {
    }

    @Override
    public void sleepDepth(float depth) {
    }

    @Override
    public void stableSleep() {
    }

    @Override
    public void signalQuality(int signalQuality) {
    }

    /**
     * Counts the call and appends an unflushed VVAL row with four decimals, using the same
     * recorder guards as the other rows.
     */
    @Override
    public void vValue(float v) {
        try { AnalyticsLogger.incrementDiagCounter(this.service.getApplicationContext(), "cp6_vValue_count"); } catch (Throwable ignored) {}
        EdfRecorder logger = this.service.edfRecorder;
        if (logger != null) {
            synchronized (logger) {
                if (((AtomicBoolean) logger.running).get()) {
                    PrintWriter writer = (PrintWriter) logger.writer;
                    if (writer != null) {
                        try {
                            writer.printf("%d,VVAL,%.4f,%n", Long.valueOf(System.currentTimeMillis()), Float.valueOf(v));
                        } catch (Exception e) {
                            Log.w("Aika_StageLogger", "logVValue 异常: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void pValue(float p) {
    }

    /**
     * Logs the timeout, counts it, and appends a TIMEOUT row with the number and the label.
     */
    @Override
    public void timeout(int number, String timeLabel) {
        Log.w("Aika_Service", "FsmSleepBefore timeout " + number + ": " + timeLabel);
        try { AnalyticsLogger.incrementDiagCounter(this.service.getApplicationContext(), "cp6_timeout_count"); } catch (Throwable ignored) {}
        EdfRecorder logger = this.service.edfRecorder;
        if (logger != null) {
            synchronized (logger) {
                // Both recorder conditions are combined in one test, so a missing writer skips the
                // row just as a stopped recorder does.
                if (((AtomicBoolean) logger.running).get() && (PrintWriter) logger.writer != null) {
                    // For example, "a,b\nc" is written as "a;b c", and a null label becomes an
                    // empty field.
                    try {
                        // Keep the label on a single CSV field
                        String cleaned = timeLabel == null ? "" : timeLabel.replace(",", ";").replace("\n", " ");
                        ((PrintWriter) logger.writer)
                                .printf("%d,TIMEOUT,%d,%s%n", Long.valueOf(System.currentTimeMillis()),
                                Integer.valueOf(number), cleaned);
                    } catch (Exception e) {
                        Log.w("Aika_StageLogger", "logTimeout 异常: " + e.getMessage());
                    }
                }
            }
        }
    }
}
