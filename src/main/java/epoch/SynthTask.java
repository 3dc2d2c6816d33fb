package epoch;

import app.compat.ViewStringUtils;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Random;

/**
 * 合成线程任务：mode 0 按 512 采样一块逐块合成并写入 AudioTrack，
 * 其他 mode 在主线程通知播放结束。
 */
public final class SynthTask implements Runnable {
    public final int mode;
    public final SleepFastEngine engine;

    public SynthTask(SleepFastEngine engine, int mode) {
        this.engine = engine;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 runs on the synth thread. Any other mode is posted to the main looper and only
        // reports completion.
        switch (this.mode) {
            case 0:
                SleepFastEngine eng = this.engine;
                Segment[] segs = eng.segments;
                if (segs == null) {
                    // The fallback profile is indexed by eng.mode, so the mode must be 0 to 2
                    // here.
                    segs = SleepFastEngine.PROFILES[eng.mode];
                }
                short[] buf = new short[1024];
                // 每段的采样数
                final int[] segSamples = new int[segs.length];
                for (int idx = 0; idx < segs.length; idx++) {
                    // A duration of zero or less means 7200 s, which is 317,520,000 samples and
                    // still fits in an int. The 92,610,000-sample cap below ends playback first.
                    int dur = segs[idx].durationSec > 0 ? segs[idx].durationSec : 7200;
                    segSamples[idx] = dur * 44100;
                }
                int totalSamples = 0;
                int si = 0;
                int pos = 0;
                int lastSec = -1;

                // Each pass makes one block of 512 stereo frames, which is 1024 shorts in buf.
                while (eng.running.get() && si < segs.length) {
                    Segment seg = segs[si];
                    int samples = segSamples[si];
                    double prog = (double) pos / (double) samples;

                    // 当前 block 的频率和调制深度
                    int nextPos = pos + 512;
                    // Frequencies and depth ramp linearly across the segment. They are computed at
                    // both block edges so per-sample interpolation has no steps.
                    double progNext = Math.min((double) nextPos / (double) samples, 1.0);
                    double lfReq = seg.leftFreqStart + (seg.leftFreqEnd - seg.leftFreqStart) * prog;
                    double lfReqNext = seg.leftFreqStart + (seg.leftFreqEnd - seg.leftFreqStart) * progNext;
                    double rfReq = seg.rightFreqStart + (seg.rightFreqEnd - seg.rightFreqStart) * prog;
                    double rfReqNext = seg.rightFreqStart + (seg.rightFreqEnd - seg.rightFreqStart) * progNext;

                    // 噪音类型、混合比与增益
                    double mid = (prog + progNext) * 0.5;
                    // The noise type, mix and gain are re-read from the current segment on every
                    // block. A null or empty type becomes "pink".
                    eng.noiseType = (seg.noiseType != null && !seg.noiseType.isEmpty()) ? seg.noiseType : "pink";
                    double mixFrom = seg.mixFrom;
                    double mixTo = seg.mixTo;
                    double mixBase = seg.defaultMix;
                    // NaN means unset. A ramp needs both mixFrom and mixTo; otherwise defaultMix
                    // applies, and if that is NaN too, each branch below uses its own default.
                    if (!Double.isNaN(mixFrom) && !Double.isNaN(mixTo)) {
                        eng.mixRatio = ViewStringUtils.scaleDifference(mixTo, mixFrom, mid, mixFrom);
                    } else if (!Double.isNaN(mixBase)) {
                        eng.mixRatio = mixBase;
                    } else {
                        eng.mixRatio = Double.NaN;
                    }
                    double gFrom = seg.gainFrom;
                    double gTo = seg.gainTo;
                    double gBase = seg.gainDb;
                    if (!Double.isNaN(gFrom) && !Double.isNaN(gTo)) {
                        eng.gainDb = ViewStringUtils.scaleDifference(gTo, gFrom, mid, gFrom);
                    } else {
                        eng.gainDb = Double.isNaN(gBase) ? Double.NaN : gBase;
                    }
                    // 泛音配方原文
                    eng.octaveFreqsText = seg.octaveFreqs;
                    eng.octaveWeightsText = seg.octaveWeights;

                    // Volume is read every block, so setVolume takes effect within 512 frames.
                    // Example: -6 dB at volume 0.65 gives about 0.501 × 0.65 ≈ 0.33.
                    double gainLinear = Math.pow(10.0, (Double.isNaN(eng.gainDb) ? seg.gainDb : eng.gainDb) / 20.0) * eng.volume;

                    // 逐 block 合成 — sample 级别相位 + 频率
                    int wf = seg.waveform;
                    boolean isFirst = (totalSamples < eng.fadeInSeconds * 44100.0);
                    // Only the final fadeOutSeconds of the last segment, or of the output cap, are
                    // faded out. The extra block lets the envelope reach zero.
                    boolean isLast = (si == segs.length - 1 && Math.min(samples - pos, 92610000 - totalSamples) <= eng.fadeOutSeconds * 44100.0 + 512);
                    int engineMode = eng.mode;

                    for (int i = 0; i < 512; i++) {
                        double t = (double) i / 512.0;  // 0→1 within block

                        // 逐采样频率插值
                        double lf = ViewStringUtils.scaleDifference(lfReqNext, lfReq, t, lfReq);
                        double rf = ViewStringUtils.scaleDifference(rfReqNext, rfReq, t, rfReq);

                        // 调制波形
                        double inc = 2.0 * Math.PI * lf / 44100.0;
                        eng.phase += inc;
                        // One subtraction is enough because the per-sample increment stays below
                        // 2π.
                        if (eng.phase > 2.0 * Math.PI) eng.phase -= 2.0 * Math.PI;

                        double tone;
                        switch (wf) {
                            // Waveform 2 is a soft-clipped sine near square, and 1 is a triangle
                            // in [-1, 1]. Any other value plays a sine.
                            case 2: tone = Math.tanh(Math.sin(eng.phase) * 8.0); break;
                            case 1: tone = Math.asin(Math.sin(eng.phase)) * (2.0 / Math.PI); break;
                            default: tone = Math.sin(eng.phase); break;
                        }

                        // 调制深度
                        double earMod = (1.0 - rf / 2.0) + tone * (rf / 2.0);

                        // 噪音底噪；0.06268937721449021 为 440 Hz 载波每采样的相位增量
                        Random random = SleepFastEngine.RANDOM;
                        double noise = random.nextDouble() * 2.0 - 1.0;
                        // The octave and bowl types are tested first, so they win even in engine
                        // modes 1 and 2.
                        if ("carrier440_octaves".equals(eng.noiseType)) {
                            String freqStr = eng.octaveFreqsText;
                            String weightStr = eng.octaveWeightsText;
                            if (freqStr == null || weightStr == null) {
                                if (!eng.fallbackWarned) {
                                    Log.w("SleepFastEngine", "EIP-003 FALLBACK: carrier440_octaves 使用未经 Mira 试听定稿的 fallback 配方(440/880/1760, 源自 5-15 事故现状值), 需校准定稿. productId/版本/批次未提供 octaveFreqs/octaveWeights.");
                                    eng.fallbackWarned = true;
                                }
                                freqStr = "440,880,1760";
                                weightStr = "0.50,0.30,0.15";
                            }
                            String[] fReq = freqStr.split(",");
                            String[] wReq = weightStr.split(",");
                            // Surplus frequencies or weights beyond the shorter list are ignored.
                            int nChan = Math.min(fReq.length, wReq.length);
                            eng.carrierPhaseB += 0.06268937721449021;
                            if (eng.carrierPhaseB > 2.0 * Math.PI) eng.carrierPhaseB -= 2.0 * Math.PI;
                            // Each overtone runs at the base phase times f/f0, where f0 is the
                            // first frequency, so 440,880,1760 gives ratios 1, 2 and 4.
                            // Whole-number ratios stay continuous across the 2π wrap. A
                            // non-numeric entry throws NumberFormatException out of run().
                            double a = Double.parseDouble(fReq[0].trim());
                            double c = 0.0;
                            for (int k = 0; k < nChan; k++) {
                                c += Double.parseDouble(wReq[k].trim()) * Math.sin(eng.carrierPhaseB * (Double.parseDouble(fReq[k].trim()) / a));
                            }
                            // Without a mix ratio the weights are 0.65 carrier and 0.2 pink, which
                            // do not sum to 1. A set ratio m gives m and 1 - m.
                            double w = Double.isNaN(eng.mixRatio) ? 0.65 : eng.mixRatio;
                            double wA = Double.isNaN(eng.mixRatio) ? 0.2 : 1.0 - w;
                            noise = w * c + wA * eng.filter.filter(noise);
                        } else if ("carrier440_bowl".equals(eng.noiseType)) {
                            String bf = eng.octaveFreqsText;
                            String bw = eng.octaveWeightsText;
                            double b = 0.0;
                            if (bf != null && bw != null) {
                                String[] bfA = bf.split(",");
                                String[] bwA = bw.split(",");
                                int bc = Math.min(bfA.length, bwA.length);
                                eng.carrierPhaseB += 0.06268937721449021;
                                if (eng.carrierPhaseB > 2.0 * Math.PI) eng.carrierPhaseB -= 2.0 * Math.PI;
                                double ba = Double.parseDouble(bfA[0].trim());
                                for (int k = 0; k < bc; k++) {
                                    b += Double.parseDouble(bwA[k].trim()) * Math.sin(eng.carrierPhaseB * (Double.parseDouble(bfA[k].trim()) / ba));
                                }
                                double wBowl = Double.isNaN(eng.mixRatio) ? 0.5 : eng.mixRatio;
                                double wBowlA = Double.isNaN(eng.mixRatio) ? 0.5 : 1.0 - wBowl;
                                noise = wBowl * b + wBowlA * eng.filter.filter(noise);
                            } else {
                                if (!eng.bowlWarned) {
                                    Log.w("SleepFastEngine", "EIP-009 PLACEHOLDER: carrier440_bowl 无泛音配方, 使用等分440Hz纯载波占位(cm=nm=0.5), 非产品参数. 颂钵泛音比待 Mira 试听定稿后写入 .akp octaveFreqs/octaveWeights + carrierMix.");
                                    eng.bowlWarned = true;
                                }
                                eng.carrierPhaseB += 0.06268937721449021;
                                if (eng.carrierPhaseB > 2.0 * Math.PI) eng.carrierPhaseB -= 2.0 * Math.PI;
                                double wBowl = Double.isNaN(eng.mixRatio) ? 0.5 : eng.mixRatio;
                                double wBowlA = Double.isNaN(eng.mixRatio) ? 0.5 : 1.0 - wBowl;
                                double carrier = wBowl * Math.sin(eng.carrierPhaseB);
                                noise = carrier + wBowlA * eng.filter.filter(noise);
                            }
                        } else if (engineMode == 1 || "carrier440".equals(eng.noiseType)) {
                            eng.carrierPhaseB += 0.06268937721449021;
                            if (eng.carrierPhaseB > 2.0 * Math.PI) eng.carrierPhaseB -= 2.0 * Math.PI;
                            double w = Double.isNaN(eng.mixRatio) ? 0.6 : eng.mixRatio;
                            double wA = Double.isNaN(eng.mixRatio) ? 0.2 : 1.0 - w;
                            noise = w * Math.sin(eng.carrierPhaseB) + wA * eng.filter.filter(noise);
                        } else if ("carrier440_pink".equals(eng.noiseType)) {
                            eng.carrierPhaseB += 0.06268937721449021;
                            if (eng.carrierPhaseB > 2.0 * Math.PI) eng.carrierPhaseB -= 2.0 * Math.PI;
                            double w = Double.isNaN(eng.mixRatio) ? 0.5 : eng.mixRatio;
                            if (Double.isNaN(eng.mixRatio) && !eng.pinkWarned) {
                                Log.w("SleepFastEngine", "EIP-008 PLACEHOLDER: carrier440_pink \u4f7f\u7528\u672a\u7ecf Mira \u8bd5\u542c\u5b9a\u7a3f\u7684 \u5360\u4f4d\u6df7\u5408\u6bd4(cm=nm=0.5), \u975e\u4ea7\u54c1\u53c2\u6570. \u9700\u5b9a\u7a3f\u540e\u5199\u5165 .akp carrierMix.");
                                eng.pinkWarned = true;
                            }
                            double carrier = w * Math.sin(eng.carrierPhaseB);
                            noise = carrier + (1.0 - w) * eng.filter.filter(noise);
                        } else if (engineMode == 2 || "pink_rain".equals(eng.noiseType)) {
                            double pink = eng.filter.filter(noise);
                            double w = random.nextDouble() * 2.0 - 1.0;
                            eng.rainState = 0.12 * w + 0.88 * eng.rainState;
                            noise = pink * 0.7 + (w - eng.rainState) * 0.8 * 0.3;
                        } else if (!"white".equals(eng.noiseType)) {
                            noise = eng.filter.filter(noise);
                        }
                        // rf acts as the modulation depth. With rf 0.8, earMod swings between 0.2
                        // and 1.0.
                        double val = noise * earMod * gainLinear;

                        // Envelope
                        if (isFirst) {
                            // Fade-in runs over the first fadeInSeconds of output. Every block
                            // outside the fade-in and fade-out plays at a full envelope of 1.0.
                            eng.envelope = Math.min(1.0, eng.envelope + 1.0 / (eng.fadeInSeconds * 44100.0));
                        } else if (isLast) {
                            eng.envelope = Math.max(0.0, eng.envelope - 1.0 / (eng.fadeOutSeconds * 44100.0));
                        } else {
                            eng.envelope = 1.0;
                        }

                        // The product is clamped to the 16-bit range before narrowing, so loud
                        // mixes clip rather than wrap.
                        short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) (val * eng.envelope * 32767.0)));
                        // Left and right always receive the same sample.
                        buf[i * 2] = sample;
                        buf[i * 2 + 1] = sample;
                    }

