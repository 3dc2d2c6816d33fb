/*
 * Tuning parameters for closed-loop stimulation: ADC scaling, artifact limits, SO detector
 * thresholds and halfwave bounds, timing, double-click and refractory settings, and volume
 * stepping, plus three nullable nested configs. injectParams reads artifactReject and passes the
 * whole object to the stimulator's applyParams.
 */
package closedloop;

public final class ControllerConfig {
    public float adcDcOffset;
    public float adcGainUvPerCount;
    public float arousalAlphaThresh;
    public int arousalStimsForDown;
    public ArtifactRejectConfig artifactReject;
    public double artifactLimit;
    public int artifactLockoutSec;
    public DcBlockingConfig dcBlocking;
    public SoDetectorConfig soDetector;
    public int systemLatencyMs;
    public int targetDelayMs;
    public double soThreshFloor;
    public double soThreshCeil;
    public double soThreshDefault;
    public double soPeakToPeakMin;
    public float soMinHalfwaveS;
    public float soMaxHalfwaveS;
    public boolean useDoubleClick;
    public int click2DelayMs;
    public int refractoryMs;
    public float volMaxDb;
    public float volMinDb;
    public float volStartDb;
    public float volStepDownDb;
    public float volStepUpDb;
    public int safeStimsForUp;

    /**
     * Sets every primitive field and leaves artifactReject, dcBlocking and soDetector null. A
     * default instance therefore never changes the controller's artifactThreshold. The SO
     * thresholds keep floor −1.5 ≤ default −0.6 ≤ ceiling −0.3.
     */
    public static ControllerConfig defaults() {
        ControllerConfig c = new ControllerConfig();
        c.soThreshDefault = -0.6;
        c.soThreshFloor = -1.5;
        c.soThreshCeil = -0.3;
        c.soMinHalfwaveS = 0.15f;
        c.soMaxHalfwaveS = 1.0f;
        c.soPeakToPeakMin = 1.5;
        c.artifactLimit = 2000.0;
        c.artifactLockoutSec = 10;
        c.targetDelayMs = 500;
        c.systemLatencyMs = 50;
        c.refractoryMs = 30000;
        c.useDoubleClick = false;
        c.click2DelayMs = 1075;
        c.volStartDb = -15.0f;
        c.volMinDb = -30.0f;
        c.volMaxDb = -30.0f;
        c.volStepUpDb = 0.0f;
        c.volStepDownDb = 0.0f;
        c.safeStimsForUp = 999;
        c.arousalAlphaThresh = 8.0f;
        c.arousalStimsForDown = 999;
        c.adcGainUvPerCount = 1.0f;
        c.adcDcOffset = 0.0f;
        return c;
    }

}
