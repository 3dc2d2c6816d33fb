// Stand-in for datatransport's persist step (DefaultScheduler's lambda): stores one encoded event.
package app.background;

import events.EventPayload;
import events.SyncJob;

public final class ChannelCalibrator implements Runnable {
    public final TransportRunner runner;
    public final SyncJob job;
    public final EventPayload event;
    public final int kind;

    public ChannelCalibrator(TransportRunner runner, SyncJob job, EventPayload event, int kind) {
        this.runner = runner;
        this.job = job;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Persists directly and ignores kind; DefaultScheduler first looks up the backend and
        // reports failures.
        runner.persist(job, event);
    }
}