                    // 叠加低幅高频载波：频率由 bits 中当前秒对应的位决定，32 秒一循环
                    int sec = totalSamples / 44100;
                    // Second n uses bits[n % 32], so the bit pattern taken from the key repeats
                    // every 32 s of output.
                    int bitIdx = sec % 32;
                    double carrierFreq = engine.bits[bitIdx] == 0 ? 18500.0 : 19200.0;
                    double carrierInc = (2.0 * Math.PI * carrierFreq) / 44100.0;
                    for (int i = 0; i < 512; i++) {
                        engine.carrierPhase += carrierInc;
                        // The amplitude is 0.001 of full scale, about ±32 after the short cast.
                        double mod = Math.sin(engine.carrierPhase) * 0.001 * 32767.0;
                        buf[i * 2] = (short) Math.max(-32768, Math.min(32767, (int) buf[i * 2] + (short) mod));
                        buf[i * 2 + 1] = (short) Math.max(-32768, Math.min(32767, (int) buf[i * 2 + 1] + (short) mod));
                    }
                    if (engine.carrierPhase > 2.0 * Math.PI) engine.carrierPhase -= 2.0 * Math.PI;
                    // Progress is posted at most once per second of output, not once per block.
                    if (sec != lastSec) {
                        lastSec = sec;
                        engine.progress.set(sec);
                        if (engine.callback != null) {
                            final int s = sec;
                            final int c = si;
                            new Handler(Looper.getMainLooper()).post(new ProgressTask(engine, s, c));
                        }
                    }

