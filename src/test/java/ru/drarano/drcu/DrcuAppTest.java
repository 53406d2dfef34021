/*
 * Runs under Robolectric, which builds the application object named in the manifest. The test
 * checks that this object is a DrcuApp and that its start work has already run by the time the
 * context is available. It checks that four notification channels exist and that a CrashReporter
 * is the default uncaught exception handler. It also checks that getSyncStatusManager returns one
 * non-null instance on repeated calls.
 */
package ru.drarano.drcu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrcuAppTest {

    @Test
    public void startsFromTheManifestAndDoesItsStartWork() {
        Context context = ApplicationProvider.getApplicationContext();
        // Fails if the manifest names a different application class.
        assertTrue(context instanceof DrcuApp);
        DrcuApp app = (DrcuApp) context;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String channel : new String[] {NotificationHelper.CHANNEL_CHECK, NotificationHelper.CHANNEL_UPDATE,
                NotificationHelper.CHANNEL_SYNC_ERROR, NotificationHelper.CHANNEL_SYNC_STATUS}) {
            // The channel id is the failure message, so a failure shows which channel is missing.
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertNotNull(app.getSyncStatusManager());
        // assertSame, not assertEquals: repeated calls must return the same object, not a new one.
        assertSame(app.getSyncStatusManager(), app.getSyncStatusManager());
    }
}
