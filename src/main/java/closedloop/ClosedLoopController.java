/*
 * Runs the front stage of a recording and then hands over to a SpindleStimulator for the deep
 * stage. The constructor starts a background HandlerThread and builds a SleepFastEngine detector
 * and a stimulator whose callback points back to this controller. injectParams loads the config
 * and overrides and picks a preset by name. While the state is still 1 or 2, it also restarts the
 * detector on the resolved segment table and schedules a main-thread timeout for the table's total
 * length. When the front stage ends, finish moves the state to 3 on the calling thread, and
 * enterDeepPro moves it to 4 on the loop thread 500 ms later.
 */
package closedloop;

import android.os.Handler;
import android.os.HandlerThread;

import com.brilara.sleeptuning.BrilaRaApplication;
import com.brilara.sleeptuning.ForegroundServiceListener;
import com.brilara.sleeptuning.ProductDrawerController;
import com.brilara.sleeptuning.AnalyticsLogger;
import com.brilara.sleeptuning.SleepUtils;

import epoch.Segment;
import epoch.SleepFastEngine;
import trace.ClasTraceLogger;
import app.akp.SleepPlan;
import util.StageMapper;

import java.util.ArrayList;

import model.UpdateResult;

import org.json.JSONObject;

public final class ClosedLoopController {
    public final ForegroundServiceListener listener;
    public final Handler mainHandler;
    public final SleepFastEngine detector;
    public final SpindleStimulator deepProController;
    public final HandlerThread loopThread;
    public final Handler loopHandler;
    public SleepPlan matchedPreset;
    public String presetName;
    public final int stage;
    /**
     * State 1 or 2 means the front stage is still running. finish advances it to 3 and
     * enterDeepPro to 4. finish does nothing once the state is 3, 4 or 5. The field is volatile
     * because tasks on the main thread and on the loop thread both read it.
     */
    public volatile int state = 1;
    /**
     * Null until the first injectParams call; resolveFrontStageSegments falls back to its
     * per-stage tables.
     */
    public volatile UpdateResult injectedParams = null;
    public final ArrayList segmentLog;
    public int elapsedSec;
    public int artifactCount;
    public int sampleCount;
    public int detectionCount;
    /** Consecutive 30-s windows with theta/alpha above thetaAlphaRatio. */
    public int epochCount;
    /**
     * Starts at 0 and changes only when an injected config carries a non-null
     * artifactReject.limitUv.
     */
    public float artifactThreshold;
    public final ArrayList events;

    /**
     * Each buffer is shaped for filterCascade: one row {w[n-1], w[n-2]} per section of a
     * two-section preset. Each filtered signal needs its own buffer, because the state carries
     * over between samples.
     */
    public final double[][] stateA = new double[2][2];
    public final double[][] stateB = new double[2][2];
    public final double[][] stateC = new double[2][2];
    public final double[][] stateD = new double[2][2];

    public double hpState1, hpState2, hpState3, hpState4;

    /**
     * Each row is one section laid out as {b0, b1, b2, a0, a1, a2}. filterCascade never reads a0
     * (index 3), which is 1.0 in every row here.
     */
    public static final double[][] BIQUAD_PRESET_A = {
            {0.0025, 0.0, -0.0025, 1.0, -1.973000, 0.985000},
            {1.0, -2.0, 1.0, 1.0, -1.880000, 0.910000}
    };
    public static final double[][] BIQUAD_PRESET_B = {
            {0.00421099, 0.0, -0.00421099, 1.0, -1.954133, 0.97157802},
            {1.0, -2.0, 1.0, 1.0, -1.783124, 0.84066438}
    };
    public static final double[][] BIQUAD_PRESET_C = {
            {0.00615763, 0.0, -0.00615763, 1.0, -1.88390453, 0.90706859},
            {1.0, -2.0, 1.0, 1.0, -1.64537446, 0.74349956}
    };
    public static final double[][] BIQUAD_PRESET_D = {
            {0.00714286, 0.0, -0.00714286, 1.0, -1.94480605, 0.95816761},
            {1.0, -2.0, 1.0, 1.0, -1.74903438, 0.81255838}
    };

    /**
     * The defaults for these four trigger settings hold until an injected overrides object
     * replaces them.
     */
    public int minTriggerSec = 900; // 15 min
    public int maxTriggerSec = 2400; // 40 min
    public float thetaAlphaRatio = 1.5f;
    public int thetaAlphaSec = 2;
    public int spindleConfirm = 3;
    public double lastTheta = -1.0;
    public double lastError = 0.0;

    public int settleCount = 3;
    public int stimCount = 0;
    public Runnable pendingTimeout = null;