                    // 交叉淡化：段切换后的前 4410 帧与上一段尾部混合
                    if (engine.crossfading) {
                        // i counts interleaved shorts, so i/2 is the frame index. 4410 frames is
                        // 0.1 s at 44.1 kHz.
                        for (int i = 0; i < 1024; i++) {
                            int fadePos = i / 2 + engine.crossfadePos;
                            if (fadePos >= 4410) break;
                            double ratio = (double) fadePos / 4410.0;
                            double old = (double) engine.crossfadeTail[i + engine.crossfadePos * 2] * (1.0 - ratio);
                            buf[i] = (short) ((double) buf[i] * ratio + old);
                        }
                        engine.crossfadePos += 512;
                        // Advancing by 512 frames per block ends the crossfade after 9 blocks,
                        // since 9 × 512 = 4608 ≥ 4410.
                        if (engine.crossfadePos >= 4410) engine.crossfading = false;
                    }
                    for (int i = 0; i < 1024; i++) {
                        // The ring keeps the last 8820 shorts written, including carrier and
                        // crossfade, which is 4410 stereo frames.
                        engine.ringBuffer[engine.ringPos] = buf[i];
                        engine.ringPos = (engine.ringPos + 1) % engine.ringBuffer.length;
                    }

                    AudioTrack t = engine.audioTrack;
                    if (t != null && engine.running.get()) {
                        // In stream mode the write blocks until the track accepts the data. A
                        // negative return is an error code and ends synthesis.
                        int w = t.write(buf, 0, 1024);
                        if (w < 0) {
                            Log.e("SleepFastEngine", "AudioTrack.write error: " + w);
                            break;
                        }
                    } else break;

