/*
 * Runs a background update check for a saved device as a one-shot JobScheduler job that
 * reschedules itself, and posts a notification when an update is found. onStartJob launches
 * checkUpdate on the IO dispatcher. checkUpdate walks a chain: saved connection, resolved server,
 * device query, remind-later state, stored credentials and the device's update query. It ends
 * quietly at the first missing piece. Afterwards the job finishes and, if the background-check
 * preference is on, schedules the next run. OnBootReceiver restarts the cycle after a reboot, and
 * onStopJob cancels the running coroutine through updateJob.
 */
package ru.drarano.drcu.services

import android.app.Application
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.ConnectionHelper
import ru.drarano.drcu.NotificationHelper
import ru.drarano.drcu.R
import ru.drarano.drcu.Reminder
import ru.drarano.drcu.activities.HomeActivity
import ru.drarano.drcu.data.DeviceDatabaseHelper
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.device.DevInfoService
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.connection.Connection.ConnectionType
import ru.drarano.drcu.connection.WifiConnection
import ru.drarano.drcu.homeactivity.buttons.UpdateState
import ru.drarano.drcu.prefs.Prefs

/**
 * Job for checking and showing Notification about update.
 */
class CheckUpdateService : JobService(), CoroutineScope {

    /**
     * Holds the coroutine started by the latest onStartJob so that onStopJob can cancel it; each
     * start overwrites it.
     */
    private var updateJob: Job? = null


    /**
     * Reschedules the update check after the device boots.
     */
    class OnBootReceiver : BroadcastReceiver() {
        /**
         * Jobs built in schedule are not marked persisted, so they do not survive a reboot; this
         * receiver reschedules them only when the background-check preference is on.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
                // Schedule the job here.
                if (Prefs.isBackgroundCheck(context))
                    scheduleDefault(context)
            } else {
                AppLog.logWarning(TAG, "Received unsupported Intent $intent")
            }
        }
    }

    /**
     * Each read returns a fresh Job with no dispatcher, so every launch gets its own parent and
     * starts on Dispatchers.Default. No shared scope is ever cancelled, and stopping relies on
     * updateJob alone.
     */
    override val coroutineContext: CoroutineContext
        get() = Job()

    /**
     * Show notification then Update available.
     *
     * @param title  title text
     * @param text   text body
     * @param update UpdateState object
     */
    private fun showNotification(title: String, text: String, update: UpdateState) {
        // The UpdateState travels in the "state" extra to HomeActivity. Request code 0 with
        // FLAG_UPDATE_CURRENT makes a later notification replace the extras of an earlier pending
        // intent instead of creating a second one.
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("state", update)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationHelper.createCheckNotification(title, text, this)
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(true)
        NotificationHelper.showCheckNotification(this, builder)
    }

