/*
 * One Runnable class serves many unrelated deferred jobs: taskType picks a branch in run(), and
 * target and payload carry that branch's objects, cast to the types it expects. The branches cover
 * lifecycle listener updates, a reflective activity stop, billing failure and timeout callbacks,
 * font and result delivery, network callback removal, a self-reposting BLE reconnect watchdog,
 * loader result delivery, a swipe-to-delete that waits for item animations, and a batched drain of
 * a RunnableQueue. Several branches keep running by posting this same object again, so its fields
 * must stay valid across runs.
 */
package app.compat;

import com.brilara.sleeptuning.R;
import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingClientImpl;
import app.billing.BillingResult;
import app.billing.BillingResultCodes;

import collections.RunnableQueue;

import com.brilara.sleeptuning.BciListener;
import com.brilara.sleeptuning.BciSubscriber;
import com.brilara.sleeptuning.BleReconnectManager;
import com.brilara.sleeptuning.DatedFile;
import com.brilara.sleeptuning.ReportAdapter;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.ReportDismissCallback;
import com.brilara.sleeptuning.SelectableClickListener;
import com.brilara.sleeptuning.SwipeDeleteCallback;
import com.brilara.sleeptuning.UserManager;

import com.google.android.gms.internal.play_billing.zzco;
import com.google.android.gms.internal.play_billing.zze;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

import app.fonts.FontRequestCallback;
import app.function.ResultConsumer;
import app.purchases.ActivityHolder;
import app.network.ConnectivityReceiver;
import app.network.NetworkChangeCallback;
import app.network.NetworkMonitor;
import app.queries.CompletionCallback;
import scheduling.BillingStateHolder;
import app.loader.LoaderTask;
import valnotix.sdk.core.AppSDK;
import app.recycler.AnimatedViewHolder;
import recycler.ItemAnimatorHost;
import com.google.android.material.snackbar.Snackbar;
import app.executor.SerialExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Future;

public final class TaskRunnable implements Runnable {
    /**
     * Chooses the switch branch in run(). Values 0 to 14 have their own cases, and any other value
     * drains a RunnableQueue.
     */
    public final int taskType;
    /**
     * Not final because the queue-draining branch replaces it with each runnable it polls.
     */
    public Object target;
    public final Object payload;

