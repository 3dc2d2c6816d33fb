/*
 * Each instance pairs a kind with a target object, and run() casts the target to the type that
 * kind expects, so a mismatched pair fails with ClassCastException. Some kinds do one action and
 * return. Others repost this same instance through a Handler or ViewCompat.postOnAnimation, which
 * makes a polling or animation loop that lasts as long as its condition holds. Kinds 0 to 28 have
 * their own branches, and any other value, negative ones included, opens the toolbar overflow
 * menu. Calls to getClass() whose result is dropped only throw NullPointerException when the
 * reference is null.
 */
package app.billing;

import com.brilara.sleeptuning.R;
import rpc.DeviceClickListener;
import rpc.FileNameBuilder;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ListViewCompat;

import channel.ChannelHolder;
import channel.CounterOwner;
import channel.CounterTask;
import channel.DialogDismissListener;
import channel.ExperiencePost;
import channel.FailureListenerHolder;
import channel.FirestoreFailureListener;
import channel.FlushTask;
import channel.ReadyNotifier;
import channel.RecordingHolder;
import channel.RecordingListener;
import channel.RecordingSession;
import channel.SchemaUtil;
import channel.SleepWaveView;
import channel.StreamTask;
import channel.TransportListener;
import channel.WaveState;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.task.TaskRunnable;

import autoscroll.AutoScrollController;
import autoscroll.ScrollRamp;

import closedloop.SpindleStimulator;

import com.brilara.sleeptuning.BrilaRaApplication;
import com.brilara.sleeptuning.AudioModeActivity;
import com.brilara.sleeptuning.BciEntryActivity;
import com.brilara.sleeptuning.DeepProActivity;
import com.brilara.sleeptuning.DeviceListener;
import com.brilara.sleeptuning.DeviceManager;
import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import drag.DragHelper;

import valnotix.sdk.core.AppSDK;

import app.compat.ViewStringUtils;

import recycler.ItemAnimatorHost;
import recycler.ItemFadeAnimator;

import sheet.SettlingTracker;

import trace.ClasTraceLogger;

import transport.TransportConnection;
import transport.TransportWriter;

import app.launch.ActivityHelper;
import policy.SleepPolicy;

