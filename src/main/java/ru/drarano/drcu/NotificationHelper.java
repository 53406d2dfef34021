/*
 * Registers the app's notification channels and builds, posts, cancels and promotes notifications
 * for the check, update and sync-error kinds. Builders come from one private factory that sets
 * channel, icon, title and text. Callers may add more settings before passing the builder to a
 * show or startForeground method, which builds it and posts it under the fixed id of its kind.
 * createNotificationChannels registers the four channel ids the builders name.
 */
package ru.drarano.drcu;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Channel ids shared by the builders below and createNotificationChannels.
     */
    public static final String CHANNEL_CHECK = "check_str";
    public static final String CHANNEL_UPDATE = "update_str";
    public static final String CHANNEL_SYNC_ERROR = "sync_error_channel";
    public static final String CHANNEL_SYNC_STATUS = "syn_status_channel";

    /**
     * One fixed id per kind: posting again under the same id replaces the notification already
     * shown, and cancel removes it.
     */
    private static final int NOTIFICATION_ID_CHECK = 1897423;
    public static final int NOTIFICATION_ID_UPDATE = 5483122;
    public static final int NOTIFICATION_ID_SYNC_ERROR = 9849994;

    /**
     * Returns the builder unbuilt so callers can add further settings before it is shown; text may
     * be null, as the sync builders pass.
     */
    private static NotificationCompat.Builder buildNotification(
            String title,
            String text,
            int smallIcon,
            Context context,
            String channel
    ) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        return builder;
    }

    public static NotificationCompat.Builder createSyncErrorNotification(Context context, String title) {
        return buildNotification(title, null, R.drawable.device_generic_new, context, CHANNEL_SYNC_ERROR);
    }

    public static NotificationCompat.Builder createSyncStatusNotification(Context context, String title) {
        return buildNotification(title, null, R.drawable.device_generic_new, context, CHANNEL_SYNC_STATUS);
    }

    public static NotificationCompat.Builder createUpdateNotification(
            String title,
            String text,
            Context context
    ) {
        return buildNotification(title, text, R.drawable.device_generic_new, context, CHANNEL_UPDATE);
    }

    public static NotificationCompat.Builder createCheckNotification(
            String title,
            String text,
            Context context
    ) {
        return buildNotification(title, text, R.drawable.device_generic_new, context, CHANNEL_CHECK);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void cancelSyncErrorNotification(Context context) {
        getNotificationManager(context).cancel(NOTIFICATION_ID_SYNC_ERROR);
    }

    public static void cancelUpdateNotification(Context context) {
        getNotificationManager(context).cancel(NOTIFICATION_ID_UPDATE);
    }


    public static void cancelCheckNotification(Context context) {
        getNotificationManager(context).cancel(NOTIFICATION_ID_CHECK);
    }

    static void createNotificationChannels(Context context) {
        // Channels exist only from Android 8.0 (API 26), so earlier versions need nothing here.
        // Creating a channel whose id is already registered adds no duplicate, so calling this
        // again is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = getNotificationManager(context);
        // Check notifications get default importance; the update and both sync channels get low
        // importance, which shows them without sound.
        notificationManager.createNotificationChannel(
                new NotificationChannel(
                        CHANNEL_CHECK,
                        context.getString(R.string.notification_channel_check_name),
                        NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(
                new NotificationChannel(
                        CHANNEL_UPDATE,
                        context.getString(R.string.firmware_update),
                        NotificationManager.IMPORTANCE_LOW));
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_SYNC_ERROR,
                        context.getString(R.string.notification_sync_errors),
                        NotificationManager.IMPORTANCE_LOW));
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_SYNC_STATUS,
                        context.getString(R.string.notification_sync_status),
                        NotificationManager.IMPORTANCE_LOW));
    }

    public static void showSyncErrorNotification(Context context, NotificationCompat.Builder builder) {
        getNotificationManager(context).notify(NOTIFICATION_ID_SYNC_ERROR, builder.build());
    }

    public static void showUpdateNotification(Context context, NotificationCompat.Builder builder) {
        getNotificationManager(context).notify(NOTIFICATION_ID_UPDATE, builder.build());
    }

    public static void showCheckNotification(Context context, NotificationCompat.Builder builder) {
        getNotificationManager(context).notify(NOTIFICATION_ID_CHECK, builder.build());
    }

    public static void startForegroundSyncError(Service context, NotificationCompat.Builder notification) {
        // Uses the sync-error id, so a later showSyncErrorNotification updates this foreground
        // notification in place.
        context.startForeground(NOTIFICATION_ID_SYNC_ERROR, notification.build());
    }

    public static void startForegroundUpdate(IntentService context, NotificationCompat.Builder notification) {
        // Shares the update id with showUpdateNotification and cancelUpdateNotification in the
        // same way.
        context.startForeground(NOTIFICATION_ID_UPDATE, notification.build());
    }
}
