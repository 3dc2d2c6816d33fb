/*
 * Each output goes through one of the gates stage, before or deep. A gate asks FSMManage whether
 * that machine type runs and reads the matching listener. The output is logged and delivered only
 * when the machine runs and a listener is set. Listeners are called on whatever thread calls the
 * output method; for totalRunningTime and timeout that is FSMManage's sdk-fsm timer thread.
 */
package valnotix.sdk.core.fsm;

import com.cyteria.common.util.FileUtil;
import com.cyteria.common.util.TimeUtil;

import java.io.File;
import java.util.Date;

/**
 * Delivers the outputs of the SDK's sleep state machines to the app's listeners. The native
 * algorithms fed by FlexNativeInterface.inputData report through the listener methods of this
 * object (it implements all three listener interfaces); each output is passed on only while its
 * machine runs (FSMManage.startFSM): staging outputs to the FsmSleepStageListener, falling-asleep
 * outputs to the FsmSleepBeforeListener, deep-sleep outputs to the FsmSleepDeepListener. Every
 * output passed on is also appended to the FSM log (FSMManage.initFSM's folder).
 */
public class SleepManager implements FsmSleepStageListener, FsmSleepBeforeListener, FsmSleepDeepListener {

    private static final SleepManager INSTANCE = new SleepManager();

    /**
     * Volatile, so a listener set on one thread is seen by the thread reporting outputs; null
     * means that output is dropped.
     */
    private volatile FsmSleepBeforeListener beforeListener;
    private volatile FsmSleepStageListener stageListener;
    private volatile FsmSleepDeepListener deepListener;
    /**
     * FSMManage.startFSM sets a new fsm_<start time>.csv once initFSM has prepared the folder, and
     * releaseFSM sets null. log reads it once, so a concurrent swap cannot turn it null between
     * check and write.
     */
    private volatile File logFile;

    private SleepManager() {
    }

    public static SleepManager getInstance() {
        return INSTANCE;
    }

    public void setFsmSleepBeforeListener(FsmSleepBeforeListener listener) {
        this.beforeListener = listener;
    }

    public void setFsmSleepStageListener(FsmSleepStageListener listener) {
        this.stageListener = listener;
    }

    public void setFsmSleepDeepListener(FsmSleepDeepListener listener) {
        this.deepListener = listener;
    }

    /** The file FSM outputs are appended to; null for none. */
    void setLogFile(File file) {
        this.logFile = file;
    }

    /**
     * Returns the stage listener only while STAGE runs, else null. The log line is written only
     * when a listener comes back, so outputs outside a run or with no listener set are neither
     * logged nor delivered. Callers keep the result in a local, so the listener checked is the one
     * called even if a setter runs meanwhile.
     */
    private FsmSleepStageListener stage(String what) {
        FsmSleepStageListener l = FSMManage.getInstance().isRunning(FSMType.STAGE) ? stageListener : null;
        if (l != null) log(what);
        return l;
    }

    /**
     * Same gate as stage, for FADEOUT and the before listener.
     */
    private FsmSleepBeforeListener before(String what) {
        FsmSleepBeforeListener l = FSMManage.getInstance().isRunning(FSMType.FADEOUT) ? beforeListener : null;
        if (l != null) log(what);
        return l;
    }

    /**
     * Same gate as stage, for DEEP and the deep listener.
     */
    private FsmSleepDeepListener deep(String what) {
        FsmSleepDeepListener l = FSMManage.getInstance().isRunning(FSMType.DEEP) ? deepListener : null;
        if (l != null) log(what);
        return l;
    }

    /**
     * Writes one line per output: the time from TimeUtil.formatTimeS, a comma, then the caller's
     * text. For example, onlineStage(2) gives "<time>,onlineStage,2". Nothing is written while no
     * log file is set.
     */
    private void log(String what) {
        File f = logFile;
        if (f != null) {
            FileUtil.writeContentToFile(f.getAbsolutePath(), TimeUtil.formatTimeS(new Date()) + "," + what + "\n");
        }
    }

    @Override
    public void onlineStage(int sleepStage) {
        FsmSleepStageListener l = stage("onlineStage," + sleepStage);
        if (l != null) l.onlineStage(sleepStage);
    }

    @Override
    public void onlineCntN3(int n3Count) {
        FsmSleepStageListener l = stage("onlineCntN3," + n3Count);
        if (l != null) l.onlineCntN3(n3Count);
    }

    @Override
    public void onlineCntN2(int n2Count) {
        FsmSleepStageListener l = stage("onlineCntN2," + n2Count);
        if (l != null) l.onlineCntN2(n2Count);
    }

    @Override
    public void onlineCntWK(int wkCount) {
        FsmSleepStageListener l = stage("onlineCntWK," + wkCount);
        if (l != null) l.onlineCntWK(wkCount);
    }

    @Override
    public void sleepDepth(float depth) {
        FsmSleepStageListener l = stage("sleepDepth," + depth);
        if (l != null) l.sleepDepth(depth);
    }

    @Override
    public void signalQuality(int signalQuality) {
        FsmSleepStageListener l = stage("signalQuality," + signalQuality);
        if (l != null) l.signalQuality(signalQuality);
    }

    /**
     * FSMManage.onMinute passes whole elapsed minutes times 60. For example, 150 s after startFSM
     * gives 2 minutes, so 120.
     */
    @Override
    public void totalRunningTime(int sleepTime) {
        FsmSleepStageListener l = stage("totalRunningTime," + sleepTime);
        if (l != null) l.totalRunningTime(sleepTime);
    }

    @Override
    public void stableSleep() {
        FsmSleepBeforeListener l = before("stableSleep");
        if (l != null) l.stableSleep();
    }

    @Override
    public void stimulateVolume(float db) {
        FsmSleepBeforeListener l = before("stimulateVolume," + db);
        if (l != null) l.stimulateVolume(db);
    }

    /**
     * Reaches the listener only while FADEOUT runs, so a run started without FADEOUT never reports
     * its timeout.
     */
    @Override
    public void timeout(int number, String timeLabel) {
        FsmSleepBeforeListener l = before("timeout," + number + "," + timeLabel);
        if (l != null) l.timeout(number, timeLabel);
    }

    @Override
    public void arousal() {
        FsmSleepDeepListener l = deep("arousal");
        if (l != null) l.arousal();
    }

    @Override
    public void arousalCnt(int count) {
        FsmSleepDeepListener l = deep("arousalCnt," + count);
        if (l != null) l.arousalCnt(count);
    }

    @Override
    public void vValue(float v) {
        FsmSleepDeepListener l = deep("vValue," + v);
        if (l != null) l.vValue(v);
    }

    @Override
    public void pValue(float p) {
        FsmSleepDeepListener l = deep("pValue," + p);
        if (l != null) l.pValue(p);
    }
}
