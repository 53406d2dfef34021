/*
 * Runs firmware install and firmware download jobs one at a time on the IntentService worker
 * thread, each as a foreground service with an update notification. startUpdate and startDownload
 * pack their arguments into intents. onStartCommand stamps each intent with its start id so that
 * onHandleIntent can store it for stopSelf. Install progress and results go out as UpdateState
 * broadcasts on one action and as notifications that open HomeActivity with that state; download
 * progress and outcome go out as broadcasts on a second action. Cancelling only sets static flags
 * on the helper and downloader classes.
 */
package ru.drarano.drcu.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.NotificationHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.UsageLevel;
import ru.drarano.drcu.activities.HomeActivity;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.homeactivity.buttons.UpdateState;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.update.FirmwareDownloader;
import ru.drarano.drcu.update.FirmwareUpdateHelper;
import ru.drarano.drcu.update.LocalUpdateHelper;
import ru.drarano.drcu.update.ProgressNotification;
import ru.drarano.drcu.update.RemoteUpdateHelper;
import ru.drarano.drcu.update.UpdateException;
import ru.drarano.drcu.update.UpdateException2;
import ru.drarano.drcu.update2.FirmwareInfo;
import ru.drarano.drcu.update2.RemoteUpdateInfo;
import ru.drarano.drcu.update2.UpdateInfo;

public class FwUpdateService extends IntentService {

    public static final String TAG = AppLog.prefixTag("FwUpdateService");

    /**
     * Set by runUpdate, and cleared when it ends or when the service is destroyed; volatile, so a
     * write on the worker thread is seen by other threads.
     */
    public static volatile boolean updating;
    private static final String ACTION_UPDATE =
            "ru.drarano.drcu.services.action.ACTION_UPDATE";

    private static final String EXTRA_CONNECTION =
            "ru.drarano.drcu.services.extra.CONNECTION";
    private static final String EXTRA_INFO =
            "ru.drarano.drcu.services.extra.INFO";
    private static final String EXTRA_UPDATE_INFO =
            "ru.drarano.drcu.services.extra.UPDATE_INFO";
    private static final String EXTRA_START_ID =
            "ru.drarano.drcu.services.extra.START_ID";

    /**
     * Action for every download broadcast: progress, done, error and cancel.
     */
    private static final String ACTION_DOWN =
            "ru.drarano.drcu.services.receiver_down";

    /**
     * Action for every install state broadcast sent by sendStateBroadcast.
     */
    private static final String ACTION_UP =
            "ru.drarano.drcu.services.receiver";

    private static final String ACTION_DOWNLOAD_FW =
            "ru.drarano.drcu.services.action.DOWNLOAD_FW";

    private static final String EXTRA_DONE="done";
    private static final String EXTRA_ERROR="error";

    private static final String EXTRA_CANCELED="canceled";


    /** Start id of the intent the worker thread is handling. */
    private int startId;