                    totalSamples += 512;
                    pos = nextPos;
                    if (pos >= samples) {
                        // 保存尾部用于交叉淡化
                        int ti = engine.ringPos - 8820;
                        // Because the ring is exactly 8820 shorts long, ts equals ringPos, which
                        // is the oldest stored sample, so the tail is copied in time order.
                        int ts = (ti + engine.ringBuffer.length) % engine.ringBuffer.length;
                        for (int t2 = 0; t2 < 8820; t2++) {
                            engine.crossfadeTail[t2] = engine.ringBuffer[(ts + t2) % engine.ringBuffer.length];
                        }
                        engine.crossfading = true;
                        engine.crossfadePos = 0;
                        pos = 0;
                        si++;
                    }

                    // 92,610,000 samples is 2100 s at 44,100 Hz, the same total used by
                    // ProgressTask and by each built-in profile.
                    if (totalSamples >= 92610000) break;
                }

                // stop() sets stopRequested before clearing running, so a requested stop never
                // posts onFinished.
                final boolean wasStopped = engine.stopRequested;
                engine.running.set(false);
                if (engine.callback != null && !wasStopped) {
                    new Handler(Looper.getMainLooper()).post(new SynthTask(engine, 1));
                }
                return;
            default:
                // Reached only via the posted SynthTask(engine, 1). release() may clear the
                // callback before it runs.
                SleepFastEngine.Callback finished = engine.callback;
                if (finished != null) {
                    finished.onFinished();
                }
        }
    }
}