    public ClosedLoopController(int chans, int stage, ForegroundServiceListener callback) {
        this.stage = stage;
        this.artifactThreshold = 0.0f;
        this.listener = callback;
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.segmentLog = new java.util.ArrayList();
        this.events = new java.util.ArrayList();
        this.loopThread = new android.os.HandlerThread("ClosedLoopCtrl");
        this.loopThread.start();
        this.loopHandler = new android.os.Handler(this.loopThread.getLooper());
        this.detector = new SleepFastEngine(chans);
        this.deepProController = new SpindleStimulator(chans + 1);
        this.deepProController.callback = new ControllerCallback(this, callback);
    }

    /**
     * synchronized because finish and enterDeepPro can run on different threads, and both append
     * to the same ArrayList.
     */
    public final synchronized void addEvent() {
        this.events.add(new sync.SyncLock());
    }

    public final void injectParams(UpdateResult p, String preset) {
        this.injectedParams = p;

        // A null config skips both the threshold update and applyParams, so the stimulator keeps
        // its previous parameters.
        ControllerConfig cfg = (ControllerConfig) p.config;
        if (cfg != null) {
            if (cfg.artifactReject != null && cfg.artifactReject.limitUv != null) {
                this.artifactThreshold = cfg.artifactReject.limitUv;
            }
            this.deepProController.applyParams(cfg);
        }

        if (this.injectedParams.overrides != null) {
            // A missing key resets these three values to their fixed defaults (900, 2400, 1.5),
            // even if an earlier injection changed them.
            this.minTriggerSec = ((JSONObject) this.injectedParams.overrides).optInt("minTriggerSec", 900);
            this.maxTriggerSec = ((JSONObject) this.injectedParams.overrides).optInt("maxTriggerSec", 2400);
            this.thetaAlphaRatio = (float) ((JSONObject) this.injectedParams.overrides).optDouble("thetaAlphaRatio", 1.5);
            // The override is given in seconds and stored as a count of 30-s windows, with a floor
            // of 1. For example, 90 gives 3, 45 gives 1 and 10 gives 1. When the key is missing,
            // the fallback is the current count times 30, so the value is unchanged.
            this.thetaAlphaSec = Math.max(1, ((JSONObject) this.injectedParams.overrides).optInt("thetaAlphaSec", this.thetaAlphaSec * 30) / 30);
            this.spindleConfirm = ((JSONObject) this.injectedParams.overrides).optInt("spindleConfirm", this.spindleConfirm);
        }

        String targetName = null;
        // The name is chosen in order: a non-empty preset argument, then p.defaultPreset, then
        // "default". For example, preset "" with a null defaultPreset gives "default".
        if (preset != null && !preset.isEmpty()) {
            targetName = preset;
        } else if (p.defaultPreset != null) {
            targetName = (String) p.defaultPreset;
        }
        if (targetName == null) targetName = "default";
        this.presetName = targetName;
        // Cleared first so that a name without a match leaves no earlier preset behind. The first
        // plan whose title equals the name exactly (case-sensitive) wins.
        this.matchedPreset = null;

        if (p.plans != null) {
            for (SleepPlan p2 : (SleepPlan[]) p.plans) {
                if (targetName.equals(p2.title)) {
                    this.matchedPreset = p2;
                    break;
                }
            }
        }

        // Replace the running front-stage countdown with the new segment table.
        if (this.state == 1 || this.state == 2) {
            // The restart happens only while the front stage is running, so a late injection
            // cannot restart the detector after finish.
            Segment[] frontSegs = this.resolveFrontStageSegments();
            if (frontSegs != null) {
                // The old segment run is stopped first so that only one table drives the detector.
                this.detector.stop();
                this.detector.startSegments(this.stage, frontSegs);

                // The timeout covers the whole table. For example, segments of 600, 600 and 300 s
                // give 1500 s, which is posted as 1,500,000 ms.
                int totalFrontSec = 0;
                for (Segment s : frontSegs) {
                    totalFrontSec += s.durationSec;
                }

                // Removing the earlier timeout means only the latest injection's countdown can
                // call finish.
                if (this.pendingTimeout != null) {
                    this.mainHandler.removeCallbacks(this.pendingTimeout);
                }
                // Code 0 makes the task call finish("FRONT_SEGMENTS_DONE") when it runs, but only
                // if the state is still 1 or 2.
                this.pendingTimeout = new ControllerTask(this, totalFrontSec, 0);
                this.mainHandler.postDelayed(this.pendingTimeout, totalFrontSec * 1000L);
            } else {
                // On this path the detector keeps its current table, and no new timeout replaces
                // any pending one.
                android.util.Log.w("ClosedLoop",
                        "injectParams: resolveFrontStageSegments()=null, 引擎继续硬编码段表 (preset="
                                + this.presetName + " found=" + (this.matchedPreset != null)
                                + " injectedParams=" + (this.injectedParams != null) + ")");
            }
        }
    }

