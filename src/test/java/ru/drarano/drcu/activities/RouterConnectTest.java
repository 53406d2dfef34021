/*
 * Robolectric tests that run the home screen's connection against a local StandInRouter of each
 * firmware family, then check what the view model and activities show. startRouter clears two
 * static singletons, starts the router, disconnects DeviceConnector and stores the address as the
 * current IP connection, so it must run before any HomeViewModel or HomeActivity is built. waitFor
 * drives the main looper in 50 ms slices until a condition holds or time runs out, then asserts
 * it. Tests change the router's mutable state() between steps to steer what the app sees next, and
 * stopRouter ends the router and the connection after each test.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.drarano.drcu.R;
import ru.drarano.drcu.Start;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.ConfigListener;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.homeactivity.buttons.ChangeNamePassword;
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin;
import ru.drarano.drcu.homeactivity.buttons.DeviceSummary;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.prefs.Prefs;
import standin.StandInRouter;

/** The home screen's connect pass against the stand-in router, one family at a time. */
@RunWith(RobolectricTestRunner.class)
public class RouterConnectTest {

    /**
     * Each test gets a new application, which is why startRouter clears the static caches that
     * would still hold an earlier one.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Set by the instance form of startRouter so stopRouter can stop it; it stays null in tests
     * that never start a router.
     */
    private StandInRouter router;

