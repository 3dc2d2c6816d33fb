package epoch;

/** 波形分段 — 单段的时长/频率/调制深度/波形/增益 */
public final class Segment {
    public final int durationSec;
    public final double leftFreqStart;
    public final double leftFreqEnd;
    public final double rightFreqStart;
    public final double rightFreqEnd;
    /**
     * Values other than 1 or 2 render as sine.
     */
    public final int waveform; // 0=sine, 1=triangle, 2=square
    public final double gainDb;
    // 噪音类型与载波混合比
    public String noiseType = "pink";
    public double defaultMix = Double.NaN;
    public double mixFrom = Double.NaN;
    public double mixTo = Double.NaN;
    public double gainFrom = Double.NaN;
    public double gainTo = Double.NaN;

    /**
     * Comma-separated text where the first frequency is the base. Overtones play at f/f0 times the
     * 440 Hz carrier phase.
     */
    public String octaveFreqs = null;

    public String octaveWeights = null;

    public Segment(int durationSec, double leftFreqStart, double leftFreqEnd,
                   double rightFreqStart, double rightFreqEnd, int waveform, double gainDb) {
        this.durationSec = durationSec;
        this.leftFreqStart = leftFreqStart;
        this.leftFreqEnd = leftFreqEnd;
        this.rightFreqStart = rightFreqStart;
        this.rightFreqEnd = rightFreqEnd;
        this.waveform = waveform;
        this.gainDb = gainDb;
    }
}
