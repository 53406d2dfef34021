/*
 * Drives HomeActivity against a StandInRouter on a free local port until its view model reaches
 * DeviceLogin, then opens a session through DeviceConnector and checks the WebView that
 * WebViewWrapper holds. Robolectric's WebView runs no script, so pageGet calls the registered
 * "dlinkMobileApp" bridge from a thread of its own and reads the answer back as the last evaluated
 * JavaScript. The Wi-Fi tests build the shared screen directly with WebViewWrapper.obtain, set the
 * reported SSID through the shadow WifiManager, and move time on with the main looper and
 * Start.run. Each test starts with a fresh router, a cleared view model factory and the router's
 * address saved as an IP connection; teardown releases the activity and the shared screen before
 * the router stops.
 */
package ru.drarano.drcu.d0.webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.drarano.drcu.Start;
import ru.drarano.drcu.activities.HomeActivity;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.prefs.Prefs;
import standin.StandInRouter;

/**
 * The router's web interface as the home screen preloads it from the stand-in SOMOV3 router, and
 * the shared screen's Wi-Fi checks. Robolectric's WebView runs no page, so the test plays the
 * page's part.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUiTest {

    /** Robolectric's WebView drops the remote debugging switch; this one keeps it. */
    @Implements(WebView.class)
    public static class DebuggingSwitch extends ShadowWebView {
        /**
         * Null until the switch is called, so a test can tell "never called" from "turned off".
         */
        static Boolean enabled;

        /**
         * Takes over the static call so the value reaches the test instead of being dropped.
         */
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private StandInRouter router;
    private String root;
    /**
     * Set only by preload, so teardown destroys an activity only in the tests that built one.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void startRouter() throws Exception {
        router = new StandInRouter("somov3", Start.freePort());
        router.start();
        root = "http://127.0.0.1:" + router.port();
        // The view model factory keeps the Application of the test that made it first
        java.lang.reflect.Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the static field to null makes the next ViewModelProvider build a factory around
        // this test's Application.
        factory.set(null, null);
        // Android requires fine location before an app can read the connected Wi-Fi SSID.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Prefs.setCurrentConnection(app, Connection.ConnectionType.IP_CONNECTION);
        // With IP as the current connection type and this address stored, the home screen has a
        // router to reach when it starts.
        DeviceDatabaseHelper.getInstance(app).insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.1", router.port()));
    }

    @After
    public void stopRouter() {
        // The lifecycle has to go through pause and stop before destroy.
        if (home != null)
            home.pause().stop().destroy();
        WebViewWrapper.destroyInstance();
        // Runs the callbacks the destroy calls posted while the router is still up.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceConnector.disconnect();
        router.stop();
        // Removes the error handler a Wi-Fi test installed, so later tests get RxJava's default
        // handling.
        RxJavaPlugins.reset();
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Calls Start.run(20) between checks until the condition holds or the time runs out; on
        // timeout it returns quietly and the caller's next assertion is what fails.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Start.run(20);
    }

    /** The home screen's preload of the interface; the page's WebView once it has an address. */
    private WebView preload() throws Exception {
        // setup drives the activity to resumed, which starts the view model's work against the
        // saved connection.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeViewModel model = new ViewModelProvider(home.get()).get(HomeViewModel.class);
        // DeviceLogin carries the device, user and connection that createSession needs below.
        waitFor(() -> model.getStateLiveData().getValue() instanceof DeviceLogin, 20000);
        DeviceLogin login = (DeviceLogin) model.getStateLiveData().getValue();
        // The session for this router is expected to be a WebViewWrapper; any other session type
        // would fail the cast.
        WebView webView = ((WebViewWrapper) DeviceConnector.createSession(login.getDeviceInfo(), app, login.getUser(),
                login.getConnectionInfo())).getWebView();
        // getUrl stays null until something is loaded, so this waits up to 5 s for the start page;
        // the view is returned even if it never gets one.
        waitFor(() -> webView.getUrl() != null, 5000);
        return webView;
    }

    /** The page's GET through the bridge, from the page's own thread; the first answer it gets. */
    private String pageGet(WebView webView, String url) throws Exception {
        WebAppBridge bridge = (WebAppBridge) shadowOf(webView).getJavascriptInterface("dlinkMobileApp");
        // A plain thread calls the bridge as the page's own thread would, leaving the test thread
        // free to keep running work while it waits.
        new Thread(() -> {
            try {
                // The request names the method, the URL and the promise id "p1" that the answer
                // must carry back.
                bridge.request("{\"method\":\"GET\",\"url\":\"" + url + "\",\"promiseId\":\"p1\"}");
            } catch (Exception e) {
                // An exception here ends only this thread; the test then sees no answer and
                // waitFor times out.
                throw new RuntimeException(e);
            }
        }).start();
        // String.valueOf turns the null the shadow gives before any script has run into text that
        // can be searched.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("p1"), 5000);
        // Returned even when the wait timed out, leaving the check to the caller's assertion.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The shared screen for a router that has not been loaded yet. */
    private WebViewWrapper screen() {
        // Built by hand, so the screen exists without any login or page having loaded.
        DeviceInfo device = new DeviceInfo("SR-100", "1.0.0", "SR_100", DeviceConnector.DeviceModel.SOMOV3,
                "02:00:00:00:00:01", "", "", "", null, "1.0.0", null, 0, true);
        return WebViewWrapper.obtain(new IpConnection(new ServerAddress("http", "127.0.0.1", router.port())), Credentials.defaultCredentials(), device, app);
    }

    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        // An SSID, a network id and a COMPLETED supplicant state together make the shadow report
        // an active connection to that network.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    @Config(shadows = DebuggingSwitch.class)
    public void aReleaseBuildKeepsTheInterfaceClosedToRemoteDebugging() throws Exception {
        preload();
        // FALSE rather than null shows the switch was called and debugging turned off.
        assertEquals(Boolean.FALSE, DebuggingSwitch.enabled);
    }

    @Test
    public void aBridgeRequestTheBundledInterfaceAnswersGetsThatAnswerOnly() throws Exception {
        WebView webView = preload();
        // The router has no such file and would answer 404
        String answer = pageGet(webView, "/apps/admin/config.js");
        // A further second in which a later answer to the same promise, such as the router's 404,
        // would replace the last evaluated script.
        Start.run(1000);
        // An unchanged last script shows only one answer reached the page.
        assertEquals(answer, shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(answer, answer.contains("\"statusCode\":200") && answer.contains("SR-100"));
    }

    @Test
    public void anInterfaceServedAtTheRootIsLoaded() throws Exception {
        router.state().uiStart = "/";
        assertEquals(root + "/", preload().getUrl());
    }

    @Test
    public void aPageAtTheRootOpeningAFolderOfItsHostIsLeftToTheWebView() throws Exception {
        WebView webView = preload();
        webView.loadUrl(root + "/");
        // False means the client does not take over, so the WebView opens the folder page itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, root + "/admin/index.html"));
    }

    @Test
    public void theLanguagesOnlyModeServesTheRoutersNestedAutoconfWhole() throws Exception {
        // Set before preload so the session starts in this mode.
        Prefs.setAnwebMode(app, WorkMode.EMBEDDED);
        router.state().autoconfMore = ", WIFI: {BANDS: 2}";
        String answer = pageGet(preload(), "/autoconf.js");
        // The quotes are escaped because the file's text is carried inside a JavaScript string;
        // the router's nested WIFI object must come through before the closing brace.
        assertTrue(answer, answer.contains("LANGS: \\\"en\\\", WIFI: {BANDS: 2}};"));
    }

    @Test
    public void backBeforeAnyPageHasLoadedIsLeftToTheScreen() {
        // False tells the caller to let the screen handle back, since nothing has loaded.
        assertFalse(screen().isBusy());
    }

    @Test
    public void wifiLostBeforeTheWifiCheckEndsTheCheckQuietly() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected instead of thrown, so the test
        // can check there were none.
        RxJavaPlugins.setErrorHandler(errors::add);
        onWifi("Home");
        WebViewWrapper screen = screen();
        screen.connect(); // the browser's resume: one Wi-Fi check a second later
        onWifi("<unknown ssid>");
        screen.setVisible(false); // the sheet's "don't reconnect": the lost Wi-Fi is dropped 1.5 s on
        // The looper's 1.5 s and Start.run(1500) together give the check and the drop time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Start.run(1500);
        // Comparing with an empty list prints any collected errors when it fails.
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    @Test
    public void aReleasedScreensWifiCheckNoLongerRuns() throws Exception {
        onWifi("Home");
        WebViewWrapper screen = screen();
        screen.connect();
        screen.destroy(); // the shared screen is let go, as for another session
        onWifi("<unknown ssid>");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The network with id 7 is bound after the screen is released and must still be bound 1.5
        // s later, past the check connect scheduled, so no check changed the process binding.
        Network network = ShadowNetwork.newInstance(7);
        connectivity.bindProcessToNetwork(network);
        Start.run(1500);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }
}
