package ru.drarano.drcu;

import android.app.Application;

import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager;
import ru.drarano.drcu.prefs.Prefs;

/**
 * The application: starts crash logging, the notification channels and logging, and holds the
 * one sync status manager that the sync adapter and the screens share.
 */
public class DrcuApp extends Application {

    private SyncStatusNotificationManager syncStatusManager;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.install();
        NotificationHelper.createNotificationChannels(this);
        AppLog.loggingEnabled = Prefs.isLogEnabled(this);
        syncStatusManager = new SyncStatusNotificationManager(getApplicationContext());
    }

    public SyncStatusNotificationManager getSyncStatusManager() {
        return syncStatusManager;
    }
}
