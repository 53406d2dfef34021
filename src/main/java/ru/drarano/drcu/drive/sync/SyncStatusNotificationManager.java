/*
 * Tracks the current Drive sync status and mirrors it to an optional listener and to a
 * notification. setStatus records the status, notifies the listener and redraws the notification,
 * while updateNotification only redraws progress. A SYNCING update puts the registered service in
 * the foreground, so setService must be called first.
 */
package ru.drarano.drcu.drive.sync;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.NotificationHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.activities.BackupRestoreActivity;

public class SyncStatusNotificationManager {
  private final Context context;
  private Service       service;
  private SyncStatusListener listener;
  private SyncStatus    status = SyncStatus.COMPLETED;

  public enum SyncStatus {
    CHECK_INET,
    SYNCING,
    COMPLETED,
    COMPLETED_ERROR;

    /**
     * Progress lives on the enum constant itself, so a value set through setProgress is seen by
     * every holder of that constant until set again; for COMPLETED_ERROR it holds a string
     * resource id, not a percentage.
     */
    private int progress;

    public int getProgress() {
      return progress;
    }

    public SyncStatus setProgress(int progress) {
      this.progress = progress;
      return this;
    }
  }

  public interface SyncStatusListener {
    void onStatusChanged(SyncStatus status);
  }

  public SyncStatusNotificationManager(Context context) {
    this.context = context;
  }

  private PendingIntent buildContentIntent() {
    Intent notificationIntent = new Intent(context, BackupRestoreActivity.class);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addParentStack(BackupRestoreActivity.class);
    stackBuilder.addNextIntent(notificationIntent);

    // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras on
    // each rebuild.
    return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void reset() {
    this.status = SyncStatus.COMPLETED.setProgress(0);
    NotificationHelper.cancelSyncErrorNotification(context);
  }

  public SyncStatus getStatus() {
    return status;
  }

  public void removeListener() {
    AppLog.logVerbose("SyncStatusNotificationManager", "Remove sync listener");
    this.listener = null;
  }

  public void setListener(SyncStatusListener listener) {
    AppLog.logVerbose("SyncStatusNotificationManager", "Set sync listener");
    this.listener = listener;
  }

  void setService(Service service) {
    this.service = service;
  }

  public void setStatus(SyncStatus status) {
    this.status = status;
    if (listener != null) {
      AppLog.logVerbose("SyncStatusNotificationManager", "onStatusChanged " + status.name());
      listener.onStatusChanged(status);
    }
    // A SYNCING status set here shows an empty bar until updateNotification passes a real
    // percentage.
    updateNotification(status, 0);
  }

  void updateNotification(SyncStatus status, int progress) {
    // CHECK_INET has no case, so setting it leaves the notification as it was.
    switch (status) {
      case SYNCING:
        NotificationCompat.Builder builder = NotificationHelper.createSyncStatusNotification(this.context, this.context.getString(R.string.syncing));
        // A max of 100 makes progress a percentage, e.g. 40 fills two fifths of the bar and shows
        // as the percents text.
        builder.setProgress(100, progress, false);
        builder.setSubText(this.context.getString(R.string.percents, progress));
        builder.setOngoing(true);
        NotificationHelper.startForegroundSyncError(this.service, builder);
        break;
      case COMPLETED:
        NotificationHelper.cancelSyncErrorNotification(this.context);
        break;
      case COMPLETED_ERROR:
        NotificationCompat.Builder errorBuilder = NotificationHelper.createSyncErrorNotification(this.context, this.context.getString(R.string.sync_error));
        errorBuilder.setProgress(0,0, false);
        errorBuilder.setOngoing(false);
        errorBuilder.setContentIntent(buildContentIntent());
        NotificationHelper.showSyncErrorNotification(this.context, errorBuilder);
        break;
    }
  }
}