    /**
     * Every transition is traced. A diagnostic counter is then bumped only when the application
     * instance exists and StageMapper.ordinal returns 1 to 4. Any Throwable from the counting is
     * swallowed so that a state change never fails because of analytics.
     */
    public final void onStateChanged(int oldState, int newState, String reason) {
        ClasTraceLogger.log("STATE_CHANGE", "from=" + SleepUtils.stateName(oldState) + " to=" + SleepUtils.stateName(newState)
                + " reason=" + reason + " elapsedSec=" + this.elapsedSec);
        BrilaRaApplication app = BrilaRaApplication.instance;
        if (app == null) return;
        // Count how often each state is entered.
        try {
            switch (StageMapper.ordinal(newState)) {
                case 1:
                    AnalyticsLogger.incrementDiagCounter(app, "cp_state_DETECTING_entered_count");
                    break;
                case 2:
                    AnalyticsLogger.incrementDiagCounter(app, "cp_state_TRANSITIONING_entered_count");
                    break;
                case 3:
                    AnalyticsLogger.incrementDiagCounter(app, "cp_state_DEEP_PRO_entered_count");
                    break;
                case 4:
                    AnalyticsLogger.incrementDiagCounter(app, "cp_state_DONE_entered_count");
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    // Front-stage segments: the matched preset's table if it has one, else the injected table for this stage.
    public final Segment[] resolveFrontStageSegments() {
        if (this.matchedPreset != null && this.matchedPreset.segments != null && this.matchedPreset.segments.length > 0) {
            return this.matchedPreset.segments;
        }
        // Returns null when nothing was injected or the stage is outside 0 to 2. An empty preset
        // table also falls through to here.
        if (this.injectedParams != null) {
            switch (this.stage) {
                case 0: return (Segment[]) this.injectedParams.segmentsStage0;
                case 1: return (Segment[]) this.injectedParams.segmentsStage1;
                case 2: return (Segment[]) this.injectedParams.segmentsStage2;
            }
        }
        return null;
    }

    public final void finish(String reason) {
        // This guard makes repeated calls harmless. The state is set to 3 before any notification,
        // so a re-entrant call, such as from ControllerCallback.onFinished, returns here.
        if (this.state == 3 || this.state == 4 || this.state == 5) return;
        int old = this.state;
        this.state = 3;
        this.onStateChanged(old, this.state, reason);
        this.addEvent();

        if (this.listener != null) {
            this.listener.logFrontEnd();
        }

        // Records the end of playback with the wall-clock time in milliseconds.
        ProductDrawerController.writeMarker2("PLAYBACK_END", System.currentTimeMillis());

        if (this.listener != null) {
            // Code 4 only touches the listener. It is posted only when a listener exists, because
            // that case dereferences it.
            this.mainHandler.post(new ControllerTask(this, 4));
        }
        // Runs on loopThread after 500 ms. enterDeepPro checks the state again, so a state change
        // in between cancels the hand-over.
        this.loopHandler.postDelayed(() -> this.enterDeepPro(reason), 500L);
    }

    /**
     * Half a second after finish: from TRANSITIONING (3) the controller enters DEEP_PRO (4) and the
     * stimulator starts from a clean detection state. Any other state is left alone.
     */
    public final void enterDeepPro(String reason) {
        if (this.state != 3) return;
        int old = this.state;
        this.state = 4;
        this.onStateChanged(old, this.state, reason);
        this.addEvent();
        // The stimulator is reset before it is marked started, so the deep stage begins from a
        // clean detection state. active copies the stimulator's deepNrem value at this moment.
        this.deepProController.reset();
        this.deepProController.started.set(true);
        this.deepProController.active.set(this.deepProController.deepNrem);
    }

    // Cascade biquad: direct form II per section. Zero allocation on the per-sample path.
    public static double filterCascade(double[][] sos, double[][] bufs, double x) {
        double v = x;
        for (int i = 0; i < sos.length; i++) {
            double[] s = sos[i];
            double b0 = s[0], b1 = s[1], b2 = s[2], a1 = s[4], a2 = s[5];
            double[] buf = bufs[i];
            double w1 = buf[0], w2 = buf[1];
            // Each section computes w = v − a1·w1 − a2·w2 and then y = b0·w + b1·w1 + b2·w2, and
            // its output feeds the next section. For example, x = 1 with zeroed buffers through
            // preset A gives w = 1 and y = 0.0025 in section 1, then w = 0.0025 and y = 0.0025 in
            // section 2. bufs needs at least sos.length rows of two values.
            double w = v - a1 * w1 - a2 * w2;
            // buf[1] must take the old w1 before buf[0] is overwritten, or the delay line would
            // lose a sample.
            buf[1] = w1;
            buf[0] = w;
            v = b2 * w2 + (b1 * w1 + b0 * w);
        }
        return v;
    }
}
