// Stand-in for datatransport's JobInfoSchedulerService (transport-runtime, not served here): the
// JobService whose job app/handlers/SwitchRunnable case 3 reports finished.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
}
