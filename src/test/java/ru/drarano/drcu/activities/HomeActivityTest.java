package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.WifiConnection;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.homeactivity.dialogs.PermissionRationaleDialog;
import ru.drarano.drcu.homeactivity.dialogs.WifiMismatchDialog;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private HomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), name);
        return Robolectric.buildActivity(HomeActivity.class, launcher.setClassName(app, name)).setup().get();
    }

    private static boolean shows(HomeActivity activity, Class<?> dialog) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (dialog.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDeniedLocationPermissionAsksForItOverWifi() throws Exception {
        HomeActivity activity = launch();
        runLooper(1500);
        assertTrue(shows(activity, PermissionRationaleDialog.class));
    }

    @Test
    public void theIpChoiceMadeOnConnectionTypeReachesTheScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DeviceDatabaseHelper.getInstance(app).insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.1", port));
        HomeActivity activity = launch();
        runLooper(1500);
        assertFalse(String.valueOf(activity.toolbar.getSubtitle()).contains("127.0.0.1"));

        activity.openConnectionSettings(Connection.ConnectionType.WIFI_CONNECTION);
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ConnectionTypeActivity.class.getName(), started.getComponent().getClassName());
        shadow.receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("connType", Connection.ConnectionType.IP_CONNECTION));
        runLooper(3000);

        assertEquals("IP connection http://127.0.0.1:" + port, String.valueOf(activity.toolbar.getSubtitle()));
    }

    @Test
    public void aWifiThatCannotBeJoinedShowsTheMismatch() throws Exception {
        HomeViewModel model = new HomeViewModel(app);
        DeviceInfo device = new DeviceInfo("Router", "1.0.0", "R1", DeviceConnector.DeviceModel.SOMOV3,
                "00:11:22:33:44:55", null, null, null, null, null, null, 0, false);
        model.connectToWiFiOrShowMismatch(new WifiConnection("RouterNet", "http"), device);
        long end = System.currentTimeMillis() + 3000;
        while (model.getDialogLiveData().getValue() == null && System.currentTimeMillis() < end) {
            runLooper(50);
        }
        assertTrue(model.getDialogLiveData().getValue().getFragmentManager() instanceof WifiMismatchDialog);
    }
}