    public FwUpdateService() {
        super("FwUpdateService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.putExtra(EXTRA_START_ID, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The three objects travel as Parcelable extras, and onHandleIntent reads them back under the
     * same keys.
     */
    public static void startUpdate(Context context, Connection connection,
                                   DeviceInfo deviceInfo, UpdateInfo updateInfo) {

        Intent intent = new Intent(context, FwUpdateService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_INFO, deviceInfo);
        intent.putExtra(EXTRA_UPDATE_INFO, updateInfo);
        context.startService(intent);
    }

    public static void startDownload(Context context, UpdateInfo info) {
        Intent intent = new Intent(context, FwUpdateService.class);
        intent.setAction(ACTION_DOWNLOAD_FW);
        intent.putExtra(EXTRA_UPDATE_INFO, info);
        context.startService(intent);
    }

    /**
     * Only sets a static flag for the update helper to act on; the service itself keeps running
     * here.
     */
    public static void cancelUpdate() {
        FirmwareUpdateHelper.cancelled = true;
    }

    public static void cancelDownload() {
        FirmwareDownloader.cancelled = true;
    }

    @Override
    public void onDestroy() {
        // Clears the flag whenever the service goes away, whatever point runUpdate had reached.
        updating = false;
        super.onDestroy();
    }

    private NotificationCompat.Builder buildNotification(String title, String text,
                                                         UpdateState stateNotification, boolean isOngoing) {
        return buildNotificationWithContext(title, text, stateNotification, isOngoing, this);
    }

    /**
     * Static, so callers can build the notification without a service instance. Tapping it opens
     * HomeActivity with the given state as the "state" extra, and that state is null for
     * downloads. Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of one
     * shared PendingIntent, so an older notification opens with the newest state.
     */
    public static NotificationCompat.Builder buildNotificationWithContext(String title, String text,
                                                                          UpdateState stateNotification, boolean isOngoing, Context context) {
        NotificationCompat.Builder notificationBuilder = NotificationHelper.createUpdateNotification(title, text, context);

        notificationBuilder.setOngoing(isOngoing);
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.putExtra("state", stateNotification);
        PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pi);

        return notificationBuilder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Stays 0 if the extra is missing.
            startId = intent.getIntExtra(EXTRA_START_ID, 0);

            String prepare = getString(R.string.prepare);
            if (ACTION_UPDATE.equals(action)) {
                DeviceInfo info = intent.getParcelableExtra(EXTRA_INFO);
                Connection connection = intent.getParcelableExtra(EXTRA_CONNECTION);
                UpdateInfo updateInfo = intent.getParcelableExtra(EXTRA_UPDATE_INFO);
                NotificationCompat.Builder builder = buildNotification(getString(R.string.firmware_update), prepare,
                        new UpdateState(connection, prepare, info,
                                false,
                                updateInfo,
                                UpdateState.Status.IN_PROGRESS), true);

                // Goes to the foreground before the long blocking run, which makes the service
                // less likely to be killed while the job is underway.
                NotificationHelper.startForegroundUpdate(this, builder);

                runUpdate(connection, info, updateInfo);
            } else if (ACTION_DOWNLOAD_FW.equals(action)) {
                // With a null state, tapping the notification opens HomeActivity with a null
                // "state" extra.
                NotificationCompat.Builder builder = buildNotification(
                        getString(R.string.firmware_downloading),
                        prepare,
                        null,
                        true);

                NotificationHelper.startForegroundUpdate(this, builder);

                // runDownload takes the UpdateInfo extra as a FirmwareInfo.
                runDownload(intent.getParcelableExtra(EXTRA_UPDATE_INFO));
            }
        }
    }


    /**
     * The callbacks close over the job's connection, device and update info, so every broadcast
     * and notification for the job carries the same context. onProgress mirrors each report both
     * as an IN_PROGRESS broadcast and as an ongoing notification with a progress bar.
     */
    private FirmwareUpdateHelper.Callback createUpdateListener(DeviceInfo info, Connection connection, UpdateInfo updateInfo) {
        return new FirmwareUpdateHelper.Callback() {
            @Override
            public void onProgress(ProgressNotification notificationInfo) {

                UpdateState stateNotification = new UpdateState(connection,
                        notificationInfo.getContentText(),
                        info,
                        notificationInfo.isOngoing(), updateInfo,
                        UpdateState.Status.IN_PROGRESS);

                sendStateBroadcast(stateNotification);

                NotificationCompat.Builder builder =
                        buildNotification(
                                notificationInfo.getTitle(),
                                notificationInfo.getTickerText(),
                                stateNotification,
                                true); // Для далнейшего изменения
                // уведомления

                builder.setProgress(notificationInfo.getMax(),
                        notificationInfo.getProgress(),
                        notificationInfo.isIndeterminate());
                // The sub text is set only when the report carries one.
                if (notificationInfo.hasSubText()) {
                    builder.setSubText(notificationInfo.getSubText());
                }

                NotificationHelper.showUpdateNotification(FwUpdateService.this, builder);
            }

            @Override
            public void onUpdateResult(boolean success, String message) {
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so jobs still queued go on to run.
                stopSelf(startId); // Завершаем службу

                UpdateState stateNotification = new UpdateState(connection, message, info, false, updateInfo,
                        success
                                ? UpdateState.Status.COMPLETE
                                : UpdateState.Status.ERROR);

                sendStateBroadcast(stateNotification);

                NotificationCompat.Builder builder = buildNotification(
                        getString(R.string.firmware_update),
                        message,
                        stateNotification,
                        false); // Создаем последнее уведомление
                // Auto-cancel makes the final notification disappear once the user taps it.
                builder.setAutoCancel(true);

                // Чтобы уведомление точно обновилось
                NotificationHelper.cancelUpdateNotification(FwUpdateService.this);
                NotificationHelper.showUpdateNotification(FwUpdateService.this,
                        builder);

            }
        };
    }

