package epoch;

/**
 * 粉红噪声滤波器：输入白噪声，输出经 0.18 缩放的粉红噪声。
 */
public final class PinkFilter {
    public final double[] p = new double[6];
    public double prevIn = 0.0;

    /**
     * Six one-pole sections with different decay rates are summed with a direct term and the
     * previous input's share. Their state persists between calls, and start() zeroes it.
     */
    public double filter(double white) {
        p[0] = 0.99886 * p[0] + 0.0555179 * white;
        p[1] = 0.99332 * p[1] + 0.0750759 * white;
        p[2] = 0.96900 * p[2] + 0.1538520 * white;
        p[3] = 0.86650 * p[3] + 0.3104856 * white;
        p[4] = 0.55000 * p[4] + 0.5329522 * white;
        p[5] = -0.7616 * p[5] - 0.0168980 * white;
        double pink = 0.5362 * white + (p[0] + p[1] + p[2] + p[3] + p[4] + p[5] + prevIn);
        prevIn = 0.115926 * white;
        return pink * 0.18;
    }
}
