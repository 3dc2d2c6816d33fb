/*
 * Receives events from both the SpindleStimulator and the SleepFastEngine for one
 * ClosedLoopController. onFinished ends the front stage if it is still running. onStimFired stores
 * each stimulus through AikaDatabase.executor. The other callbacks do nothing with their
 * arguments.
 */
package closedloop;

import com.brilara.sleeptuning.ForegroundServiceListener;
import com.brilara.sleeptuning.InterventionEventInsertTask;
import com.brilara.sleeptuning.SleepUtils;
import com.brilara.sleeptuning.db.AikaDatabase;

import epoch.SleepFastEngine;

public final class ControllerCallback implements SpindleStimulator.Callback, SleepFastEngine.Callback {
    public final ClosedLoopController controller;

    /**
     * The listener argument is not kept. The methods always read controller.listener at the time
     * of the call.
     */
    public ControllerCallback(ClosedLoopController controller, ForegroundServiceListener listener) {
        this.controller = controller;
    }

    public ControllerCallback(ClosedLoopController controller) {
        this.controller = controller;
    }

    @Override
    public void onFinished() {
        ForegroundServiceListener foregroundServiceListener = this.controller.listener;
        if (foregroundServiceListener != null) {
            foregroundServiceListener.logFrontEnd();
        }
        this.controller.getClass();
        ClosedLoopController closedLoopController = this.controller;
        // Only a running front stage calls finish, and finish itself ignores calls once the state
        // has advanced.
        if (closedLoopController.state == 1 || closedLoopController.state == 2) {
            closedLoopController.finish("FRONT_FINISHED");
        }
    }

    /**
     * Progress, detection and arousal events are accepted and dropped here.
     */
    @Override
    public void onProgress(int i, int i2, int i3, String str) {
    }

    @Override
    public void onSODetected(float f, float f2) {
    }

    @Override
    public void onStimFired(int i, float f) {
        // Each stimulus is stored in Room as an intervention event of the recording's session.
        ForegroundServiceListener l = this.controller.listener;
        if (l != null) {
            // The insert runs on the database executor, not the calling thread. It records the
            // session id, the state name when the stimulus fired, the wall-clock milliseconds and
            // the two stimulus values.
            AikaDatabase.executor.execute(new InterventionEventInsertTask(l.service.sessionId,
                    SleepUtils.stateName(this.controller.state), System.currentTimeMillis(), i, f, l.service));
        }
    }

    @Override
    public void onArousalProtection(float f) {
    }

    @Override
    public void onProgress(int i, float f, float f2) {
        int i2 = this.controller.state;
        int i3 = this.controller.elapsedSec;
    }
}