    /**
     * Blocks through the download and then checks the file's checksum. A mismatch is reported as
     * an error, UpdateException as a user cancel and UpdateException2 as a failure, and each of
     * these outcomes sends one final broadcast on the download action.
     */
    private void runDownload(FirmwareInfo info) {
        FirmwareDownloader downloader = new FirmwareDownloader();

        // onDownloadProgress returns false once the cancel flag is set.
        FirmwareDownloader.ProgressListener listener = this::onDownloadProgress;
        try {
            downloader.downloadFirmware(info, this, listener);
            if (downloader.matchesChecksum(this, info.getChecksum())) {
                sendDoneBroadcast();
            } else {
                sendErrorBroadcast();
            }
        } catch (UpdateException ignore) {
            sendCancelledBroadcast();
            AppLog.logVerbose(TAG, "Download cancelled by user");
        } catch (UpdateException2 e) {
            sendErrorBroadcast();
            AppLog.logErrorWithCause(TAG, "Download failed", e);
        }
    }

    /**
     * Periodic update checks are paused for the duration and rescheduled afterwards, on success,
     * failure or cancel alike, while background checking is on.
     */
    private void runUpdate(Connection connection, DeviceInfo deviceInfo, UpdateInfo item) {
        CheckUpdateService.cancelAll(this);

        // Set only after the periodic checks are cancelled, and cleared after both the success
        // path and the handled failure paths.
        updating = true;
        FirmwareUpdateHelper.Callback listener = createUpdateListener(deviceInfo,
                connection, item);
        FirmwareUpdateHelper updater;
        // A FirmwareInfo goes to LocalUpdateHelper; any other UpdateInfo is cast to
        // RemoteUpdateInfo for RemoteUpdateHelper.
        if (item instanceof FirmwareInfo) {
            updater = new LocalUpdateHelper(this, connection, (FirmwareInfo) item, deviceInfo, listener);
        } else {
            updater = new RemoteUpdateHelper(this, connection, (RemoteUpdateInfo) item,
                    deviceInfo, listener);
        }
        // UpdateException2 must stay caught before UpdateException, since the later handler
        // treats its case as a user cancel.
        try {
            // An IN_PROGRESS state goes out before the blocking startUpdate, so listeners see the
            // job begin before any progress report.
            sendStateBroadcast(new UpdateState(connection,
                    getString(R.string.update_prepare),
                    deviceInfo,
                    false,
                    item,
                    UpdateState.Status.IN_PROGRESS));
            updater.startUpdate();
        } catch (UpdateException2 e) {
            // stopForeground(true) also removes the ongoing notification before the error
            // notification is posted.
            stopForeground(true);
            updater.detach();

            Intent intent = new Intent(this, HomeActivity.class);

            UpdateState stateNotification = new UpdateState(
                    connection,
                    e.getMessage(),
                    deviceInfo,
                    false,
                    item,
                    UpdateState.Status.ERROR);
            intent.putExtra("state", stateNotification);

            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = buildNotification(getString(R.string.update_error),
                    e.getMessage(), stateNotification, false);

            builder.setContentIntent(pi);
            builder.setAutoCancel(true);

            NotificationHelper.cancelUpdateNotification(this);
            NotificationHelper.showUpdateNotification(this, builder);

            sendStateBroadcast(stateNotification); // Чтобы сработал обработчик изменения состояния!

            AppLog.logErrorWithCause(TAG, "Update error", e);
        } catch (UpdateException e) {
            // A cancel leaves no notification behind: the ongoing one is removed and none is
            // posted, only a CANCELLED broadcast is sent.
            stopForeground(true);
            updater.detach();
            sendStateBroadcast(new UpdateState(connection, getString(R.string.update_canceled),
                    deviceInfo, false, item, UpdateState.Status.CANCELLED));
            NotificationHelper.cancelUpdateNotification(this);
            AppLog.logVerbose(TAG, "Update cancelled by user");
        }
        // Reached on success and after either handled exception, so clearing the flag and
        // rescheduling follow all three outcomes.
        updating = false;

        if (Prefs.isBackgroundCheck(this)) {
            CheckUpdateService.scheduleDefault(this);
        }
    }