    /**
     * Polls condition and runs queued main-looper work in 50 ms slices between checks, so results
     * posted back to the main thread get delivered; a condition that is already true returns
     * without running the looper.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            HomeActivityTest.runLooper(50);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning, and
        // a condition that became true in the last slice still passes.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The database helper and the view-model factory keep the first test's application in static
     * fields: each test starts from its own.
     */
    static void forgetEarlierApplications() throws Exception {
        // Both fields are static, so set is called with a null target; once they are null, the
        // next getInstance call builds a new helper or factory for the current application.
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {DeviceDatabaseHelper.class.getDeclaredField("instance"),
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Puts the phone on the Wi-Fi network ssid, as the system reports a completed connection. */
    static android.net.wifi.WifiManager joinWifi(Application app, String ssid) {
        android.net.wifi.WifiManager wifi = app.getSystemService(android.net.wifi.WifiManager.class);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        // COMPLETED marks the association as finished, and network id 1 keeps it apart from -1,
        // which means no network.
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        // Stored on the shadow so that getConnectionInfo returns this info to app code that asks
        // the WifiManager.
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    /** Starts the stand-in and points the app at it as its IP-address setting does. */
    static StandInRouter startRouter(Application app, String family) throws Exception {
        // Must come before getInstance below, or the helper would still write to an earlier test's
        // database.
        forgetEarlierApplications();
        // somov2 gets port 80, the same port aSomov2RouterStartsAnUpdateOnlyWhenItHasOne builds
        // its ServerAddress with; every other family takes a port from Start.freePort.
        int port = "somov2".equals(family) ? 80 : Start.freePort();
        StandInRouter router = new StandInRouter(family, port);
        router.start();
        // Drops any connection a previous test left, so the next connect pass starts from none.
        DeviceConnector.disconnect();
        Prefs.setCurrentConnection(app, Connection.ConnectionType.IP_CONNECTION);
        // Stored without a MAC, as a typed IP address would be; together with IP_CONNECTION this
        // is the address the app's connect pass uses.
        DeviceDatabaseHelper.getInstance(app).insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.1", port));
        return router;
    }

    /**
     * Instance form that also keeps the router in the field for stopRouter.
     */
    StandInRouter startRouter(String family) throws Exception {
        return router = startRouter(app, family);
    }

    /**
     * Runs after every test, failed ones included; disconnect runs even when no router was
     * started.
     */
    @After
    public void stopRouter() {
        if (router != null) {
            router.stop();
        }
        DeviceConnector.disconnect();
    }

    /**
     * Shared first half of the identify tests: starts family, offers update 1.0.1, runs restartAll
     * on a new HomeViewModel, waits up to 15 s for device info, then checks that the name and
     * firmware version came from the router's state.
     */
    private HomeViewModel connect(String family) throws Exception {
        startRouter(family);
        // Set before restartAll so that the first pass already sees an update.
        router.state().updateVersion = "1.0.1";
        // Built with new, outside any ViewModelStore, unlike keepsTheNewerWebInterfaceVersion.
        HomeViewModel model = new HomeViewModel(app);
        model.restartAll();
        waitFor(() -> {
            DeviceSummary summary = model.getDeviceLiveData().getValue();
            return summary != null && summary.getDeviceInfo() != null;
        }, 15000);
        assertEquals(router.state().modelName, model.getDeviceLiveData().getValue().getDeviceInfo().getName());
        assertEquals(router.state().version, model.getDeviceLiveData().getValue().getDeviceInfo().getVersion());
        return model;
    }

    @Test
    public void identifiesASomov3RouterAndLogsIn() throws Exception {
        // After identification the state reaches DeviceLogin, whose update info carries the 1.0.1
        // set in connect.
        HomeViewModel model = connect("somov3");
        waitFor(() -> model.getStateLiveData().getValue() instanceof DeviceLogin, 15000);
        assertEquals("1.0.1", ((DeviceLogin) model.getStateLiveData().getValue()).getUpdateInfo().getVersion());
        // Clients arrive after login, so a second wait is needed before the client and Wi-Fi
        // counts are compared with the router's lists.
        waitFor(() -> model.getClientsLiveData().getValue() != null, 15000);
        assertEquals(router.state().clients.size(), model.getClientsLiveData().getValue().size());
        assertEquals(router.state().wifi.size(), model.getWifiNetworksLiveData().getValue().size());
    }

    @Test
    public void identifiesADsysinitRouter() throws Exception {
        // For dsysinit and somov2 only identification is checked; connect holds all their
        // assertions.
        connect("dsysinit");
    }

    @Test
    public void identifiesASomov2Router() throws Exception {
        connect("somov2");
    }

    /** The web interface version kept is the newer of the router's and the app's own (1.1.0). */
    @Test
    public void keepsTheNewerWebInterfaceVersion() throws Exception {
        startRouter("somov3");
        for (String routerUi : new String[] {"1.0.10", "1.1"}) { // older by its patch; too few parts to compare
            router.state().uiVersion = routerUi;
            // Disconnecting before each pass makes the new model identify the router afresh and
            // read the changed uiVersion.
            DeviceConnector.disconnect();
            androidx.lifecycle.ViewModelStore store = new androidx.lifecycle.ViewModelStore();
            // Made through the factory with its own store, so store.clear below can end this
            // model; the factory's static instance was reset by startRouter.
            HomeViewModel model = new ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(HomeViewModel.class);
            model.restartAll();
            waitFor(() -> model.getStateLiveData().getValue() instanceof DeviceLogin, 15000);
            // The router's value is passed as the failure message, so a failing case names itself;
            // both 1.0.10 and 1.1 must end as 1.1.0.
            assertEquals(routerUi, "1.1.0", model.getDeviceLiveData().getValue().getDeviceInfo().getUiVersion());
            store.clear(); // ends its polling before the next model, or the next test, connects
        }
    }

    /** The firmware update's start, as the update asks for it: refused while the router has none. */
    @Test
    public void aSomov2RouterStartsAnUpdateOnlyWhenItHasOne() throws Exception {
        startRouter("somov2");
        // Port 80 matches the port startRouter gives somov2.
        ServerAddress address = new ServerAddress("http", "127.0.0.1", 80);
        // No view model here: the result of query(address) goes to createAuthenticator together
        // with the same address, and the listener then logs in as admin.
        ConfigListener start = DeviceConnector.createAuthenticator(DeviceConnector.query(address), address);
        start.setCredentials("admin", router.state().adminPassword);
        // No update version is set yet, so startUpdate(300) returns false; after 1.0.1 is set on
        // the same router the same call returns true.
        assertFalse(start.startUpdate(300));
        router.state().updateVersion = "1.0.1";
        assertTrue(start.startUpdate(300));
    }

    @Test
    public void anUnreachableUpdateServerOverWifiAsksForAnotherNetwork() throws Exception {
        router = startRouter("somov2");
        // Points the router's update server at a port from Start.freePort, where this test starts
        // nothing.
        router.state().updateServer = "127.0.0.1:" + Start.freePort();
        // Wi-Fi mode instead of IP: the permission and high-accuracy location mode let the current
        // network be read, and the DHCP gateway below leads back to the local router.
        Prefs.setCurrentConnection(app, Connection.ConnectionType.WIFI_CONNECTION);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        android.net.wifi.WifiManager wifi = joinWifi(app, "RouterNet");
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, in the byte order DhcpInfo uses
        shadowOf(wifi).setDhcpInfo(dhcp);

        HomeViewModel model = new HomeViewModel(app);
        model.restartAll();
        // Waits up to 20 s, longer than the 15 s identify waits, because the dialog can appear
        // only after the update server attempt fails.
        waitFor(() -> model.getDialogLiveData().getValue() != null, 20000);
        assertTrue(model.getDialogLiveData().getValue().getDialog()
                instanceof ru.drarano.drcu.homeactivity.dialogs.ServerUnavailableDialog);
    }

    /**
     * Reads the state of the HomeViewModel scoped to this activity, the same instance the activity
     * itself uses.
     */
    private static Object state(HomeActivity home) {
        return new ViewModelProvider(home).get(HomeViewModel.class).getStateLiveData().getValue();
    }

    /** Waits for "Authorization needed", opens the login with the top button and types the password. */
    private static void logIn(HomeActivity home, String user, String password) throws InterruptedException {
        // ChangeNamePassword is the state whose top button opens the login.
        waitFor(() -> state(home) instanceof ChangeNamePassword, 20000);
        assertEquals(home.getString(R.string.change_name_password), ((TextView) home.findViewById(R.id.button_top)).getText().toString());
        HomeActivityTest.runLooper(1600); // the buttons take one click in 1.5 s
        home.findViewById(R.id.button_top).performClick();
        // Lets the dialog fragment be added before it is looked up by its tag.
        HomeActivityTest.runLooper(100);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("login_dialog")).getDialog();
        // The login field must already hold the expected user; only the password is typed.
        assertEquals(user, ((EditText) dialog.findViewById(R.id.login_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits up to 20 s for DeviceLogin and returns the name of its user.
     */
    private static String loggedInUser(HomeActivity home) throws InterruptedException {
        waitFor(() -> state(home) instanceof DeviceLogin, 20000);
        return ((DeviceLogin) state(home)).getUser().getUsername();
    }

    @Test
    public void aDsysinitRouterLogsInFromTheHomeScreenAndSwitchesUsers() throws Exception {
        startRouter("dsysinit");
        // A second account, so the header switcher has two entries later.
        router.state().users.put("guest", "guestpass");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        logIn(home, "admin", "admin");
        assertEquals("admin", loggedInUser(home));
        // Waits until the clients count label reads 3, before the firmware label and the tiles are
        // checked.
        waitFor(() -> "3".contentEquals(((TextView) home.findViewById(R.id.client_count_text)).getText()), 20000);
        assertEquals(router.state().version, ((TextView) home.findViewById(R.id.firmware_ver)).getText().toString());
        home.findViewById(R.id.clients_container).performClick();
        // getNextStartedActivity takes each intent off the shadow's queue, so the second check
        // sees only the Wi-Fi tile's launch.
        assertEquals(ClientsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.wifi_container).performClick();
        assertEquals(ShareWiFiActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // a new pass logs in with the stored password
        new ViewModelProvider(home).get(HomeViewModel.class).restartAll();
        // Gives restartAll's work a start; the user must come back as admin without the login
        // dialog being used.
        HomeActivityTest.runLooper(200);
        assertEquals("admin", loggedInUser(home));

        // the header's switcher lists both users; the other one logs in through the login
        TextView user = home.findViewById(R.id.tv_device_user);
        waitFor(() -> "admin".contentEquals(user.getText()), 5000);
        user.performClick();
        // The popup opened by the tap; item 1 is passed straight to its listener, and that user
        // must then log in through the dialog.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        logIn(home, "guest", "guestpass");
        assertEquals("guest", loggedInUser(home));
    }

    @Test
    public void aWrongPasswordComesBackToTheLoginAndTheRightOneLogsIn() throws Exception {
        startRouter("somov3");
        // The router now expects changed, so the first login with wrong must be refused.
        router.state().adminPassword = "changed";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        java.util.List<Object> states = new java.util.ArrayList<>();
        // observeForever records every state, so the wait below can tell a new ChangeNamePassword
        // from the one shown before the login.
        new ViewModelProvider(home).get(HomeViewModel.class).getStateLiveData().observeForever(states::add);
        logIn(home, "admin", "wrong");
        int before = states.size();
        // More than one new state must follow the failed login, and the current one must be
        // ChangeNamePassword again with the authorization message.
        waitFor(() -> states.size() > before + 1 && state(home) instanceof ChangeNamePassword, 20000);
        assertEquals(home.getString(R.string.authorization_needed), ((TextView) home.findViewById(R.id.message_text)).getText().toString());
        logIn(home, "admin", "changed");
        assertEquals("admin", loggedInUser(home));
    }

    @Test
    public void theIpAddressScreenAddsRefusesAndDeletes() throws Exception {
        // Needs no router: only the screen's input checks and its stored address list are used.
        Activity activity = Robolectric.buildActivity(IpAddressActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.ip_address_edit);
        View connect = activity.findViewById(R.id.ip_address_connect);

        connect.performClick();
        assertEquals(app.getString(R.string.ip_address_retrieve_failed), String.valueOf(edit.getError()));
        edit.setText("127.0.0.1:http");
        connect.performClick();
        assertNotNull(edit.getError());
        assertFalse(activity.isFinishing());

        // A valid address finishes with RESULT_OK and is saved as the last connection, with port
        // 8081.
        edit.setText("127.0.0.1:8081");
        connect.performClick();
        waitFor(activity::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8081, DeviceDatabaseHelper.getInstance(app).getLastConnection().resolve(app).getPort());

        // A second instance lists the saved addresses; a long press selects the first row and the
        // delete action must remove exactly one.
        Activity list = Robolectric.buildActivity(IpAddressActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter().getItemCount() > 0, 5000);
        int count = recycler.getAdapter().getItemCount();
        // Lays out the rows before getChildAt(0) is used.
        HomeActivityTest.runLooper(100);
        recycler.getChildAt(0).performLongClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.ip_address_delete));
        waitFor(() -> recycler.getAdapter().getItemCount() == count - 1, 5000);
    }
}
