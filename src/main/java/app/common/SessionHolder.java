package app.common;

import android.app.Activity;
import android.util.Log;

import app.akp.UpdateCallback;
import closedloop.ClosedLoopController;
import closedloop.ControllerConfig;
import com.brilara.sleeptuning.DeepNightOwlSleepActivity;
import com.brilara.sleeptuning.DeepQuickSleepActivity;
import com.brilara.sleeptuning.DeepRapidSleepActivity;
import com.brilara.sleeptuning.DeepRelaxSleepActivity;
import com.brilara.sleeptuning.DeepResonanceSleepActivity;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.NeuroSyncCoreActivity;
import model.UpdateResult;

/**
 * Holds a piece of work with what it needs: controller is the owner (for kinds 22-27 the hand-off
 * screen that launched a session), label its text (the handoff preset), session and
 * failureListener what a waiting step reads. As the UpdateCallback of a launched session it
 * injects the loaded parameters into the service's closed loop.
 */
public final class SessionHolder implements UpdateCallback {
    public final int kind;
    public final Object controller;
    public final Object label;
    public Object session;
    public Object failureListener;

    public SessionHolder(int kind, Object controller, Object label) {
        this.kind = kind;
        this.controller = controller;
        this.label = label;
    }

    /** Continues with the held work once nothing stands in its way. */
    public void proceed() {
        if (this.controller instanceof Runnable) {
            ((Runnable) this.controller).run();
        }
    }

    private NeuralForegroundService service() {
        switch (this.kind) {
            case 22:
                return ((DeepNightOwlSleepActivity) this.controller).service;
            case 23:
                return ((DeepQuickSleepActivity) this.controller).service;
            case 24:
                return ((DeepRapidSleepActivity) this.controller).service;
            case 25:
                return ((DeepRelaxSleepActivity) this.controller).service;
            case 26:
                return ((DeepResonanceSleepActivity) this.controller).service;
            case 27:
                return ((NeuroSyncCoreActivity) this.controller).service;
            default:
                return null;
        }
    }

    @Override
    public void onResult(UpdateResult result) {
        NeuralForegroundService service = service();
        if (service == null || result == null) return;
        ClosedLoopController loop = service.sleepController;
        if (loop != null) {
            loop.injectParams(result, (String) this.label);
        } else if (result.config != null) {
            service.applySessionParams((ControllerConfig) result.config);
        }
    }

    @Override
    public void onFailure(String errorType) {
        String screen = this.controller instanceof Activity ? this.controller.getClass().getSimpleName() : "session";
        Log.w("SessionLaunch", screen + ": session parameters not loaded (" + errorType + "), preset=" + this.label);
    }
}
