/*
 * Routes one callback object to several roles: a JSON result handler for four sleep activities, a
 * side sheet state setter and a task continuation. Kind picks the activity type in onJsonResult,
 * while onViewReady and then ignore kind and read target and code directly. In onJsonResult, a
 * non-null object becomes a started SleepTimer built with code, and null starts a
 * SleepPolicy.fetchSession request with a new callback instead.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.view.ViewParent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider;

import com.brilara.sleeptuning.JsonResultCallback;
import app.command.SideSheetCallback;
import util.ErrorLogger;
import policy.SleepPolicy;
import app.task.SleepTimer;
import epoch.SleepFastEngine;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ActionDispatcher implements JsonResultCallback, Continuation, SideSheetCallback {
    /**
     * Selects the branch in onJsonResult: 0, 1 and 2 map to fixed activity types and any other
     * value falls to the relax branch; target must be an instance of that branch's type or the
     * cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    /**
     * Passed on unchanged: the timer code for JSON results, the sheet state for onViewReady and
     * the second argument of the continuation helper.
     */
    public final int code;

    public ActionDispatcher(Object t, int c, int k) {
        this.kind = k;
        this.target = t;
        this.code = c;
    }

    @Override
    public void onJsonResult(JSONObject jsonObject) {
        switch (this.kind) {
            case 0: {
                AkpSleepActivity activity = (AkpSleepActivity) this.target;
                int sessionCode = this.code;
                if (jsonObject != null) {
                    int unset = AkpSleepActivity.INITIAL_STATE;
                    activity.getClass();
                    // The assignment overwrites whatever timer the activity held before, and the
                    // new one is started right after.
                    activity.timer = new SleepTimer(jsonObject, sessionCode);
                    activity.timer.start();
                } else {
                    // Only this case keys the fetch on the activity's productId. The others pass
                    // a fixed string.
                    SleepPolicy.fetchSession(activity, activity.productId, new UserManager(activity, 25));
                }

                return;
            }

            case 1: {
                NightOwlSleepActivity activity = (NightOwlSleepActivity) this.target;
                int playerId = this.code;
                if (jsonObject != null) {
                    int unset = NightOwlSleepActivity.INITIAL_STATE;
                    activity.getClass();
                    activity.soundPlayer = new SleepTimer(jsonObject, playerId);
                    activity.soundPlayer.start();
                } else {
                    SleepFastEngine engine = activity.sessionEngine;
                    SleepPolicy.fetchSession(activity, "night_owl_sleep", new UserManager(activity, 29));
                }

                return;
            }

            case 2: {
                QuickSleepActivity activity = (QuickSleepActivity) this.target;
                int quickCode = this.code;
                if (jsonObject != null) {
                    int unset = QuickSleepActivity.DEFAULT_MODE;
                    activity.getClass();
                    activity.timer = new SleepTimer(jsonObject, quickCode);
                    activity.timer.start();
                } else {
                    SleepFastEngine engine = activity.engine;
                    SleepPolicy.fetchSession(activity, "quick_sleep", new MultiCallbackAdapter(activity, 0));
                }

                return;
            }

            // Reached for every kind other than 0, 1 and 2, so a wrong kind with a target of
            // another type fails at this cast.
            default: {
                RelaxSleepActivity activity = (RelaxSleepActivity) this.target;
                int relaxCode = this.code;
                if (jsonObject != null) {
                    int unset = RelaxSleepActivity.INITIAL_STATE;
                    activity.getClass();
                    activity.timer = new SleepTimer(jsonObject, relaxCode);
                    activity.timer.start();
                } else {
                    SleepFastEngine engine = activity.engine;
                    // The adapter kind here is 1, against 0 in the quick sleep branch.
                    SleepPolicy.fetchSession(activity, "relax_sleep", new MultiCallbackAdapter(activity, 1));
                }

            }
        }
    }

    @Override
    public boolean onViewReady(View view) {
        SideSheetBehavior back = (SideSheetBehavior) this.target;
        back.getClass();
        int targetState = this.code;
        // States 1 and 2 are rejected: code 1 passes DRAGGING and code 2 passes SETTLING into the
        // exception message; any other value goes to setState and the method returns true.
        if (targetState != 1 && targetState != 2) {
            // SideSheetBehavior.setState settles at once when the sheet's view is laid out, and
            // otherwise after the pending layout pass.
            back.setState(targetState);

            return true;
        } else {
            throw new IllegalArgumentException(ErrorLogger.appendAndGet(new StringBuilder("STATE_"), targetState == 1 ? "DRAGGING" : "SETTLING", " should not be set externally."));
        }
    }

    @Override
    public Object then(Task task) {
        // Forwards target, code and the finished task to the provider's static helper and returns
        // its result unchanged.
        return FirebaseAuthCredentialsProvider.a((FirebaseAuthCredentialsProvider) this.target, this.code, task);
    }
}
