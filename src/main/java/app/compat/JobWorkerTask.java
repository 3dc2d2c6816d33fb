/*
 * Runs on an AsyncTask background thread and drains queued work for a JobIntentService until none
 * is left. Each item comes from the engine's JobParameters when the service's field a holds a
 * CompatJobEngine, and otherwise from the service's list e. For each item the service's b() runs
 * and then the item is completed. When the loop ends, or when the task is cancelled, the service's
 * c() is called.
 */
package app.compat;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;

public final class JobWorkerTask extends AsyncTask {
    public final JobIntentService service;

    public JobWorkerTask(JobIntentService jobIntentService) {
        this.service = jobIntentService;
    }

    @Override // android.os.AsyncTask
    public final Object doInBackground(Object[] params) {
        Void[] args = (Void[]) params;
        for (;;) {
            JobIntentService jobIntentService = this.service;
            CompatJobEngine compatJobEngine = jobIntentService.a;
            JobWorkRequest dequeueWork = null;
            if (compatJobEngine != null) {
                Object lock = compatJobEngine.lock;
                JobWorkItem workItem;
                // Dequeueing happens under the engine's lock. Once parameters are null, the
                // dequeue yields null and the loop ends.
                synchronized (lock) {
                    JobParameters jobParameters = compatJobEngine.parameters;
                    workItem = jobParameters == null ? null : jobParameters.dequeueWork();
                }
                if (workItem != null) {
                    // Sets the extras class loader to the engine context's loader so that extras
                    // holding app classes can be unmarshalled.
                    workItem.getIntent().setExtrasClassLoader(compatJobEngine.context.getClassLoader());
                    dequeueWork = new WorkItemWrapper(compatJobEngine, workItem);
                }
            } else {
                ArrayList arrayList = jobIntentService.e;
                // The list serves as its own lock and is consumed from the head, so items are
                // handled first in, first out.
                synchronized (arrayList) {
                    if (jobIntentService.e.size() > 0) {
                        dequeueWork = (JobWorkRequest) jobIntentService.e.remove(0);
                    } else {
                        dequeueWork = null;
                    }
                }
            }
            if (dequeueWork == null) {
                return null;
            }
            dequeueWork.getIntent();
            this.service.b();
            // complete() runs only after b() returns, once per item.
            dequeueWork.complete();
        }
    }

    @Override // android.os.AsyncTask
    public final void onCancelled(Object obj) {
        this.service.c();
    }

    @Override // android.os.AsyncTask
    public final void onPostExecute(Object obj) {
        this.service.c();
    }
}
