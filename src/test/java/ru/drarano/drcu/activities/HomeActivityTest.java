/*
 * Checks HomeActivity's start-up and its switching between connection types. It also provides
 * runLooper, which the other activity tests import. launch() resolves the launcher activity from
 * the manifest and starts it. choose() plays the ConnectionTypeActivity that the home screen
 * starts for a result, then hands its answer back by hand. The main test connects by IP to a
 * StandInRouter, switches to direct Wi-Fi, then switches back to IP through IpAddressActivity. The
 * last test calls HomeViewModel directly to reach the Wi-Fi mismatch dialog.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.drarano.drcu.R;
import ru.drarano.drcu.connection.WifiConnection;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.homeactivity.dialogs.PermissionRationaleDialog;
import ru.drarano.drcu.homeactivity.dialogs.WifiMismatchDialog;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.DeviceInfo;
import standin.StandInRouter;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Idles the main looper again and again for the given wall-clock time, sleeping 20 ms between
     * passes. Work that background threads post gets run on a later pass; 500 ms gives about 25
     * passes.
     */
    static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Finds the activity the manifest marks as the launcher and checks that it is HomeActivity. It
     * then starts that activity with the launcher intent, as a tap on the app icon would.
     */
    private HomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), name);
        return Robolectric.buildActivity(HomeActivity.class, launcher.setClassName(app, name)).setup().get();
    }

    /**
     * Dialogs live in the fragment manager, so this searches the fragment list for an instance of
     * the given class.
     */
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
        RouterConnectTest.forgetEarlierApplications();
        HomeActivity activity = launch();
        runLooper(1500);
        // With location permission not granted, the rationale dialog appears within about 1.5 s of
        // launch.
        assertTrue(shows(activity, PermissionRationaleDialog.class));
    }

    /** A row of the list, scrolled into view: the screen here is too small for both types. */
    private static View row(RecyclerView recycler, int position) throws InterruptedException {
        recycler.scrollToPosition(position);
        runLooper(100);
        // The scroll and the looper run above must come first; before them, the holder for an
        // off-screen row is null.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses a type on the connection-type screen the home screen started, and hands its answer back. */
    private static void choose(HomeActivity home, int position) throws InterruptedException {
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ConnectionTypeActivity.class.getName(), started.getComponent().getClassName());
        ConnectionTypeActivity types = Robolectric.buildActivity(ConnectionTypeActivity.class, started).setup().get();
        RecyclerView recycler = types.findViewById(R.id.recycler);
        // Only two types exist, at positions 0 and 1, so the current type is the other row.
        // Choosing 0 expects row 1 to be checked.
        assertTrue(((RadioButton) row(recycler, 1 - position).findViewById(R.id.radio)).isChecked());
        row(recycler, position).performClick();
        // Robolectric does not deliver the result on its own: the test finishes the screen and
        // passes its result code and intent to the home screen.
        types.finish();
        shadowOf(home).receiveResult(started, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    }

    @Test
    public void connectionSettingsGoFromIpToWifiAndBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        StandInRouter router = RouterConnectTest.startRouter(app, "somov3");
        try {
            HomeActivity home = launch();
            View info = home.findViewById(R.id.device_info);
            // A visible device-info panel means the IP connection to the router is up; the test
            // allows up to 20 s.
            RouterConnectTest.waitFor(() -> info.getVisibility() == View.VISIBLE, 20000);
            // the router's only account names itself in the drawer's header
            RouterConnectTest.waitFor(() -> "admin".contentEquals(((TextView) home.findViewById(R.id.tv_device_user)).getText()), 5000);

            home.findViewById(R.id.button_service).performClick();
            choose(home, 0); // Direct Wi-Fi
            // With no Wi-Fi joined, Direct Wi-Fi leaves the subtitle at "not connected", hides the
            // device info and relabels the bottom button as select device.
            RouterConnectTest.waitFor(() -> app.getString(R.string.wi_fi_not_connected).contentEquals(home.toolbar.getSubtitle()), 5000);
            assertEquals(View.GONE, info.getVisibility());
            assertEquals(app.getString(R.string.select_device), ((TextView) home.findViewById(R.id.button_bottom)).getText().toString());

            runLooper(1600); // the buttons take one click in 1.5 s
            home.findViewById(R.id.button_bottom).performClick();
            choose(home, 1); // IP, whose address is asked for next
            Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
            IpAddressActivity address = Robolectric.buildActivity(IpAddressActivity.class, started).setup().get();
            ((TextView) address.findViewById(R.id.ip_address_edit)).setText("127.0.0.1:" + router.port());
            address.findViewById(R.id.ip_address_connect).performClick();
            RouterConnectTest.waitFor(address::isFinishing, 5000);
            // Only the result code is handed back, with no data intent.
            shadowOf(home).receiveResult(started, shadowOf(address).getResultCode(), null);
            RouterConnectTest.waitFor(() -> info.getVisibility() == View.VISIBLE, 20000);
            // After the switch back, the subtitle shows the connection type and the full address.
            assertEquals("IP connection http://127.0.0.1:" + router.port(), String.valueOf(home.toolbar.getSubtitle()));
        } finally {
            router.stop();
            DeviceConnector.disconnect();
        }
    }

    @Test
    public void aWifiThatCannotBeJoinedShowsTheMismatch() throws Exception {
        // The view model is built directly, with a device record that is mostly nulls. Connecting
        // to RouterNet here cannot succeed, and within 3 s the dialog LiveData holds a
        // WifiMismatchDialog.
        HomeViewModel model = new HomeViewModel(app);
        DeviceInfo device = new DeviceInfo("Router", "1.0.0", "R1", DeviceConnector.DeviceModel.SOMOV3,
                "00:11:22:33:44:55", null, null, null, null, null, null, 0, false);
        model.connectToWiFiOrShowMismatch(new WifiConnection("RouterNet", "http"), device);
        long end = System.currentTimeMillis() + 3000;
        while (model.getDialogLiveData().getValue() == null && System.currentTimeMillis() < end) {
            runLooper(50);
        }
        assertTrue(model.getDialogLiveData().getValue().getDialog() instanceof WifiMismatchDialog);
    }
}
