// Stand-in for datatransport's SynchronizationGuard/executor as app/background/DispatchRunnable
// case 0 schedules the persist step on it.
package scheduling;

public interface EventScheduler {
    void schedule(Runnable step);
}
