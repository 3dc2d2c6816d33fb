/*
 * Sends Android service bind callbacks to one of several owners, chosen by an integer type fixed
 * at construction: type 0 is the billing override client, types 1 to 10 are sleep activities and
 * MainActivity, and any other value is a ConnectionHost. On connect, the billing case stores a
 * billing service interface, sets its state and reports a result. Each activity case stores the
 * ServiceBinder's service and sets its bound flag, then most launch a named session through
 * ActivityHelper and finish. On disconnect, the billing and activity cases undo their state, while
 * the default posts work to the host's main handler. The owner must be of the class its type
 * expects, or the casts throw ClassCastException.
 */
package app.billing;

import android.content.Context;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilara.sleeptuning.DeepNightOwlSleepActivity;
import com.brilara.sleeptuning.DeepProActivity;
import com.brilara.sleeptuning.DeepQuickSleepActivity;
import com.brilara.sleeptuning.DeepRapidSleepActivity;
import com.brilara.sleeptuning.DeepRelaxSleepActivity;
import com.brilara.sleeptuning.DeepResonanceSleepActivity;
import com.brilara.sleeptuning.DeepSleepActivity;
import com.brilara.sleeptuning.DeepSleepProActivity;
import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.NeuroSyncCoreActivity;
import com.brilara.sleeptuning.ServiceBinder;
import com.brilara.sleeptuning.UserManager;
import com.google.android.gms.internal.play_billing.zzau;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzkd;

import app.common.SessionHolder;
import app.connection.ConnectRunnable;
import app.connection.ConnectionHost;
import app.connection.DisconnectRunnable;
import app.launch.ActivityHelper;

import java.util.Objects;

public final class ServiceConnectionHandler implements ServiceConnection {
    /**
     * Selects the branch in both callbacks, so a given instance always treats its owner as the
     * same class.
     */
    public final int type;
    /**
     * Receives the service; it is cast to the class its type expects each time a callback fires,
     * so a mismatch fails only then, not at construction.
     */
    public final Object owner;

