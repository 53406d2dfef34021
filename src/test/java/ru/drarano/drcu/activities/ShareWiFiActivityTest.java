package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarano.drcu.activities.HomeActivityTest.runLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarano.drcu.R;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.WifiNetwork;
import ru.drarano.drcu.router.somovd3.Somovd3Client;
import ru.drarano.drcu.sharewifi.ShareWifiViewModel;

@RunWith(RobolectricTestRunner.class)
public class ShareWiFiActivityTest {

    private static final WifiNetwork HOME = new WifiNetwork("Home", "homepass1", false, 0, "psk", true);
    private static final WifiNetwork GUEST = new WifiNetwork("Guest", "", false, 1, "open", true);
    private static final WifiNetwork HOME_5G = new WifiNetwork("Home-5G", "fivepass", true, 0, "psk", true);

    // The router the view model polls: its Wi-Fi list is what the test puts here.
    private volatile List<WifiNetwork> routerNetworks = Arrays.asList(HOME, GUEST, HOME_5G);

    @Before
    public void routerAnswersFromTheTest() throws Exception {
        Field current = DeviceConnector.class.getDeclaredField("currentDevice");
        current.setAccessible(true);
        current.set(null, new Somovd3Client() {
            @Override
            public List<WifiNetwork> listEntries(String user, String password) {
                return routerNetworks;
            }
        });
    }

    @After
    public void disconnect() {
        DeviceConnector.disconnect();
    }

    private ShareWiFiActivity open() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo device = new DeviceInfo("Router", "1.0.0", "R1", DeviceConnector.DeviceModel.SOMOV3,
                "00:11:22:33:44:55", null, null, null, null, null, null, 0, false);
        // The home screen still knows only the first network; the rest comes from the poll.
        ShareWiFiActivity.Launcher.start(new Credentials("admin", "admin"), device, home,
                new IpConnection(new ServerAddress("http", "127.0.0.1", 8080)), new ArrayList<>(Arrays.asList(HOME)));
        ShareWiFiActivity activity = Robolectric.buildActivity(ShareWiFiActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        runLooper(500);
        return activity;
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String ssid(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ssID_name)).getText().toString();
    }

    private static String qrText(Activity activity) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void theListShowsThePolledNetworksByBand() throws Exception {
        ShareWiFiActivity activity = open();
        RecyclerView band24 = list(activity, R.id.wifi_2_4ghz_RV), band5 = list(activity, R.id.wifi_5ghz_RV);
        assertEquals(2, band24.getAdapter().getItemCount());
        assertEquals("Guest", ssid(band24, 1));
        assertEquals(1, band5.getAdapter().getItemCount());
        assertEquals("Home-5G", ssid(band5, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_5ghz_title).getVisibility());

        band5.findViewHolderForAdapterPosition(0).itemView.performClick();
        runLooper(300);
        assertEquals("Home-5G", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("WIFI:T:WPA;S:Home-5G;P:fivepass;;", qrText(activity));
    }

    @Test
    public void detailsShowTheQrCodeRevealThePasswordAndLoseTheNetwork() throws Exception {
        ShareWiFiActivity activity = open();
        activity.onNetworkSelected(HOME);
        runLooper(300);
        assertEquals("WIFI:T:WPA;S:Home;P:homepass1;;", qrText(activity));
        TextView password = activity.findViewById(R.id.password_value);
        assertNotEquals("homepass1", password.getText().toString());
        password.performClick();
        assertEquals("homepass1", password.getText().toString());

        routerNetworks = Arrays.asList(GUEST, HOME_5G);
        new ViewModelProvider(activity).get(ShareWifiViewModel.class).publishNetworks(routerNetworks);
        runLooper(300);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.network_is_not_awilable), String.valueOf(dialog.getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runLooper(300);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onNetworkSelected(GUEST);
        runLooper(300);
        assertEquals("WIFI:T:nopass;S:Guest;P:;;", qrText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.password_value).getVisibility());
    }
}