    /**
     * Each report rebuilds the ongoing notification and sends a progress broadcast. With a
     * percentage the bar is determinate out of 100; for example, 42 gives setProgress(100, 42,
     * false) and a sub text built from 42. Without one, only the downloaded megabytes are shown
     * and no bar is set. The return value tells the downloader whether to continue.
     */
    private boolean onDownloadProgress(UsageLevel usage) {
        if (!FirmwareDownloader.cancelled) {
            NotificationCompat.Builder builder = buildNotification(
                    getString(R.string.firmware_update),
                    getString(R.string.firmware_downloading),
                    null, true);
            String statusNotification;
            if (usage.hasPercent()) {
                int percents = usage.getPercent();
                builder.setProgress(100, percents, false);
                builder.setSubText(getString(R.string.percents, percents));
                statusNotification = getString(R.string.downloaded_percents,
                        usage.getPercent());
            } else {
                builder.setSubText(getString(R.string.megabytes,
                        usage.formatMegabytes()));
                statusNotification = getString(R.string.downloaded_megabytes,
                        usage.formatMegabytes());
            }
            sendProgressBroadcast(statusNotification, usage);
            NotificationHelper.showUpdateNotification(this, builder);
        }
        return !FirmwareDownloader.cancelled;
    }

    /**
     * Receivers tell the outcomes apart by extras: progress has done=false, completion done=true,
     * failure an error string and cancel canceled=true.
     */
    private void sendDoneBroadcast() {
        Intent intent = new Intent(ACTION_DOWN);
        intent.putExtra(EXTRA_DONE, true);
        FwUpdateService.this.sendBroadcast(intent);
    }

    private void sendErrorBroadcast() {
        Intent intent = new Intent(ACTION_DOWN);
        intent.putExtra(EXTRA_ERROR, getString(R.string.error_fw_download));
        FwUpdateService.this.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast() {
        Intent intent = new Intent(ACTION_DOWN);
        intent.putExtra(EXTRA_CANCELED, true);
        FwUpdateService.this.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String status, UsageLevel level) {
        Intent intent = new Intent(ACTION_DOWN);
        intent.putExtra("status", status);
        // The UsageLevel itself goes under "percents", whether or not it holds a percentage.
        intent.putExtra("percents", level);
        intent.putExtra(EXTRA_DONE, false);
        FwUpdateService.this.sendBroadcast(intent);
    }

    /**
     * Every install state change goes out here on ACTION_UP, with the UpdateState under "state",
     * the same key the notification intents use for HomeActivity.
     */
    private void sendStateBroadcast(UpdateState stateNotification) {
        Intent intent = new Intent(ACTION_UP);
        intent.putExtra("state", stateNotification);
        FwUpdateService.this.sendBroadcast(intent);
    }

}