    public ServiceConnectionHandler(Object obj, int i2) {
        this.type = i2;
        this.owner = obj;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.type) {
            case 0:
                // Wraps the raw binder with zzau.zzc and sets connectionState to 2;
                // onServiceDisconnected sets it back to 0 and drops the service.
                zze.zzk("BillingClientTesting", "Billing Override Service connected.");
                ((ExtensionSchemas) this.owner).billingService = zzau.zzc(iBinder);
                ((ExtensionSchemas) this.owner).connectionState = 2;
                ExtensionSchemas billingClient = (ExtensionSchemas) this.owner;
                // Dereferences the client so that a null owner fails here with
                // NullPointerException before any result is built.
                billingClient.getClass();
                // Builds the result with code 26 through BciConnector and hands it to the client's
                // resultCallback; requireNonNull throws with the given message if createResult
                // returned null.
                zzkd apiSuccess = BciConnector.createResult(26);
                Objects.requireNonNull(apiSuccess, "ApiSuccess should not be null");
                billingClient.resultCallback.onResult(apiSuccess);
                return;
            case 1:
                ((DeepNightOwlSleepActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepNightOwlSleepActivity) this.owner).bound = true;
                // Passes the intent's handoff_preset extra, which is null when the extra is
                // absent, into a SessionHolder tagged 22, launches night_owl_sleep, then finishes
                // this activity.
                DeepNightOwlSleepActivity deepNightOwlSleepActivity = (DeepNightOwlSleepActivity) this.owner;
                ActivityHelper.launchSession(deepNightOwlSleepActivity, "night_owl_sleep", new SessionHolder(22, deepNightOwlSleepActivity, deepNightOwlSleepActivity.getIntent().getStringExtra("handoff_preset")));
                ((DeepNightOwlSleepActivity) this.owner).finish();
                return;
            case 2:
                ((DeepProActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepProActivity) this.owner).bound = true;
                ((DeepProActivity) this.owner).handler.post(((DeepProActivity) this.owner).updateRunnable);
                // Unlike most cases, this keeps the activity open and starts nothing; it posts
                // updateRunnable to the activity's handler only after service is assigned.
                return;
            case 3:
                ((DeepQuickSleepActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepQuickSleepActivity) this.owner).bound = true;
                DeepQuickSleepActivity deepQuickSleepActivity = (DeepQuickSleepActivity) this.owner;
                ActivityHelper.launchSession(deepQuickSleepActivity, "quick_sleep", new SessionHolder(23, deepQuickSleepActivity, deepQuickSleepActivity.getIntent().getStringExtra("handoff_preset")));
                ((DeepQuickSleepActivity) this.owner).finish();
                return;
            case 4:
                ((DeepRapidSleepActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepRapidSleepActivity) this.owner).bound = true;
                // Only when the service has no sleepController yet does it set taskType to
                // rapid_sleep and call setClosedLoopActive(0, true); an existing controller is
                // left as it is. This case launches the session but does not finish the activity.
                if (((DeepRapidSleepActivity) this.owner).service.sleepController == null) {
                    ((DeepRapidSleepActivity) this.owner).service.taskType = "rapid_sleep";
                    ((DeepRapidSleepActivity) this.owner).service.setClosedLoopActive(0, true);
                }
                DeepRapidSleepActivity deepRapidSleepActivity = (DeepRapidSleepActivity) this.owner;
                ActivityHelper.launchSession(deepRapidSleepActivity, "rapid_sleep", new SessionHolder(24, deepRapidSleepActivity, deepRapidSleepActivity.getIntent().getStringExtra("handoff_preset")));
                return;
            case 5:
                ((DeepRelaxSleepActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepRelaxSleepActivity) this.owner).bound = true;
                DeepRelaxSleepActivity deepRelaxSleepActivity = (DeepRelaxSleepActivity) this.owner;
                ActivityHelper.launchSession(deepRelaxSleepActivity, "relax_sleep", new SessionHolder(25, deepRelaxSleepActivity, deepRelaxSleepActivity.getIntent().getStringExtra("handoff_preset")));
                ((DeepRelaxSleepActivity) this.owner).finish();
                return;
            case 6:
                ((DeepResonanceSleepActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepResonanceSleepActivity) this.owner).bound = true;
                DeepResonanceSleepActivity deepResonanceSleepActivity = (DeepResonanceSleepActivity) this.owner;
                ActivityHelper.launchSession(deepResonanceSleepActivity, "deep_resonance_sleep", new SessionHolder(26, deepResonanceSleepActivity, deepResonanceSleepActivity.getIntent().getStringExtra("handoff_preset")));
                ((DeepResonanceSleepActivity) this.owner).finish();
                return;
            case 7:
                ((DeepSleepActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepSleepActivity) this.owner).bound = true;
                DeepSleepActivity deepSleepActivity = (DeepSleepActivity) this.owner;
                // Reads detected_type from deep_sleep_prefs, which is -1 when never stored, and
                // hands it to an AlertDialogBuilder with variant 4 instead of a SessionHolder.
                int i2 = ((DeepSleepActivity) this.owner).getApplicationContext().getSharedPreferences("deep_sleep_prefs", Context.MODE_PRIVATE).getInt("detected_type", -1);
                // Dereferences service so a binder without a service fails here with
                // NullPointerException before launching.
                deepSleepActivity.service.getClass();
                ActivityHelper.launchSession((DeepSleepActivity) this.owner, "deep_sleep", new AlertDialogBuilder((DeepSleepActivity) this.owner, i2, 4));
                ((DeepSleepActivity) this.owner).finish();
                return;
            case 8:
                ((DeepSleepProActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((DeepSleepProActivity) this.owner).bound = true;
                DeepSleepProActivity deepSleepProActivity = (DeepSleepProActivity) this.owner;
                // Same flow as case 7, but it reads prev_sleep_pro_type, still -1 if unset, and
                // uses builder variant 5.
                int i3 = ((DeepSleepProActivity) this.owner).getApplicationContext().getSharedPreferences("deep_sleep_prefs", Context.MODE_PRIVATE).getInt("prev_sleep_pro_type", -1);
                deepSleepProActivity.service.getClass();
                ActivityHelper.launchSession((DeepSleepProActivity) this.owner, "deep_sleep_pro", new AlertDialogBuilder((DeepSleepProActivity) this.owner, i3, 5));
                ((DeepSleepProActivity) this.owner).finish();
                return;
            // MainActivity stores the service as neuralService and installs a UserManager built
            // from this connection with code 27 as the service's serviceHelper; it launches
            // nothing and does not finish.
            case 9:
                ((MainActivity) this.owner).neuralService = ((ServiceBinder) iBinder).service;
                ((MainActivity) this.owner).serviceBound = true;
                ((MainActivity) this.owner).neuralService.serviceHelper = new UserManager(this, 27);
                return;
            case 10:
                ((NeuroSyncCoreActivity) this.owner).service = ((ServiceBinder) iBinder).service;
                ((NeuroSyncCoreActivity) this.owner).bound = true;
                NeuroSyncCoreActivity neuroSyncCoreActivity = (NeuroSyncCoreActivity) this.owner;
                ActivityHelper.launchSession(neuroSyncCoreActivity, "sync_sleep", new SessionHolder(27, neuroSyncCoreActivity, neuroSyncCoreActivity.getIntent().getStringExtra("handoff_preset")));
                ((NeuroSyncCoreActivity) this.owner).finish();
                return;
            default:
                // Any type outside 0 to 10 lands here. It logs the component name and posts a
                // ConnectRunnable holding this connection and the binder to the host's main
                // handler, so that work runs later on that handler's thread, not inside this
                // callback.
                ConnectionHost host = (ConnectionHost) this.owner;
                host.logger.debug("ServiceConnectionImpl.onServiceConnected(%s)", componentName);
                ConnectRunnable connectRunnable = new ConnectRunnable(this, iBinder);
                host.mainHandler().post(connectRunnable);
                return;
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        // Disconnect undoes state without launching anything. Activities clear only their bound
        // flag and keep their service reference, so code using service should check bound first.
        switch (this.type) {
            case 0:
                // Drops the billing service and resets connectionState to 0, the value checked
                // against the 2 set on connect.
                zze.zzl("BillingClientTesting", "Billing Override Service disconnected.");
                ((ExtensionSchemas) this.owner).billingService = null;
                ((ExtensionSchemas) this.owner).connectionState = 0;
                return;
            case 1:
                ((DeepNightOwlSleepActivity) this.owner).bound = false;
                return;
            case 2:
                ((DeepProActivity) this.owner).bound = false;
                return;
            case 3:
                ((DeepQuickSleepActivity) this.owner).bound = false;
                return;
            case 4:
                ((DeepRapidSleepActivity) this.owner).bound = false;
                return;
            case 5:
                ((DeepRelaxSleepActivity) this.owner).bound = false;
                return;
            case 6:
                ((DeepResonanceSleepActivity) this.owner).bound = false;
                return;
            case 7:
                ((DeepSleepActivity) this.owner).bound = false;
                return;
            case 8:
                ((DeepSleepProActivity) this.owner).bound = false;
                return;
            case 9:
                ((MainActivity) this.owner).serviceBound = false;
                return;
            case 10:
                ((NeuroSyncCoreActivity) this.owner).bound = false;
                return;
            default:
                ConnectionHost host = (ConnectionHost) this.owner;
                host.logger.debug("ServiceConnectionImpl.onServiceDisconnected(%s)", componentName);
                // Mirrors the connect path by posting a DisconnectRunnable with mode 1 to the
                // host's main handler instead of doing the work in this callback.
                DisconnectRunnable disconnectRunnable = new DisconnectRunnable(this, 1);
                host.mainHandler().post(disconnectRunnable);
                return;
        }
    }
}
