package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarano.drcu.activities.HomeActivityTest.runLooper;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.router.somovd3.SomovException;
import ru.drarano.drcu.router.somovd3.Somovd3Client;

@RunWith(RobolectricTestRunner.class)
public class ClientsActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<Client> clients = new ArrayList<>(Arrays.asList(
            new Client("phone", "AA:00:00:00:00:01", "192.168.0.2", "WiFi", "Net", 60, 65, null, "", true, false, 1, 1, 1000, 2000),
            new Client("tablet", "AA:00:00:00:00:02", "192.168.0.3", "WiFi", "Net", 60, 100, null, "", true, false, 2, 2, 0, 0),
            new Client("pc", "AA:00:00:00:00:03", "192.168.0.4", "LAN", null, 0, null, "1", "reachable", true, false, 3, 3, 0, 0)));
    private final List<String> updated = new ArrayList<>();
    private SomovException failure;
    private ActivityController<ClientsActivity> controller;

    /** The router the view model reaches through DeviceConnector: it serves the list above. */
    private final Somovd3Client router = new Somovd3Client() {
        @Override
        public List<Client> listItems(String user, String password) throws SomovException {
            if (failure != null) throw failure;
            return new ArrayList<>(clients);
        }

        @Override
        public void updateClient(String user, String password, Client client) {
            updated.add(client.getMacAddress());
            client.setBlocked(!client.isBlocked());
        }
    };

    private static void setDevice(Object device) throws Exception {
        Field current = DeviceConnector.class.getDeclaredField("currentDevice");
        current.setAccessible(true);
        current.set(null, device);
    }

    private ClientsActivity start() throws Exception {
        setDevice(router);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo device = new DeviceInfo("Router", "1.0.0", "R1", DeviceConnector.DeviceModel.SOMOV3,
                "00:11:22:33:44:55", null, null, null, null, null, null, 0, false);
        ClientsActivity.Launcher.start(new Credentials("admin", "admin"), device, home,
                new IpConnection(new ServerAddress("http", "127.0.0.1")), new ArrayList<>(clients));
        controller = Robolectric.buildActivity(ClientsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        runLooper(500);
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.destroy();
        setDevice(null);
    }

    @Test
    public void theListSplitsBySectionAndAClientCanBeBlocked() throws Exception {
        ClientsActivity activity = start();
        RecyclerView wifi = activity.findViewById(R.id.wifi_clients_RV);
        assertEquals(2, wifi.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.lan_clients_RV)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.unknown_clients_title).getVisibility());

        wifi.findViewHolderForAdapterPosition(0).itemView.performClick();
        runLooper(500);
        assertEquals("AA:00:00:00:00:01", ((TextView) activity.findViewById(R.id.macAddress_value)).getText().toString());
        // Not this phone (the host has no wlan0 with that MAC), so it can be blocked.
        TextView button = activity.findViewById(R.id.blocking_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.deny_access), button.getText().toString());

        button.performClick();
        runLooper(1000);
        assertEquals(Arrays.asList("AA:00:00:00:00:01"), updated);
        assertEquals(app.getString(R.string.allow_access), button.getText().toString());

        activity.onBackPressed();
        runLooper(500);
        wifi = activity.findViewById(R.id.wifi_clients_RV);
        TextView ip = wifi.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.client_ip_address);
        assertEquals(app.getString(R.string.blocked), ip.getText().toString());
    }

    @Test
    public void aFailedRefreshShowsTheRouterErrorAndClosesTheScreen() throws Exception {
        ClientsActivity activity = start();
        failure = new SomovException("connection error");
        ((ClientsFragment) activity.getSupportFragmentManager().findFragmentByTag("clients_fragment_tag")).onRefresh();
        runLooper(1000);
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
