/*
 * Runs a scheduled job that calls EdfUploader.uploadPendingFiles directly in onStartJob. Returning
 * false there marks the job finished, and returning true from onStopJob asks for a reschedule.
 */
package com.brilara.sleeptuning;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class EdfUploadJobService extends JobService {
    public static final int JOB_ID = 0;

    @Override
    public final boolean onStartJob(JobParameters params) {
        EdfUploader.uploadPendingFiles(getApplicationContext());
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return true;
    }
}