import widget.HoverListView;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs one of several small tasks on its target, chosen by {@code kind}. */
public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the switch branch in run(). It is fixed at construction, so a reposted instance
     * always repeats the same branch.
     */
    public final int kind;
    /**
     * Cast anew in each branch to the type that branch needs, and never reassigned.
     */
    public final Object target;

    /**
     * The target comes first and the kind second, which is the reverse of the field order.
     */
    public DispatchRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Resets the client state to 0, logs the timeout outcome with the codes 24 and 6,
                // then delivers that same outcome to the listener.
                ArticleLoadListener loadListener = (ArticleLoadListener) this.target;
                BillingClientCore billingClient = loadListener.client;
                billingClient.setState(0);
                BillingOutcome timeoutResult = BillingResultCodes.TIMEOUT_RESULT;
                billingClient.logBillingEvent(24, 6, timeoutResult);
                loadListener.onBillingResult(timeoutResult);
                return;
            case 1:
                // Exceptions are logged rather than rethrown, so a failing task does not propagate
                // out of the executor thread running this wrapper.
                try {
                    ((Runnable) this.target).run();
                    return;
                } catch (Exception e) {
                    ActivityHelper.logError(e, "Executor", "Background execution failure.");
                    return;
                }
            case 2:
                ((ReadyNotifier) this.target).listener.onReady();
                return;
            case 3:
                ((DialogDismissListener) this.target).listener.dismiss();
                return;
            case 4:
                // The listener is read into a local before both fields are cleared, so shutdown
                // still reaches it after the fields are null.
                FirestoreFailureListener failureListener = (FirestoreFailureListener) ((ChannelHolder) this.target).target;
                TransportListener transportListener = failureListener.transportListener;
                failureListener.pendingState = null;
                failureListener.transportListener = null;
                transportListener.shutdown(FileNameBuilder.DEFAULT.withDescription("InternalSubchannel closed transport due to address change"));
                return;
            case 5:
                ((RecordingListener) ((RecordingHolder) this.target).target).onIdle();
                return;
            case 6:
                // The queue is always drained, but the idle timer is rescheduled only when
                // timerEnabled is set.
                RecordingListener sessionListener = ((RecordingSession) this.target).listener;
                sessionListener.syncQueue.drain();
                if (sessionListener.timerEnabled) {
                    sessionListener.idleTimer.reschedule();
                    return;
                }
                return;
            case 7:
                FirestoreFailureListener holderListener = ((FailureListenerHolder) this.target).listener;
                FileNameBuilder shutdownStatus = RecordingListener.SHUTDOWN_STATUS;
                // The shutdown post is handed to the listener's own executor instead of running on
                // this thread.
                holderListener.getClass();
                ExperiencePost post = new ExperiencePost(holderListener, shutdownStatus, 0);
                holderListener.executor.execute(post);
                return;
            case 8:
                ((FlushTask) this.target).delegate.flush();
                return;
            case 9:
                SchemaUtil schemaOwner = (SchemaUtil) this.target;
                // Once terminated is set, update notifications are dropped.
                if (!schemaOwner.terminated) {
                    schemaOwner.listener.onUpdate();
                    return;
                }
                return;
            case 10:
                SleepWaveView waveView = (SleepWaveView) this.target;
                // The parent's channel must be a SchemaUtil, and the wave state is applied to it.
                SchemaUtil parentSchema = (SchemaUtil) waveView.parent.channel;
                WaveState waveState = waveView.state;
                DeviceClickListener defaultKey = SchemaUtil.KEY;
                parentSchema.apply(waveState);
                return;
            case 11:
                ((StreamTask) this.target).start();
                return;
            case 12:
                // Flushing, closing the sink and closing the socket each sit in their own try, so
                // a failure in one step is reported and the later steps still run.
                TransportWriter writer = (TransportWriter) this.target;
                try {
                    okio.Sink sink = writer.sink;
                    if (sink != null) {
                        okio.Buffer buffer = writer.buffer;
                        long size = buffer.size();
                        // Only a non-empty buffer is written, and it is written in full because
                        // size is the whole buffered byte count.
                        if (size > 0) {
                            sink.write(buffer, size);
                        }
                    }
                } catch (IOException e2) {
                    // Every IOException in this branch goes to the transport's onException instead
                    // of escaping run().
                    writer.transport.onException(e2);
                }
                okio.Buffer flushedBuffer = writer.buffer;
                TransportConnection transport = writer.transport;
                try {
                    okio.Sink closingSink = writer.sink;
                    if (closingSink != null) {
                        closingSink.close();
                    }
                } catch (IOException e3) {
                    transport.onException(e3);
                }
                try {
                    Socket socket = writer.socket;
                    if (socket != null) {
                        socket.close();
                        return;
                    }
                    return;
                } catch (IOException e4) {
                    transport.onException(e4);
                    return;
                }
            case 13:
                // Tries to double the counter. Example: current 8 gives 16. If doubling overflows
                // to a negative value, Math.max keeps current, so the stored value is left
                // unchanged.
                CounterTask counterTask = (CounterTask) this.target;
                long current = counterTask.current;
                long max = Math.max(current * 2, current);
                CounterOwner counterOwner = (CounterOwner) counterTask.owner;
                // The swap succeeds only if no other thread changed the value since current was
                // read. A lost race skips both the update and the warning.
                if (counterOwner.value.compareAndSet(current, max)) {
                    Logger logger = CounterOwner.LOGGER;
                    Level level = Level.WARNING;
                    Object[] objArr = new Object[2];
                    objArr[0] = counterOwner.name;
                    objArr[1] = Long.valueOf(max);
                    logger.log(level, "Increased {0} to {1}", objArr);
                    return;
                }
                return;
            case 14:
                ((TransportConnection) this.target).getClass();
                TransportConnection connection = (TransportConnection) this.target;
                // The pending task is queued on the executor before the lock is taken, so it does
                // not run under the lock from this thread.
                connection.executor.execute(connection.pendingTask);
                synchronized (((TransportConnection) this.target).lock) {
                    TransportConnection lockedConnection = (TransportConnection) this.target;
                    // Under the lock the stream limit is lifted to Integer.MAX_VALUE before
                    // pending streams start, so none is held back by the old limit.
                    lockedConnection.maxStreams = Integer.MAX_VALUE;
                    lockedConnection.startPendingStreams();
                }
                ((TransportConnection) this.target).getClass();
                return;
            case 15:
                // One frame of auto-scroll. It reposts itself each frame while scrolling
                // continues, and it ends the loop by clearing animating.
                AutoScrollController scrollController = (AutoScrollController) this.target;
                if (scrollController.animating) {
                    // A pending reset restarts the ramp from the current time with no stop time
                    // set.
                    if (scrollController.needsReset) {
                        scrollController.needsReset = false;
                        ScrollRamp resetRamp = scrollController.scroller;
                        resetRamp.startTime = AnimationUtils.currentAnimationTimeMillis();
                        resetRamp.stopTime = -1;
                        resetRamp.lastTime = resetRamp.startTime;
                        resetRamp.stopValue = 0.5f;
                    }
                    ScrollRamp ramp = scrollController.scroller;
                    // The ramp stays live until stopTime is set and rampDownDuration has passed
                    // after it. After that, animating is cleared and nothing is reposted.
                    if (ramp.stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= ramp.stopTime + ((long) ramp.rampDownDuration)) {
                        if (scrollController.shouldAnimate()) {
                            View scrollTarget = scrollController.target;
                            // One ACTION_CANCEL event (action 3) is sent to the target the first
                            // time, so its own touch handling stops before the list is scrolled
                            // programmatically.
                            if (scrollController.needsCancel) {
                                scrollController.needsCancel = false;
                                long uptimeMillis = SystemClock.uptimeMillis();
                                MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                                scrollTarget.onTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                            }
                            // lastTime of 0 means the ramp was never started, so no elapsed time
                            // can be measured.
                            if (ramp.lastTime == 0) {
                                throw new RuntimeException("Cannot compute scroll delta before calling start()");
                            }
                            long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                            float value = ramp.valueAt(currentAnimationTimeMillis);
                            long elapsed = currentAnimationTimeMillis - ramp.lastTime;
                            ramp.lastTime = currentAnimationTimeMillis;
                            // The scale 4v - 4v² peaks at 1 when v is 0.5. Example: v 0.5, 16 ms
                            // elapsed and velocity 2 give a delta of 32 pixels. The cast truncates
                            // toward zero.
                            int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * ramp.velocity);
                            ListViewCompat.scrollListBy(scrollController.listView, delta);
                            // Reposting this same instance runs the next frame on the next
                            // animation tick.
                            ViewCompat.postOnAnimation(scrollTarget, this);
                            return;
                        }
                        // The list can no longer scroll in the requested way, so the loop stops.
                        scrollController.animating = false;
                        return;
                    }
                    scrollController.animating = false;
                    return;
                }
                return;
            case 16:
                ((DragHelper) this.target).setDragState(0);
                return;
            case 17:
                Object pendingData;
                // The value is read and replaced while the lock is held, and h is called only
                // after the lock is released.
                synchronized (((androidx.lifecycle.A_2) this.target).a) {
                    pendingData = ((androidx.lifecycle.A_2) this.target).f;
                    ((androidx.lifecycle.A_2) this.target).f = androidx.lifecycle.A_2.k;
                }
                ((androidx.lifecycle.A_2) this.target).h(pendingData);
                return;
            case 18:
                SettlingTracker tracker = (SettlingTracker) this.target;
                // Cleared first so that a later settle step can post this tracker again.
                tracker.posted = false;
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) tracker.behavior;
                DragHelper dragHelper = tracker.dragHelper;
                // Settling continues while the drag helper reports movement. Otherwise the target
                // state is applied only while the sheet is settling (state 2).
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettling(tracker.targetState);
                    return;
                } else if (bottomSheetBehavior.getState() == 2) {
                    bottomSheetBehavior.setState(tracker.targetState);
                    return;
                } else {
                    return;
                }
            case 19:
                AudioModeActivity audioActivity = (AudioModeActivity) this.target;
                // The counter advances once per run. Example: 125 seconds shows "02:05", and 6000
                // seconds shows "100:00" because %02d only sets a minimum width.
                long seconds = audioActivity.playedSeconds + 1;
                audioActivity.playedSeconds = seconds;
                long minutesPart = seconds / 60;
                long secondsPart = seconds % 60;
                TextView timerText = audioActivity.timerText;
                if (timerText != null) {
                    timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", new Object[]{Long.valueOf(minutesPart), Long.valueOf(secondsPart)}));
                }
                long playedSeconds = audioActivity.playedSeconds;
                // The count is stored under "played_sec" only on whole minutes, so up to 59
                // seconds since the last save are not persisted.
                if (playedSeconds % 60 == 0) {
                    SleepPolicy.getPreferences(audioActivity).edit().putLong("played_sec", playedSeconds).apply();
                }
                // It reposts itself unconditionally, so nothing in this branch ends the
                // once-a-second ticking.
                audioActivity.handler.postDelayed(this, 1000);
                return;
            case 20:
                boolean connected = AppSDK.getInstance().isConnected();
                DeviceManager deviceManager = (DeviceManager) this.target;
                // Battery polling repeats every 30 seconds only while the SDK reports a
                // connection. On a disconnect nothing is reposted and the polling stops.
                if (connected) {
                    int battery = AppSDK.getInstance().getBattery();
                    // Negative battery values are not passed to the listener, but the next poll is
                    // still scheduled.
                    if (battery >= 0) {
                        deviceManager.getClass();
                        DeviceListener deviceListener = deviceManager.listener;
                        if (deviceListener != null) {
                            deviceListener.onBatteryLevel(battery);
                        }
                    }
                    deviceManager.handler.postDelayed(this, 30000);
                    return;
                }
                deviceManager.getClass();
                return;
            case 21:
                BciEntryActivity entryActivity = (BciEntryActivity) this.target;
                // Polls every 500 ms until the activity is finishing or destroyed.
                if (!entryActivity.isFinishing() && !entryActivity.isDestroyed()) {
                    if (!entryActivity.connected) {
                        entryActivity.reconnectManager.getClass();
                        if (com.brilara.sleeptuning.BleReconnectManager.isConnected2()) {
                            // The flag is set before setReadyState so the ready state is entered
                            // only once across later polls.
                            entryActivity.connected = true;
                            entryActivity.setReadyState();
                            // After the ready state is entered, a TaskRunnable of kind 14 runs one
                            // second later on the same handler.
                            entryActivity.handler.postDelayed(new TaskRunnable(entryActivity, 14), 1000);
                        } else {
                            entryActivity.reconnectManager.getClass();
                        }
                    }
                    entryActivity.handler.postDelayed(this, 500);
                    return;
                }
                return;
            case 22:
                DeepProActivity deepActivity = (DeepProActivity) this.target;
                // Refreshes the stimulation status each second. When the service is bound but has
                // no audio engine, it shows the not-ready text. The repost below happens even when
                // unbound or without a service, so the refresh loop keeps running.
                if (deepActivity.bound) {
                    NeuralForegroundService service = deepActivity.service;
                    if (service != null) {
                        SpindleStimulator stimulator = service.audioEngine;
                        if (stimulator == null) {
                            deepActivity.stateView.setText(R.string.stim_not_ready);
                        } else {
                            // Shows the active or waiting text from the engine's flag, the pulse
                            // count from its counter, and the level formatted with the default
                            // locale.
                            deepActivity.stateView.setText(deepActivity.getString(stimulator.active.get() ? R.string.stim_status_active : R.string.stim_status_waiting));
                            deepActivity.timerView.setText(deepActivity.getString(R.string.stim_pulse_count, new Object[]{Integer.valueOf(stimulator.count.get())}));
                            deepActivity.hintView.setText(String.format(Locale.getDefault(), deepActivity.getString(R.string.stim_level), new Object[]{Float.valueOf(stimulator.level)}));
                        }
                    }
                }
                ((DeepProActivity) this.target).handler.postDelayed(this, 1000);
                return;
            case 23:
                MainActivity mainActivity = (MainActivity) this.target;
                // The counter rises by one per run and is shown with an "s" suffix.
                mainActivity.tickCount++;
                TextView statusText = mainActivity.statusText;
                if (statusText != null) {
                    statusText.setText("\u8fde\u63a5\u4e2d " + mainActivity.tickCount + "s");
                }
                // The instance reposted is whatever pendingRunnable holds now, which need not be
                // this one.
                DispatchRunnable connectTimer = mainActivity.pendingRunnable;
                // A null pendingRunnable ends the once-a-second loop.
                if (connectTimer != null) {
                    mainActivity.mainHandler.postDelayed(connectTimer, 1000);
                    return;
                }
                return;
            case 24:
                // Posture polling runs only while debugEnabled is set. When it is off, nothing is
                // reposted, so the 30-second loop ends.
                if (BrilaRaApplication.debugEnabled) {
                    try {
                        int bodyPosition = AppSDK.getInstance().getBodyPosition();
                        String posture;
                        // SDK codes 1 to 5 map to named postures, and any other code maps to
                        // "Unknown".
                        switch (bodyPosition) {
                            case 1:
                                posture = "Supine";
                                break;
                            case 2:
                                posture = "Left";
                                break;
                            case 3:
                                posture = "Prone";
                                break;
                            case 4:
                                posture = "Right";
                                break;
                            case 5:
                                posture = "Upright";
                                break;
                            default:
                                posture = "Unknown";
                                break;
                        }
                        if (!posture.equals(((NeuralForegroundService) this.target).currentPosture)) {
                            long currentTimeMillis = System.currentTimeMillis();
                            // Report a posture change at most once every five minutes
                            if (((NeuralForegroundService) this.target).lastPostureChangeTime == 0 || currentTimeMillis - ((NeuralForegroundService) this.target).lastPostureChangeTime >= 300000) {
                                // A change that falls inside the throttle window leaves
                                // currentPosture unchanged, so a posture that still differs is
                                // logged at a later poll.
                                ClasTraceLogger.log("POSTURE_CHANGE", "from=" + ((NeuralForegroundService) this.target).currentPosture + " to=" + posture + " sdkPos=" + bodyPosition);
                                ((NeuralForegroundService) this.target).currentPosture = posture;
                                ((NeuralForegroundService) this.target).lastPostureChangeTime = currentTimeMillis;
                            }
                        }
                    } catch (Exception e5) {
                        // A failing SDK call is only logged. Control then reaches the repost, so
                        // polling continues.
                        ViewStringUtils.logExceptionMessage(e5, new StringBuilder("PosturePoller getBodyPosition() \u5f02\u5e38: "), "Aika_Service");
                    }
                    ((NeuralForegroundService) this.target).handler.postDelayed(this, 30000);
                    return;
                }
                return;
            case 25:
                ItemFadeAnimator fadeAnimator = (ItemFadeAnimator) this.target;
                // State 1 cancels the running animator before fading out. State 2 fades out
                // without cancelling. Any other state leaves the animator alone.
                int animationState = fadeAnimator.animationState;
                ValueAnimator animator = fadeAnimator.animator;
                if (animationState != 1) {
                    if (animationState != 2) {
                        return;
                    }
                } else {
                    animator.cancel();
                }
                fadeAnimator.animationState = 3;
                // Fades from the current animated value down to 0 over 500 ms, so the animator
                // must hold Float values.
                animator.setFloatValues(new float[]{((Float) animator.getAnimatedValue()).floatValue(), 0.0f});
                animator.setDuration(500);
                animator.start();
                return;
            case 26:
                ItemAnimatorHost host = (ItemAnimatorHost) this.target;
                if (host.selected != null) {
                    // dragScrollStartTime uses Long.MIN_VALUE to mean no scroll has begun, and
                    // then the duration stays 0.
                    long scrollDuration = 0;
                    long now = System.currentTimeMillis();
                    long startTime = host.dragScrollStartTime;
                    if (startTime != Long.MIN_VALUE) {
                        scrollDuration = now - startTime;
                    }
                    RecyclerView.LayoutManager layoutHelper = host.recyclerView.getLayoutManager();
                    // The rectangle is allocated once and reused on later frames to receive the
                    // child's decoration insets.
                    if (host.tmpRect == null) {
                        host.tmpRect = new Rect();
                    }
                    View selectedView = host.selected.itemView;
                    Rect rect = host.tmpRect;
                    layoutHelper.calculateItemDecorationsForChild(selectedView, rect);
                    int scrollX;
                    // scrollX starts as how far the dragged item's left edge, past its decoration,
                    // lies inside the padded area. Example: left -20, decoration 0 and padding 10
                    // give -30.
                    if (layoutHelper.canScrollHorizontally()) {
                        int left = (int) (host.selectedStartX + host.dx);
                        scrollX = (left - host.tmpRect.left) - host.recyclerView.getPaddingLeft();
                        float dx = host.dx;
                        // A negative value is kept only while dragging left. When dragging right,
                        // it becomes the overflow past the padded right edge, clamped to 0. With
                        // no horizontal drag it is 0.
                        if (!(dx < 0.0f) || scrollX >= 0) {
                            if (!(dx > 0.0f)) {
                                scrollX = 0;
                            } else {
                                scrollX = ((host.selected.itemView.getWidth() + left) + host.tmpRect.right) - (host.recyclerView.getWidth() - host.recyclerView.getPaddingRight());
                                if (scrollX <= 0) {
                                    scrollX = 0;
                                }
                            }
                        }
                    } else {
                        scrollX = 0;
                    }
                    int scrollY;
                    if (layoutHelper.canScrollVertically()) {
                        int top = (int) (host.selectedStartY + host.dy);
                        // The same edge test on the vertical axis, using the top and bottom
                        // decoration insets and padding.
                        scrollY = (top - host.tmpRect.top) - host.recyclerView.getPaddingTop();
                        float dy = host.dy;
                        if (!(dy < 0.0f) || scrollY >= 0) {
                            if (dy > 0.0f) {
                                scrollY = ((host.selected.itemView.getHeight() + top) + host.tmpRect.bottom) - (host.recyclerView.getHeight() - host.recyclerView.getPaddingBottom());
                                if (scrollY <= 0) {
                                    scrollY = 0;
                                }
                            } else {
                                scrollY = 0;
                            }
                        }
                    } else {
                        scrollY = 0;
                    }
                    // The callback turns the raw overflow and elapsed drag-scroll time into the
                    // distance actually scrolled this frame.
                    if (scrollX != 0) {
                        RecyclerView horizontalView = host.recyclerView;
                        int width = host.selected.itemView.getWidth();
                        host.recyclerView.getWidth();
                        scrollX = host.callback.interpolateOutOfBoundsScroll(horizontalView, width, scrollX, host.recyclerView.getWidth(), scrollDuration);
                    }
                    if (scrollY != 0) {
                        RecyclerView verticalView = host.recyclerView;
                        int height = host.selected.itemView.getHeight();
                        host.recyclerView.getHeight();
                        scrollY = host.callback.interpolateOutOfBoundsScroll(verticalView, height, scrollY, host.recyclerView.getHeight(), scrollDuration);
                    }
                    // With no overflow on either axis, the start time is reset and the loop stops
                    // without reposting.
                    if (scrollX == 0 && scrollY == 0) {
                        host.dragScrollStartTime = Long.MIN_VALUE;
                        return;
                    }
                    // The first frame that scrolls records the start time, so later frames measure
                    // how long the drag has been scrolling.
                    if (host.dragScrollStartTime == Long.MIN_VALUE) {
                        host.dragScrollStartTime = now;
                    }
                    host.recyclerView.scrollBy(scrollX, scrollY);
                    RecyclerView.ViewHolder selectedHolder = host.selected;
                    if (selectedHolder != null) {
                        host.moveIfNecessary(selectedHolder);
                    }
                    // Any pending copy of the host's scroll runnable is removed before this one is
                    // reposted for the next animation frame.
                    host.recyclerView.removeCallbacks(host.scrollRunnable);
                    RecyclerView animatedView = host.recyclerView;
                    ViewCompat.postOnAnimation(animatedView, this);
                    return;
                }
                return;
            case 27:
                ((StaggeredGridLayoutManager) this.target).invalidateSpanAssignments();
                return;
            case 28:
                HoverListView hoverListView = (HoverListView) this.target;
                // Clearing hoverRunnable lets a new hover callback be posted before the drawable
                // state is refreshed.
                hoverListView.hoverRunnable = null;
                hoverListView.drawableStateChanged();
                return;
            // Reached for kind 29 and above and for negative kinds, so the target must then be a
            // Toolbar.
            default:
                ((Toolbar) this.target).showOverflowMenu();
                return;
        }
    }
}