    /**
     * This is where the background work actually happens. Since this is called
     * from [onStartJob], it will not be executed on the UI thread. Its isActive is the calling
     * coroutine's, so cancelling updateJob stops the chain.
     */
    private suspend fun CoroutineScope.checkUpdate(app: Application) {
        AppLog.logInfo(TAG, "Starting update check service")

        // Scheduling is skipped when the preference is off, so reaching this branch points to a
        // stale job; the check is skipped and onStartJob does not reschedule.
        if (!Prefs.isBackgroundCheck(app)) {
            AppLog.logError(TAG, "Background check disabled! This message should not appear.")
        } else {
            // The isActive checks in this chain stop the work between network and database steps
            // once onStopJob cancels. Any plain return ends only the check, so onStartJob still
            // finishes the job and reschedules it.
            if (!isActive) return

            val db = DeviceDatabaseHelper.getInstance(app)

            var connection: Connection? = null

            // A null value means no connection type is saved, and the check ends without a
            // notification.
            val connectionType = Prefs.getCurrentConnection(app)
            if (null == connectionType) {
                AppLog.logError(TAG, "Unknown connection type")
                return
            } else {
                when (connectionType) {
                    ConnectionType.WIFI_CONNECTION -> {
                        // Wi-Fi mode needs the current SSID; without it the return in the
                        // if-branch leaves checkUpdate before connection is assigned.
                        val ssid = ConnectionHelper.getSsidIfKnown(app)
                        connection = if (ssid == null) {
                            AppLog.logVerbose(TAG, "Wi-Fi or location disabled")
                            return
                        } else {
                            WifiConnection(ssid, "http")
                        }
                    }
                    ConnectionType.IP_CONNECTION -> {

                        val ssid = ConnectionHelper.getSsidIfKnown(app)
                        // The check is skipped only when all three hold: no known SSID, cellular
                        // checking turned off, and a metered active network. An unmetered
                        // non-Wi-Fi network still proceeds with the cellular preference off.
                        if ((ssid == null) && !Prefs.isBackgroundCheckCellular(app) &&
                            ConnectionHelper.isActiveNetworkMetered(app)
                        ) {
                            AppLog.logVerbose(TAG, "Non Wi-Fi network check disabled in settings or active netork is metered")
                            return
                        } else {
                            // IP mode reuses the last connection saved in the database, and a
                            // missing one ends the check.
                            connection = db.lastConnection
                            if (null == connection) {
                                AppLog.logVerbose(TAG, "Connection type ip, but can't fetch saved ip")
                                return
                            }
                        }
                    }
                }
            }

            if (null == connection) {
                AppLog.logError(TAG, "Unknown connection type")
            } else {
                if (!isActive) return
                // A null server, where the saved connection cannot be resolved, ends the check
                // with only a verbose log.
                val server = connection.resolve(app)
                if (null == server) {
                    AppLog.logVerbose(TAG, "Cannot get url info")
                } else {
                    if (!isActive) return
                    // A null result is logged as an unsupported device and no further queries are
                    // made.
                    val deviceInfo: DeviceInfo? = DeviceConnector.query(server)
                    if (null == deviceInfo) {
                        AppLog.logVerbose(TAG, "Device not supported")
                    } else {
                        if (!isActive) return
                        val validRemindLater =
                            Reminder.isRemindLaterExpired(deviceInfo, db)
                        // The check continues only when Reminder reports true for this device;
                        // otherwise it ends with a log.
                        if (validRemindLater) {
                            if (!isActive) return
                            // Credentials are looked up by the device's MAC address, so only
                            // devices saved with credentials reach the update query.
                            val credentials = db.getCredentialsByMac(deviceInfo.macAddress)
                            if (null == credentials) {
                                AppLog.logVerbose(TAG, "Device supported, but not saved in db")
                            } else {
                                if (!isActive) return
                                val router: DevInfoService? =
                                    DeviceConnector.getOrCreateDevice(deviceInfo, server)
                                if (null == router) {
                                    AppLog.logError(TAG, "IRouter not available")
                                } else {
                                    if (!isActive) return
                                    // The saved username and password go to the device's update
                                    // query; a null result means no update was found.
                                    val updateInfo = router.checkForUpdate(
                                        credentials.username,
                                        credentials.password
                                    )
                                    if (null == updateInfo) {
                                        AppLog.logVerbose(TAG, "Updates not found")
                                    } else {
                                        if (!isActive) return
                                        AppLog.logVerbose(TAG, updateInfo.toString())
                                        val msg = app.getString(
                                            R.string.update_available_notification,
                                            deviceInfo.name, updateInfo.version
                                        )
                                        // The notification title and the UpdateState status text
                                        // both use update_available, while the body names the
                                        // device and the new version.
                                        showNotification(
                                            getString(R.string.update_available),
                                            msg, UpdateState(connection, app.getString(R.string.update_available),
                                                deviceInfo, false, updateInfo,
                                                UpdateState.Status.AVAILABLE, connection is WifiConnection
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            AppLog.logVerbose(TAG, "User asks not to check updates for this device")
                        }
                    }
                }
            }
        }
    }

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        // jobFinished and the reschedule run only after checkUpdate returns normally; a
        // cancellation ends the coroutine before either runs.
        updateJob = launch {
            withContext(Dispatchers.IO) {
                checkUpdate(application)
            }
            // jobFinished with no retry, then a new one-shot job, since each job runs once and
            // repeats by rescheduling itself while background checking is on.
            jobFinished(jobParameters, false)
            if (Prefs.isBackgroundCheck(this@CheckUpdateService))
                scheduleDefault(this@CheckUpdateService)
        }

        // Returning true tells JobScheduler that the work goes on in the coroutine until
        // jobFinished is called.
        return true
    }

    /**
     * Cancelling stops checkUpdate at its next isActive check. Returning true asks JobScheduler to
     * reschedule under its own backoff, since the coroutine's own rescheduling never runs after a
     * cancellation.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        updateJob?.cancel()
        return true
    }

    companion object {

        /** Tag used for logging.  */
        private val TAG = AppLog.prefixTag("CheckUpdateService")

        /**
         * Schedule this job to run about [interval] seconds from now.
         *
         * @param context Application context.
         * @param interval delay in seconds
         */
        @JvmStatic
        fun schedule(context: Context, interval: Int) {
            // The job ID is fixed at 0, so scheduling again replaces any pending job of this
            // service instead of adding another.
            val builder = JobInfo.Builder(
                0,  // JobService to be scheduled.
                ComponentName(context, CheckUpdateService::class.java)
            )
            // The run window is the interval plus or minus five seconds; an interval of 3600 gives
            // a minimum latency of 3,595,000 ms and a deadline of 3,605,000 ms.
            builder.setMinimumLatency(((interval - 5) * 1000).toLong())
            builder.setOverrideDeadline(((interval + 5) * 1000).toLong())

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())
        }

        @JvmStatic
        fun scheduleDefault(context: Context) {
            // The preference value is passed on as seconds, the unit that schedule expects.
            val interval = Prefs.getInterval(context)
            schedule(context, interval)
        }

        @JvmStatic
        fun cancelAll(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // JobScheduler.cancelAll removes every job this app has scheduled, not only the update
            // check.
            scheduler.cancelAll()
        }
    }
}
