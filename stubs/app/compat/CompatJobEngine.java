// Stand-in for androidx.core's JobIntentService.JobServiceEngineImpl (package-private): the
// platform job engine of a JobIntentService, with the job parameters guarded by its lock.
package app.compat;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Context;

public abstract class CompatJobEngine extends JobServiceEngine {
    public final Context context;
    public final Object lock = new Object();
    public JobParameters parameters;

    protected CompatJobEngine(Service service) {
        super(service);
        this.context = service;
    }
}
