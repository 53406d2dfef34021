/*
 * An Android job service that keeps each started job open. When the system stops the job, it
 * cancels the stored coroutine job and asks for a reschedule.
 */
package ru.drarano.drcu.services

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import ru.drarano.drcu.AppLog
import kotlin.coroutines.CoroutineContext

class CheckConnectionService : JobService(), CoroutineScope {
    private var job: Job? = null

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        job?.cancel()
        return true
    }

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        // Returning true tells JobScheduler the work goes on after this method returns, so the job
        // stays active until jobFinished or onStopJob.
        return true
    }

    companion object {
        private val TAG = AppLog.prefixTag("CheckConnectionService")
    }

    override val coroutineContext: CoroutineContext
        get() = SupervisorJob()
}
