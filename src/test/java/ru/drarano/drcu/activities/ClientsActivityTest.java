/*
 * Drives the clients screen against a StandInRouter. Each UI test starts a "somov3" router, lets
 * HomeActivity connect, taps its clients tile and builds ClientsActivity from the intent the home
 * screen started. The tests read the Wi-Fi and LAN RecyclerViews and tap rows to open a client's
 * details, then check both the screen and the router's own state, such as a client's blocked flag.
 * The dsysinit test skips the UI and calls DevInfoService directly. The @After hook stops the
 * router and disconnects DeviceConnector, so no connection carries over into the next test.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarano.drcu.activities.HomeActivityTest.runLooper;
import static ru.drarano.drcu.activities.RouterConnectTest.waitFor;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.drarano.drcu.R;
import ru.drarano.drcu.clients.model.Client;
import ru.drarano.drcu.clients.ui.ClientsFragment;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import standin.StandInRouter;

/** The clients screens as the home screen opens them, against the stand-in router. */
@RunWith(RobolectricTestRunner.class)
public class ClientsActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Every test here assigns this before doing anything else, and stopRouter dereferences it
     * without a check.
     */
    private StandInRouter router;
    /**
     * Kept so the rotation test can recreate the same ClientsActivity.
     */
    private ActivityController<ClientsActivity> controller;

    @After
    public void stopRouter() {
        router.stop();
        // DeviceConnector is used through static calls, so its connection is shared state;
        // clearing it keeps the next test from starting on this test's router.
        DeviceConnector.disconnect();
    }

    /** Connects the home screen to a SOMOV3 stand-in and taps its clients tile. */
    private ClientsActivity openFromHome() throws Exception {
        router = RouterConnectTest.startRouter(app, "somov3");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The click is repeated on every poll, because the tile only starts ClientsActivity once
        // the home screen is connected; the test waits up to 60 s for a started intent to show up.
        waitFor(() -> {
            home.findViewById(R.id.clients_container).performClick();
            return shadowOf(home).peekNextStartedActivity() != null;
        }, 60000);
        // Unlike the peek in the loop, this takes the intent off the queue.
        Intent started = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(ClientsActivity.class, started).setup();
        ClientsActivity clients = controller.get();
        // Lets the first load of the client lists post its results to the views.
        runLooper(500);
        return clients;
    }

    /**
     * Returns null rather than throwing when the list or its first holder is not laid out yet, so
     * waitFor predicates can keep polling.
     */
    private View firstWifiClient(ClientsActivity activity) {
        RecyclerView wifi = activity.findViewById(R.id.wifi_clients_RV);
        RecyclerView.ViewHolder holder = wifi == null ? null : wifi.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Once the client is blocked, this label shows the "blocked" string instead of an address; the
     * test relies on that.
     */
    private String ipOfFirstWifiClient(ClientsActivity activity) {
        View client = firstWifiClient(activity);
        return client == null ? null : ((TextView) client.findViewById(R.id.client_ip_address)).getText().toString();
    }

    @Test
    public void listsTheRoutersClientsAndBlocksAndAllowsOne() throws Exception {
        ClientsActivity activity = openFromHome();
        // The somov3 router reports two Wi-Fi clients and one LAN client; with no unknown clients,
        // the title for that section stays GONE.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.wifi_clients_RV)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.lan_clients_RV)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.unknown_clients_title).getVisibility());

        // Tapping the row opens its details. The MAC shown there is used to find the same client
        // in the router's state, so the test can watch its blocked flag.
        firstWifiClient(activity).performClick();
        runLooper(500);
        String mac = ((TextView) activity.findViewById(R.id.macAddress_value)).getText().toString();
        StandInRouter.Client client = router.state().client(mac);
        TextView button = activity.findViewById(R.id.blocking_button);
        assertEquals(app.getString(R.string.deny_access), button.getText().toString());

        button.performClick();
        // The block request runs off the main thread, so the test waits for both the router's flag
        // and the button's switch to "allow access".
        waitFor(() -> client.blocked && app.getString(R.string.allow_access).equals(button.getText().toString()), 5000);
        activity.onBackPressed();
        // Going back shows the list again, which has to reload before the first row reads as
        // blocked.
        waitFor(() -> app.getString(R.string.blocked).equals(ipOfFirstWifiClient(activity)), 10000);

        // The same button, now labelled allow, clears the flag on the router.
        firstWifiClient(activity).performClick();
        runLooper(500);
        ((TextView) activity.findViewById(R.id.blocking_button)).performClick();
        waitFor(() -> !client.blocked, 5000);
    }

    @Test
    public void aRefreshShowsTheNewSignalAndTheRefreshedListOutlivesARotation() throws Exception {
        ClientsActivity activity = openFromHome();
        router.state().client("02:00:00:00:01:01").signal = 10; // the phone, first Wi-Fi row: ic_wifi_4 -> ic_wifi_0
        router.state().client("02:00:00:00:01:03").connected = false; // the tv leaves
        ((ClientsFragment) activity.getSupportFragmentManager().findFragmentByTag("clients_fragment_tag")).onRefresh();
        // A single Wi-Fi row shows the refresh reached the router after the TV was marked
        // disconnected.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.wifi_clients_RV)).getAdapter().getItemCount() == 1, 10000);
        runLooper(300);
        ImageView signal = firstWifiClient(activity).findViewById(R.id.connection_type_image);
        // The two Drawables are separate instances, so the test compares their bitmaps.
        assertTrue(((BitmapDrawable) signal.getDrawable()).getBitmap().sameAs(((BitmapDrawable) app.getDrawable(R.drawable.ic_wifi_0)).getBitmap()));

        // Recreating the activity stands for a rotation. One row, not the first load's two, shows
        // that the refreshed list is what survives.
        ClientsActivity rotated = controller.recreate().get();
        assertEquals(1, ((RecyclerView) rotated.findViewById(R.id.wifi_clients_RV)).getAdapter().getItemCount());
    }

    @Test
    public void aRouterErrorDuringAPollShowsItsMessage() throws Exception {
        ClientsActivity activity = openFromHome();
        // With the router stopped, the refresh's request fails, and the toast carries the
        // connection_error string.
        router.stop();
        ((ClientsFragment) activity.getSupportFragmentManager().findFragmentByTag("clients_fragment_tag")).onRefresh();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDsysinitRouterBlocksThroughItsFirewallRules() throws Exception {
        // No activity is involved: the test queries the device over HTTP, gets its DevInfoService
        // and attaches the app context before calling it.
        router = RouterConnectTest.startRouter(app, "dsysinit");
        ServerAddress address = new ServerAddress("http", "127.0.0.1", router.port());
        DeviceInfo info = DeviceConnector.query(address);
        DevInfoService device = DeviceConnector.getOrCreateDevice(info, address);
        device.onAttach(app);
        assertTrue(device.hasAccess("admin", "admin"));
        Client tv = null;
        // The MAC is matched ignoring case, so the test does not depend on how the router writes
        // it.
        for (Client c : device.listItems("admin", "admin")) {
            if (c.getMacAddress().equalsIgnoreCase("02:00:00:00:01:03")) tv = c;
        }
        assertFalse(tv.isBlocked());

        // updateClient toggles the client's state: the first call blocks it, and the second call,
        // with the same unchanged object, clears the block again.
        device.updateClient("admin", "admin", tv);
        assertTrue(router.state().client("02:00:00:00:01:03").blocked);
        List<Client> after = device.listItems("admin", "admin");
        // Reading the list back shows the block as the router now reports it, not as the local
        // object holds it.
        assertTrue(after.stream().anyMatch(c -> c.getMacAddress().equalsIgnoreCase("02:00:00:00:01:03") && c.isBlocked()));
        device.updateClient("admin", "admin", tv);
        assertFalse(router.state().client("02:00:00:00:01:03").blocked);
    }
}
