package valnotix.sdk.core.fsm;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the SDK's sleep state machines (FSMType) for a recording. While one runs,
 * SleepManager passes its outputs on; the running time is reported to the staging listener every
 * minute, and when the machines have run their minutes the falling-asleep listener gets timeout()
 * and they stop.
 */
public class FSMManage {

    private static final FSMManage INSTANCE = new FSMManage();

    private final Set<FSMType> running = EnumSet.noneOf(FSMType.class);
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> tick;
    private long startMs;
    private int minutes;
    private int timeoutCount = 0;
    private File logDir;

    private FSMManage() {
    }

    public static FSMManage getInstance() {
        return INSTANCE;
    }

    /**
     * Prepares the FSM log folder ("fsm" in the app's files folder); 0 when ready.
     *
     * @throws IOException when the folder cannot be created
     */
    public synchronized int initFSM(Context context) throws IOException {
        if (context == null) {
            return -1;
        }
        File dir = new File(context.getFilesDir(), "fsm");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        logDir = dir;
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "sdk-fsm");
                t.setDaemon(true);
                return t;
            });
        }
        return 0;
    }

    /** Starts the machines of type (ALL = every one) for the given minutes. */
    public synchronized void startFSM(FSMType type, int minutes) {
        if (type == FSMType.ALL) {
            running.addAll(EnumSet.of(FSMType.FADEOUT, FSMType.STAGE, FSMType.DEEP));
        } else {
            running.add(type);
        }
        this.minutes = minutes;
        this.startMs = System.currentTimeMillis();
        if (logDir != null) {
            String name = "fsm_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(startMs)) + ".csv";
            SleepManager.getInstance().setLogFile(new File(logDir, name));
        }
        if (tick != null) {
            tick.cancel(false);
        }
        if (timer != null) {
            tick = timer.scheduleWithFixedDelay(this::onMinute, 1, 1, TimeUnit.MINUTES);
        }
    }

    private void onMinute() {
        int elapsedMin;
        int mins;
        long session;
        synchronized (this) {
            if (running.isEmpty()) {
                return;
            }
            elapsedMin = (int) ((System.currentTimeMillis() - startMs) / 60000L);
            mins = minutes;
            session = startMs;
        }
        SleepManager.getInstance().totalRunningTime(elapsedMin * 60);
        if (mins > 0 && elapsedMin >= mins) {
            int number;
            synchronized (this) {
                if (running.isEmpty() || startMs != session) {
                    return;
                }
                number = ++timeoutCount;
            }
            // The timeout is reported while the machines still run, since SleepManager passes it
            // on only then; they stop afterwards unless a new session has started meanwhile.
            SleepManager.getInstance().timeout(number, mins + "min");
            synchronized (this) {
                if (startMs == session) {
                    stopFsm(FSMType.ALL);
                }
            }
        }
    }

    /** Stops the machines of type (ALL = every one). */
    public synchronized void stopFsm(FSMType type) {
        if (type == FSMType.ALL) {
            running.clear();
        } else {
            running.remove(type);
        }
        if (running.isEmpty() && tick != null) {
            tick.cancel(false);
            tick = null;
        }
    }

    public synchronized boolean isRunning(FSMType type) {
        return type == FSMType.ALL ? !running.isEmpty() : running.contains(type);
    }

    /** Stops everything and the timer thread. */
    public synchronized void releaseFSM() {
        stopFsm(FSMType.ALL);
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        SleepManager.getInstance().setLogFile(null);
    }
}
