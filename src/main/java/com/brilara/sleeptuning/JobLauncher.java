package com.brilara.sleeptuning;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Collections;

/**
 * Hands the pending_uploads queue to EdfUploadJobService through JobScheduler: the job runs when a
 * network is available.
 */
public final class JobLauncher {
    private JobLauncher() {
    }

    /** Schedules the upload job when something is queued; returns whether a job was scheduled. */
    public static boolean uploadPendingFiles(Context context) {
        if (context.getSharedPreferences(EdfUploader.PREFS, Context.MODE_PRIVATE)
                .getStringSet(EdfUploader.QUEUE_KEY, Collections.<String>emptySet()).isEmpty()) {
            return false;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return false;
        JobInfo job = new JobInfo.Builder(EdfUploadJobService.JOB_ID, new ComponentName(context, EdfUploadJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        int result = scheduler.schedule(job);
        if (result != JobScheduler.RESULT_SUCCESS) {
            Log.w("Nimbus_Uploader", "upload job not scheduled: " + result);
        }
        return result == JobScheduler.RESULT_SUCCESS;
    }
}
