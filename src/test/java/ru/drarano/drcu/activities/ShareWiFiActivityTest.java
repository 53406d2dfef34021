/*
 * Robolectric tests that connect HomeActivity to a SOMOV3 StandInRouter with three networks and
 * open ShareWiFiActivity from the Wi-Fi tile. They check its per-band lists, the QR code it draws
 * and the password view. open relies on RouterConnectTest.startRouter and waitFor, plus
 * HomeActivityTest.runLooper to let posted work run, and disconnect stops the router and the
 * connection after each test. The QR image is decoded with the ZXing reader so the encoded WIFI:
 * text itself is asserted, and changing the router's state while the activity is open drives the
 * removal case.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarano.drcu.activities.HomeActivityTest.runLooper;
import static ru.drarano.drcu.activities.RouterConnectTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarano.drcu.R;
import ru.drarano.drcu.device.DeviceConnector;
import standin.StandInRouter;

/** Wi-Fi sharing as the home screen opens it, against the stand-in router. */
@RunWith(RobolectricTestRunner.class)
public class ShareWiFiActivityTest {

    private static final String PASSWORD = "x7;Q:z,\"q"; // characters that the WIFI: format escapes
    private final Application app = ApplicationProvider.getApplicationContext();
    private StandInRouter router;

    @After
    public void disconnect() {
        router.stop();
        DeviceConnector.disconnect();
    }

    /** Connects the home screen to a SOMOV3 stand-in with three networks and taps its Wi-Fi tile. */
    private ShareWiFiActivity open() throws Exception {
        router = RouterConnectTest.startRouter(app, "somov3");
        // Two 2.4 GHz networks, Home and then the open Guest, and one 5 GHz network using
        // PASSWORD; the tests expect the lists in this order.
        router.state().wifi = new ArrayList<>(Arrays.asList(new StandInRouter.Wifi("Home", "homepass1", "2.4GHz", "psk"),
                new StandInRouter.Wifi("Guest", "", "2.4GHz", "open"), new StandInRouter.Wifi("Home-5G", PASSWORD, "5GHz", "psk")));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // device_info becoming visible marks the connect pass as done; the wait allows up to 60 s.
        waitFor(() -> home.findViewById(R.id.device_info).getVisibility() == View.VISIBLE, 60000);
        runLooper(500);
        home.findViewById(R.id.wifi_container).performClick();
        // Built from the intent the tile tap recorded, as the system would launch it.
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

    /**
     * Reads the shown bitmap's pixels and passes them through RGBLuminanceSource and
     * HybridBinarizer into QRCodeReader, which returns the encoded text or throws if it finds no
     * code.
     */
    private static String qrText(Activity activity) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void theRoutersNetworksShowByBandWithTheirQrCodes() throws Exception {
        ShareWiFiActivity activity = open();
        RecyclerView band24 = list(activity, R.id.wifi_2_4ghz_RV), band5 = list(activity, R.id.wifi_5ghz_RV);
        // Guest sits at position 1 of the 2.4 GHz list, after Home, and Home-5G is alone in the 5
        // GHz list.
        assertEquals(2, band24.getAdapter().getItemCount());
        assertEquals("Guest", ssid(band24, 1));
        assertEquals(1, band5.getAdapter().getItemCount());
        assertEquals("Home-5G", ssid(band5, 0));

        // Opening a network puts its SSID in the title and draws its QR code.
        band5.findViewHolderForAdapterPosition(0).itemView.performClick();
        runLooper(300);
        assertEquals("Home-5G", String.valueOf(activity.getSupportActionBar().getTitle()));
        String qr = qrText(activity);
        // Each of ; : , and " in the password is escaped with a backslash, and ZXing's WIFI
        // parsing must give back the unescaped password.
        assertEquals("WIFI:T:WPA;S:Home-5G;P:x7\\;Q\\:z\\,\\\"q;;", qr);
        assertEquals(PASSWORD, ((WifiParsedResult) ResultParser.parseResult(new Result(qr, null, null, null))).getPassword());
        TextView password = activity.findViewById(R.id.password_value);
        // The password is masked until it is tapped.
        assertNotEquals(PASSWORD, password.getText().toString());
        password.performClick();
        assertEquals(PASSWORD, password.getText().toString());
        // Back returns to the band lists before the open network is tried.
        activity.onBackPressed();
        runLooper(300);

        list(activity, R.id.wifi_2_4ghz_RV).findViewHolderForAdapterPosition(1).itemView.performClick();
        runLooper(300);
        // An open network encodes as nopass with an empty P field, and the password row is hidden.
        assertEquals("WIFI:T:nopass;S:Guest;P:;;", qrText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.password_value).getVisibility());
    }

    @Test
    public void aNetworkThatDisappearsFromTheRouterIsNoLongerAvailable() throws Exception {
        ShareWiFiActivity activity = open();
        // Opens Home-5G, then removes it (index 2) from the router's list while it is shown.
        list(activity, R.id.wifi_5ghz_RV).findViewHolderForAdapterPosition(0).itemView.performClick();
        runLooper(300);
        router.state().wifi.remove(2);
        // The app must notice the removal on a later refresh; the not-available dialog is awaited
        // for up to 20 s.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals(activity.getString(R.string.network_is_not_awilable),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runLooper(300);
        // Confirming the dialog pops the network's fragment, so no back stack remains.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