    /**
     * Arguments arrive in target-then-payload order. An object of the wrong type for the chosen
     * taskType fails with ClassCastException when run() casts it.
     */
    public TaskRunnable(int type, Object target, Object payload) {
        this.taskType = type;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskType) {
            case 0:
                ((ActivityLifecycleListener) this.target).value = this.payload;
                return;
            case 1:
                ((Application) this.payload).unregisterActivityLifecycleCallbacks((ActivityLifecycleListener) this.target);
                return;
            case 2:
                try {
                    // Prefers the reflected stop method that also takes a reason string, and falls
                    // back to the older two-argument form when that method was not found.
                    Method method = ActivityRecreator.performStopWithReason;
                    Object token = this.target;
                    Object receiver = this.payload;
                    if (method != null) {
                        method.invoke(receiver, token, Boolean.FALSE, "AppCompat recreation");
                        return;
                    } else {
                        ActivityRecreator.performStopLegacy.invoke(receiver, token, Boolean.FALSE);
                        return;
                    }
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop"
                    // escapes. Subclasses and other messages are swallowed, and any other
                    // Throwable is logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    return;
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                    return;
                }
            case 3:
                BillingClientImpl billingClientImpl = (BillingClientImpl) this.target;
                // getClass() acts as a null check: a null target throws NullPointerException
                // before any failure is logged.
                billingClientImpl.getClass();
                BillingResult billingResult = BillingResultCodes.errorResult;
                // Reports the failure with the shared error result before handing that same result
                // to the ActivityHolder.
                billingClientImpl.logFailure(24, 9, billingResult);
                zzco resultList = zzco.zzl();
                ((ActivityHolder) this.payload).onResult(billingResult, resultList);
                return;
            case 4:
                Future future = (Future) this.target;
                // A future that has already finished or been cancelled is left alone, so the
                // fallback runs only when this timeout actually cancels work.
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                // cancel(true) also interrupts the thread running the task.
                future.cancel(true);
                zze.zzl("BillingClient", "Async task is taking too long, cancel it!");
                Runnable runnable = (Runnable) this.payload;
                // The payload is an optional fallback; when it is null, nothing runs after
                // cancelling.
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 5:
                BillingClientImpl billingClientImpl2 = (BillingClientImpl) this.target;
                billingClientImpl2.logFailure(24, 7, BillingResultCodes.errorResult);
                ((CompletionCallback) this.payload).onResponse(BillingResultCodes.errorResult, new ArrayList());
                return;
            case 6:
                BillingClientImpl billingClientImpl3 = (BillingClientImpl) this.target;
                BillingResult billingResult2 = (BillingResult) this.payload;
                // Without a listener, the result is only logged and then dropped.
                if (billingClientImpl3.stateHolder.listener != null) {
                    billingClientImpl3.stateHolder.listener.onBillingResult(billingResult2, null);
                    return;
                } else {
                    zze.zzl("BillingClient", "No valid listener is set in BroadcastManager");
                    return;
                }
            case 7:
                BillingClientImpl billingClientImpl4 = (BillingClientImpl) this.target;
                billingClientImpl4.getClass();
                BillingResult billingResult3 = BillingResultCodes.errorResult;
                billingClientImpl4.logFailure(24, 3, billingResult3);
                ((BillingStateHolder) this.payload).getClass();
                int responseCode = billingResult3.responseCode;
                return;
            case 8:
                FontRequestCallback fontRequestCallback = (FontRequestCallback) ((UserManager) this.target).target;
                // The callback is read from the UserManager at run time, so a callback cleared
                // before this runs receives nothing.
                if (fontRequestCallback != null) {
                    fontRequestCallback.onTypefaceLoaded((Typeface) this.payload);
                    return;
                }
                return;
            case 9:
                ((ResultConsumer) this.target).accept(this.payload);
                return;
            case 10:
                ((NetworkMonitor) this.payload).connectivityManager.unregisterNetworkCallback((NetworkChangeCallback) this.target);
                return;
            case 11:
                ((NetworkMonitor) this.payload).context.unregisterReceiver((ConnectivityReceiver) this.target);
                return;
            case 12:
                BleReconnectManager bleReconnectManager = (BleReconnectManager) this.payload;
                // An abort ends the watchdog: the scheduled flag is cleared and nothing is posted
                // again.
                if (bleReconnectManager.reconnectAborted) {
                    bleReconnectManager.reconnectScheduled = false;
                    return;
                }
                if (!bleReconnectManager.autoReconnect) {
                    // While auto-reconnect is off, the watchdog idles and checks again every 2
                    // seconds without touching the device.
                    bleReconnectManager.mainHandler.postDelayed(this, 2000);
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                boolean reconnecting = bleReconnectManager.manualConnect;
                Activity activity = (Activity) this.target;
                // manualConnect selects the silent backoff mode, which ticks every second instead
                // of every 2 seconds.
                if (reconnecting) {
                    try {
                        // A new attempt starts only when no scan is running and backoffDelay has
                        // passed since the last attempt. Because reconnectStartTime is reset to 0
                        // on a disconnect, the first tick after a disconnect always qualifies.
                        if (!bleReconnectManager.scanning && currentTimeMillis - bleReconnectManager.reconnectStartTime >= bleReconnectManager.backoffDelay) {
                            bleReconnectManager.reconnectStartTime = currentTimeMillis;
                            try {
                                AppSDK.getInstance().stopScan();
                            } catch (Exception ignored) {
                            }
                            try {
                                AppSDK.getInstance().closeDevice();
                                // Failures to stop or close are ignored so the attempt still goes
                                // ahead. The 200 ms sleep blocks whichever thread runs this
                                // handler.
                                Thread.sleep(200L);
                            } catch (Exception ignored) {
                            }
                            // While nativeAttempts is below 3, a direct reconnect is tried. At 3
                            // or more, a scan starts instead and the counter is reset to 0.
                            if (bleReconnectManager.nativeAttempts < 3) {
                                BleReconnectManager.tryNativeReconnect(bleReconnectManager, activity);
                            } else {
                                bleReconnectManager.startScan(activity);
                                bleReconnectManager.nativeAttempts = 0;
                            }
                        }
                        // A scan older than 12 seconds is stopped and the backoff clock restarts,
                        // so the next attempt waits another backoffDelay.
                        if (bleReconnectManager.scanning && currentTimeMillis - bleReconnectManager.scanStartTime > 12000) {
                            bleReconnectManager.scanning = false;
                            try {
                                AppSDK.getInstance().stopScan();
                            } catch (Exception ignored) {
                            }
                            bleReconnectManager.reconnectStartTime = currentTimeMillis;
                        }
                    } catch (Exception e) {
                        Log.e("Nimbus_BCI_Sub", "Watchdog silent-mode error", e);
                    }
                    bleReconnectManager.mainHandler.postDelayed(this, 1000);
                    return;
                }
                try {
                    if (AppSDK.getInstance().isConnected()) {
                        // The first tick that sees a connection resets the backoff state; later
                        // connected ticks only keep connecting set to true.
                        if (!bleReconnectManager.connecting) {
                            bleReconnectManager.connecting = true;
                            bleReconnectManager.manualConnect = false;
                            bleReconnectManager.backoffDelay = 1000L;
                            bleReconnectManager.nativeAttempts = 0;
                        }
                        bleReconnectManager.connecting = true;
                    } else {
                        // A drop from a previously connected state switches to silent mode with
                        // fresh counters, closes the device, posts RESTORE and notifies the
                        // listener. The next tick then runs the backoff branch.
                        if (bleReconnectManager.connecting) {
                            Log.w("Nimbus_BCI_Sub", "BLE 意外断链，进入无限退避重连模式");
                            bleReconnectManager.connecting = false;
                            bleReconnectManager.manualConnect = true;
                            bleReconnectManager.backoffDelay = 1000L;
                            bleReconnectManager.nativeAttempts = 0;
                            bleReconnectManager.reconnectStartTime = 0L;
                            try {
                                AppSDK.getInstance().closeDevice();
                            } catch (Exception ignored) {
                            }
                            bleReconnectManager.postStatus("RESTORE");
                            BciSubscriber bciListener = bleReconnectManager.connectionListener;
                            if (bciListener != null) {
                                bciListener.onConnectionLost();
                            }
                        }
                        // Scans only outside silent mode and when no scan is already running, for
                        // example before the first connection. After a disconnect transition
                        // manualConnect is true, so no scan starts here.
                        if (!bleReconnectManager.manualConnect && !bleReconnectManager.scanning) {
                            bleReconnectManager.startScan(activity);
                        }
                    }
                    // In normal mode, a scan older than 12 seconds is restarted rather than
                    // abandoned.
                    if (bleReconnectManager.scanning && currentTimeMillis - bleReconnectManager.scanStartTime > 12000) {
                        bleReconnectManager.scanning = false;
                        try {
                            AppSDK.getInstance().stopScan();
                        } catch (Exception ignored) {
                        }
                        bleReconnectManager.startScan(activity);
                    }
                } catch (Exception e) {
                    Log.e("Nimbus_BCI_Sub", "Watchdog error", e);
                }
                bleReconnectManager.mainHandler.postDelayed(this, 2000);
                return;
            case 13:
                LoaderTask loaderTask = (LoaderTask) this.target;
                Object result = this.payload;
                // Exactly one of the two dispatch calls runs, chosen by the cancelled flag at
                // delivery time, and state is set to 3 either way.
                if (loaderTask.cancelled.get()) {
                    loaderTask.listener.dispatchOnCancelled(loaderTask, result);
                } else {
                    loaderTask.listener.dispatchOnLoadComplete(loaderTask, result);
                }
                loaderTask.state = 3;
                return;
            case 14:
                ItemAnimatorHost itemAnimatorHost = (ItemAnimatorHost) this.payload;
                RecyclerView recyclerView = itemAnimatorHost.recyclerView;
                // Stops quietly, without re-posting, if the RecyclerView is gone or detached, the
                // holder was removed, or its position is RecyclerView.NO_POSITION (-1).
                if (recyclerView == null || !recyclerView.isAttachedToWindow()) {
                    return;
                }
                AnimatedViewHolder animatedViewHolder = (AnimatedViewHolder) this.target;
                if (animatedViewHolder.isRemoved) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = animatedViewHolder.viewHolder;
                if (viewHolder.getPosition() == -1) {
                    return;
                }
                RecyclerView.ItemAnimator itemAnimator = itemAnimatorHost.recyclerView.getItemAnimator();
                boolean isRunning = itemAnimator != null ? itemAnimator.isRunning() : false;
                // Deletion waits until the item animator is idle and every pending holder has
                // finished; otherwise control falls through to the re-post below.
                if (!isRunning) {
                    ArrayList arrayList = itemAnimatorHost.pendingHolders;
                    int size = arrayList.size();
                    int i = 0;
                    // Finds the first unfinished pending holder. i == size means none is left,
                    // which includes the case of an empty list.
                    while (i < size && ((AnimatedViewHolder) arrayList.get(i)).finished) {
                        i++;
                    }
                    if (i == size) {
                        // Remove the swiped report and offer an undo action
                        SwipeDeleteCallback swipeDeleteCallback = itemAnimatorHost.swipeDeleteCallback;
                        swipeDeleteCallback.getClass();
                        int position = viewHolder.getPosition();
                        if (position >= 0) {
                            ReportCenterActivity reportCenterActivity = swipeDeleteCallback.activity;
                            // A position past the adapter's entries can no longer be removed, so
                            // the swipe is dropped.
                            if (position >= reportCenterActivity.adapter.entries.size()) {
                                return;
                            }
                            ReportAdapter reportAdapter = reportCenterActivity.adapter;
                            DatedFile removedItem = (DatedFile) reportAdapter.entries.remove(position);
                            reportAdapter.notifyItemRemoved(position);
                            reportCenterActivity.updateEmptyState();
                            View rootView = reportCenterActivity.findViewById(android.R.id.content);
                            // Duration 0 is Snackbar.LENGTH_LONG. The undo listener receives the
                            // position and the removed item, and the dismiss callback receives the
                            // removed item.
                            Snackbar snackbar = Snackbar.make(rootView, rootView.getResources().getText(R.string.report_removed_snackbar), 0);
                            snackbar.setAction(R.string.undo, new SelectableClickListener(swipeDeleteCallback, position, 0, removedItem));
                            ReportDismissCallback dismissCallback = new ReportDismissCallback(swipeDeleteCallback, removedItem);
                            snackbar.addCallback(dismissCallback);
                            snackbar.show();
                        }
                        return;
                    }
                }
                // Re-posts this same runnable on the RecyclerView, so the check repeats until the
                // animations settle or an exit condition is met.
                itemAnimatorHost.recyclerView.post(this);
                return;
            default:
                int i2 = 0;
                RunnableQueue runnableQueue;
                do {
                    // A throwing task is passed to the coroutine exception handler so that the
                    // rest of the queue still runs.
                    try {
                        ((Runnable) this.target).run();
                    } catch (Throwable t) {
                        CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, t);
                    }
                    runnableQueue = (RunnableQueue) this.payload;
                    Runnable poll = runnableQueue.poll();
                    if (poll != null) {
                        this.target = poll;
                        // Counts the polled tasks. For example, after the 16th task runs and the
                        // 17th is polled, i2 reaches 16 and the loop stops with the 17th task held
                        // in target.
                        int i3 = i2 + 1;
                        i2 = i3;
                    } else {
                        return;
                    }
                } while (i2 < 16);
                // Instead of running more tasks, the batch yields to the SerialExecutor, passing
                // the unfinished queue and this runnable, whose target is the next task to run.
                SerialExecutor serialExecutor = runnableQueue.executor;
                serialExecutor.getClass();
                serialExecutor.scheduleNext(runnableQueue, this);
                return;
        }
    }

    /**
     * The flag only selects this overload, which takes the payload before the target.
     */
    public TaskRunnable(int type, Object payload, Object target, boolean swapped) {
        this.taskType = type;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Builds the swipe-delete task (type 14) with the host as payload and the holder as target.
     */
    public TaskRunnable(ItemAnimatorHost itemAnimatorHost, AnimatedViewHolder animatedViewHolder, int i) {
        this.taskType = 14;
        this.payload = itemAnimatorHost;
        this.target = animatedViewHolder;
    }
}
