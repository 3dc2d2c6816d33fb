package com.brilara.sleeptuning;

import java.util.Arrays;
import java.util.HashMap;

/**
 * EEG 频带功率分析器
 * 使用 Cooley-Tukey FFT 计算 EEG 频带功率
 * 
 * FFT 参数：
 * - 采样率：250 Hz
 * - FFT 窗口：256 样本
 * - 频率分辨率：250/256 Hz（0.9765625 Hz）
 * 
 * 频带定义：
 * - Delta:  1-4 Hz   （深睡眠）
 * - Theta:  4-8 Hz   （浅睡眠/冥想）
 * - Alpha:  8-13 Hz  （放松/闭眼）
 * - Sigma:  12-15 Hz （睡眠纺锤波）
 * - Beta:   13-30 Hz （专注/活跃）
 * - Gamma:  30-45 Hz （高频认知）
 */
public final class EegBandPowerAnalyzer {
    private static final int N = 256;                 // FFT 点数
    private static final double FREQ_RES = 250.0 / N; // 频率分辨率（250 Hz 采样）
    /**
     * The buffer and work arrays are reused on every call, so one instance must not be used from
     * two threads at once.
     */
    public final float[] sampleBuffer = new float[N]; // EEG 样本缓冲
    public int writeIndex = 0;                        // 环形缓冲写入位置
    /**
     * Once set, this stays true. Every later call returns a result, even one with an empty array.
     */
    public boolean bufferFilled = false;              // 缓冲是否已满
    
    // 预分配的 FFT 工作数组
    public final double[] fftCentered = new double[N];
    public final double[] fftReal = new double[N];
    public final double[] fftImag = new double[N];

    /**
     * 提取指定频带的功率
     * 
     * 对指定频率范围内的频率分量求平方并累加，得到频带功率。
     * 
     * @param real FFT 实部数组
     * @param imag FFT 虚部数组
     * @param lo 频带下限（Hz）
     * @param hi 频带上限（Hz）
     * @return 频带功率值
     */
    public static
    double bandPower(double[] real, double[] imag, int lo, int hi) { int startBin = Math.max(0, (int) (lo / FREQ_RES)); int endBin = Math.min(N / 2, (int) (hi / FREQ_RES));
        double power = 0;
        for (int i = startBin; i <= endBin; i++) power += real[i] * real[i] + imag[i] * imag[i];
        return power;
    }

    /**
     * 计算 EEG 频带功率
     * 
     * 新的 EEG 样本写入 256 点环形缓冲，缓冲填满后执行 FFT 计算各频带功率。
     * 
     * 输出指标：
     * - delta_power: Delta 波功率（深睡眠指标）
     * - theta_power: Theta 波功率（浅睡眠/冥想）
     * - alpha_power: Alpha 波功率（放松状态）
     * - sigma_power: Sigma 波功率（睡眠纺锤波）
     * - beta_power: Beta 波功率（专注/活跃）
     * - gamma_power: Gamma 波功率（高频认知）
     * - at_ratio: Alpha/Theta 比率（放松程度）
     * - focus_idx: 专注指数 beta/(alpha+theta)
     * 
     * @param data 新的 EEG 样本
     * @return 包含各频带功率的 HashMap，数据不足时返回 null
     */
    public final HashMap computeBandPowers(float[] data) {
        if (data == null) return null;

        // Append incoming samples into a rolling 256-sample buffer before any FFT work.
        for (float value : data) {
            sampleBuffer[writeIndex] = value;
            writeIndex++;
            if (writeIndex >= N) {
                writeIndex = 0;
                bufferFilled = true;
            }
        }
        if (!bufferFilled) return null;

        // Center the signal before the transform so the DC bin does not leak into the other bands.
        double mean = 0;
        for (float v : sampleBuffer) mean += v;
        mean /= N;
        double[] centered = fftCentered;
        // The ring is transformed in storage order, not time order. A circular shift only changes
        // phase, so band magnitudes match the chronological ones.
        for (int i = 0; i < N; i++) centered[i] = sampleBuffer[i] - mean;

        // 在预分配的工作数组上做原位 FFT：先按位反转重排，再逐级做蝶形运算。
        double[] real = fftReal;
        System.arraycopy(centered, 0, real, 0, N);
        double[] imag = fftImag;
        Arrays.fill(imag, 0);
        // The in-place radix-2 passes need a power-of-two length, which is why N is 256.
        int size = real.length;
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                double t = real[i]; real[i] = real[j]; real[j] = t;
                t = imag[i]; imag[i] = imag[j]; imag[j] = t;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wRe = Math.cos(angle), wIm = Math.sin(angle);
            for (int i = 0; i < size; i += len) {
                double curRe = 1, curIm = 0;
                for (int j = 0, half = len >> 1; j < half; j++) {
                    double uRe = real[i + j], uIm = imag[i + j];
                    double vRe = real[i + j + half] * curRe - imag[i + j + half] * curIm;
                    double vIm = real[i + j + half] * curIm + imag[i + j + half] * curRe;
                    real[i + j] = uRe + vRe; imag[i + j] = uIm + vIm;
                    real[i + j + half] = uRe - vRe; imag[i + j + half] = uIm - vIm;
                    // The twiddle factor advances by complex multiplication instead of calling cos
                    // and sin for each j.
                    double t = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = t;
                }
            }
        }

        // Aggregate the one-sided spectrum into the EEG bands.
        double delta = bandPower(real, imag, 1, 4);
        double theta = bandPower(real, imag, 4, 8);
        double alpha = bandPower(real, imag, 8, 13);
        double sigma = bandPower(real, imag, 12, 15);
        double beta = bandPower(real, imag, 13, 30);
        double gamma = bandPower(real, imag, 30, 45);

        // Also emit the derived ratios alpha/theta and beta/(alpha+theta).
        HashMap result = new HashMap();
        result.put("delta_power", delta);
        result.put("theta_power", theta);
        result.put("alpha_power", alpha);
        result.put("sigma_power", sigma);
        result.put("beta_power", beta);
        result.put("gamma_power", gamma);
        // The 0.001 keeps the divisor above zero. Constant input centers to all zeros, so both
        // ratios come out 0 instead of NaN.
        result.put("at_ratio", alpha / (theta + 0.001));
        result.put("focus_idx", beta / (alpha + theta + 0.001));
        return result;
    }
}
