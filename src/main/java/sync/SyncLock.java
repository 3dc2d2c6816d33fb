package sync;

/**
 * A timestamped marker: the closed-loop controller keeps one per event it records, and the main
 * screen holds one as the lock guarding its analysis state.
 */
public final class SyncLock {
    public final long timeMs = System.currentTimeMillis();
}
