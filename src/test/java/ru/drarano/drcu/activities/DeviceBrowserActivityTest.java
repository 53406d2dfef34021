/*
 * Exercises DeviceBrowserActivity the way HomeActivity opens it. Setup resets the view model
 * factory, starts a "somov3" StandInRouter on a free port, grants location, selects the IP
 * connection type and stores the router's address, so the home screen's preload finds the router
 * on its own. open() waits for the home view model to reach DeviceLogin and takes the WebView from
 * the session DeviceConnector creates. It then reports full load progress and taps the login
 * button to get the browser's intent. Because no page runs, tests call the WebViewClient, the
 * WebChromeClient and the JavaScript bridge directly. Teardown destroys the home activity, then
 * the WebViewWrapper instance, drains the main looper, disconnects and finally stops the router.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarano.drcu.activities.HomeActivityTest.runLooper;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.DrcuApp;
import ru.drarano.drcu.R;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.d0.webui.HostFragment;
import ru.drarano.drcu.d0.webui.WebAppBridge;
import ru.drarano.drcu.d0.webui.WebViewWrapper;
import ru.drarano.drcu.d0.webui.WorkMode;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.device.config.ConfigurationManager;
import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager.SyncStatus;
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.prefs.Prefs;
import standin.StandInRouter;

/**
 * The browser screen against the stand-in SOMOV3 router, opened the way the home screen opens it
 * once its preload is done. Robolectric's WebView runs no page, so the test plays the page's part:
 * its requests, bridge calls, dialogs and load progress.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBrowserActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private StandInRouter router;
    private String root;
    private WebView webView;
    /**
     * Holds the first URL the WebView loaded; the bridge check later reloads it.
     */
    private String loadedUrl;
    private ActivityController<HomeActivity> homeController;
    /**
     * Both controllers are kept: the home one for teardown, and the browser one for recreate in
     * the backup test.
     */
    private ActivityController<DeviceBrowserActivity> browserController;

    @Before
    public void startRouter() throws Exception {
        // The view model factory keeps the Application of the test that made it first
        java.lang.reflect.Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the private static field to null makes the next ViewModelProvider build a new
        // factory bound to this test's Application.
        factory.set(null, null);
        int port;
        // Binding port 0 gets a free port, and the socket is closed so the router can bind that
        // same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        router = new StandInRouter("somov3", port);
        router.start();
        root = "http://127.0.0.1:" + port;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Prefs.setCurrentConnection(app, Connection.ConnectionType.IP_CONNECTION);
        // The IP connection type and the saved address let the home screen connect to the router
        // without asking for an address.
        DeviceDatabaseHelper.getInstance(app).insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.1", port));
    }

    @After
    public void stopRouter() {
        // The home activity is destroyed first and the WebViewWrapper after it. Idling then runs
        // any work their teardown posted before the connection is dropped.
        homeController.pause().stop().destroy();
        WebViewWrapper.destroyInstance();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceConnector.disconnect();
        router.stop();
    }

    /** Home screen preload up to the page's full progress, then the login button's start. */
    private DeviceBrowserActivity open() throws Exception {
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        HomeViewModel model = new ViewModelProvider(home).get(HomeViewModel.class);
        // A single 20 s deadline covers both waits below: the one for the DeviceLogin state and
        // the one for a loaded URL.
        long end = System.currentTimeMillis() + 20000;
        while (!(model.getStateLiveData().getValue() instanceof DeviceLogin) && System.currentTimeMillis() < end) {
            runLooper(100);
        }
        DeviceLogin login = (DeviceLogin) model.getStateLiveData().getValue();
        // Here the session is a WebViewWrapper. Its WebView is the same one HostFragment shows
        // later, which the first test checks with assertSame.
        webView = ((WebViewWrapper) DeviceConnector.createSession(login.getDeviceInfo(), app, login.getUser(),
                login.getConnectionInfo())).getWebView();
        while (webView.getUrl() == null && System.currentTimeMillis() < end) {
            runLooper(100);
        }
        loadedUrl = webView.getUrl();
        // Robolectric never reports load progress, so the test reports 100 itself and checks that
        // the home view model passes it on.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        runLooper(200);
        assertEquals(Integer.valueOf(100), model.getProgressLiveData().getValue());

        home.findViewById(R.id.button_top).performClick();
        browserController = Robolectric.buildActivity(DeviceBrowserActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
        runLooper(200);
        return browserController.get();
    }

    /** Lets the bottom sheet settle, then gives its state. */
    private int sheetState(DeviceBrowserActivity browser) {
        // One second of idle time lets the sheet finish moving, so the state read after it is the
        // final one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return BottomSheetBehavior.from(browser.findViewById(R.id.bottom_sheet)).getState();
    }

    private void tap(DeviceBrowserActivity browser, int buttonId) {
        browser.findViewById(R.id.bottom_sheet).findViewById(buttonId).performClick();
    }

    /** The Wi-Fi pollers' Timer threads still alive that were not in before. */
    private static Set<Thread> newTimers(Set<Thread> before) throws InterruptedException {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                thread.join(200);
                if (thread.isAlive()) {
                    timers.add(thread);
                }
            }
        }
        return timers;
    }

    /**
     * Builds a bare GET request for root plus path with no headers, hands it to the
     * WebViewClient's interception and returns the response body as text.
     */
    private String intercept(String path) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(root + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        return AppUtils.readStream(response.getData());
    }

    /**
     * Reads a bundled asset, used as the expected body in the interception checks.
     */
    private String asset(String name) throws Exception {
        return AppUtils.readStream(app.getAssets().open(name));
    }

    @Test
    public void theBrowserServesTheBundledInterfaceProxiesRequestsAndAsksBeforeLeaving() throws Exception {
        DeviceBrowserActivity browser = open();
        HostFragment host = (HostFragment) browser.getSupportFragmentManager().findFragmentById(R.id.browser_container);
        // HostFragment shows the very WebView the home screen's session created, and that view
        // first loaded the router's admin index.
        assertSame(webView, host.getView());
        assertEquals(root + "/admin/index.html", loadedUrl);

        // AUTO mode with the router's UI older than the bundled one: the interface comes from the assets
        assertEquals(asset("anweb/admin/index.html"), intercept("/admin/index.html"));
        // The concat request for the admin scripts is answered with the bundled app.js.
        assertEquals(asset("anweb/admin/js/app.js"), intercept("/admin/concat?path=admin&type=js"));
        // In AUTO mode, autoconf.js is built from the router's model, with quoted keys and LANGS
        // "eng,en". Compare the EMBEDDED test, where the keys are unquoted and LANGS is only "en".
        assertEquals("var autoconf = {\"MODEL_NAME\":\"SR-100\",\"LANGS\":\"eng,en\"};", intercept("/autoconf.js").trim());
        assertTrue(intercept("/apps/admin/config.js").contains("\"model\":\"SR-100\""));

        // A real WebView keeps the page's URL when the app runs a javascript: URL; Robolectric's takes it
        webView.loadUrl(loadedUrl);
        // The page's request through the bridge reaches the router and its answer goes back to the page
        WebAppBridge bridge = (WebAppBridge) shadowOf(webView).getJavascriptInterface("dlinkMobileApp");
        // The bridge call runs on its own thread, as a page's call would. The test keeps the main
        // looper running so the answer can be posted back.
        Thread page = new Thread(() -> {
            try {
                bridge.request("{\"method\":\"GET\",\"url\":\"/devinfo?area=version\",\"promiseId\":\"p1\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        page.start();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the last evaluated JavaScript mentions the promise id p1.
        while (!String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("p1") && System.currentTimeMillis() < end) {
            runLooper(50);
        }
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        // The answer resolves window.promises["p1"] with status 200 and a body that carries the
        // router's model name.
        assertTrue(answer, answer.contains("window.promises[\"p1\"]") && answer.contains("\"statusCode\":200")
                && answer.contains(router.state().modelName));

        // Back on the page's first screen asks whether to leave; Exit goes back home
        browser.onBackPressed();
        runLooper(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runLooper(200);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void jsAlertAndConfirmShowTheirDialogsAndAnswerThePage() throws Exception {
        DeviceBrowserActivity browser = open();
        boolean[] confirmed = new boolean[1];
        ShadowWebView shadow = shadowOf(webView);

        // The receiver runs once the result is answered, whichever way. Here the alert's positive
        // button answers it.
        shadow.getWebChromeClient().onJsAlert(webView, webView.getUrl(), "Saved", new JsResult(r -> confirmed[0] = true));
        runLooper(200);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult reboot = new JsResult(r -> { });
        shadow.getWebChromeClient().onJsConfirm(webView, webView.getUrl(), "Reboot?", reboot);
        runLooper(200);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reboot?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Choosing the negative button cancels the JsResult, which the test reads through its
        // shadow.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runLooper(200);

        assertTrue(confirmed[0]);
        assertTrue(shadowOf(reboot).wasCancelled());
        // Answering the dialogs leaves the browser open.
        assertFalse(browser.isFinishing());
    }

    @Test
    public void theEmbeddedModeServesOnlyTheLanguagesFromTheAssets() throws Exception {
        // Switching to EMBEDDED before open() changes how the requests below are answered: the
        // language file comes from the assets, and autoconf uses unquoted keys with LANGS "en".
        Prefs.setAnwebMode(app, WorkMode.EMBEDDED);
        open();
        assertEquals(asset("anweb/general/lang/eng.js"), intercept("/general/lang/eng.js"));
        assertEquals("var autoconf = {MODEL_NAME: \"SR-100\", LANGS: \"en\"};", intercept("/autoconf.js").trim());
    }

    @Test
    public void eachSheetPanelShowsAgainOnceItWasHidden() throws Exception {
        DeviceBrowserActivity browser = open();
        ServerAddress address = new ServerAddress("http", "127.0.0.1", router.port());
        // The new-address question, the connection-lost panel and the connecting panel, each twice
        for (int i = 0; i < 2; i++) {
            // Shows the new-address question; btn_connect dismisses it. Running the loop twice
            // shows that a panel hidden once can expand again.
            browser.onHostUpdated(address);
            assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(browser));
            tap(browser, R.id.btn_connect);
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(browser));
        }
        for (int i = 0; i < 2; i++) {
            // Shows the connection-lost panel, which btn_ok hides.
            browser.onConnectionLost();
            assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(browser));
            tap(browser, R.id.btn_ok);
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(browser));
        }
        for (int i = 0; i < 2; i++) {
            // Shows the connecting panel, which btn_cancel hides.
            browser.onConnectingStarted("RouterNet");
            assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(browser));
            tap(browser, R.id.btn_cancel);
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(browser));
        }
    }

    @Test
    public void theConnectingPanelPollsOnceAtATimeAndHidesOnTheMainThreadWhenTheNetworkIsUp() throws Exception {
        DeviceBrowserActivity browser = open();
        // The snapshot is taken after open(), so any timers started during the preload are not
        // counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Asked twice to reconnect and confirmed twice: the second poller replaces the first
        for (int i = 0; i < 2; i++) {
            browser.askToReconnect("RouterNet");
            sheetState(browser);
            tap(browser, R.id.btn_connect);
        }
        // One live Timer thread after two confirmations shows that the second poller replaced the
        // first instead of running beside it.
        assertEquals(1, newTimers(before).size());
        // Cancel stops it
        tap(browser, R.id.btn_cancel);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(browser));
        // No timer thread is left alive after Cancel.
        assertEquals(0, newTimers(before).size());

        // Once the phone is on the network, the poller hides the sheet, on the main thread
        RouterConnectTest.joinWifi(app, "RouterNet");
        // The phone is already on RouterNet when this starts, so the poller should find the
        // network up and hide the sheet by itself.
        browser.onConnectingStarted("RouterNet");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(browser));
        List<Thread> changedOn = new ArrayList<>();
        // The callback records which thread each state change arrives on; the loop waits up to 3 s
        // for the first change.
        BottomSheetBehavior.from(browser.findViewById(R.id.bottom_sheet)).addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    public void onStateChanged(View sheet, int state) { changedOn.add(Thread.currentThread()); }
                    public void onSlide(View sheet, float offset) { }
                });
        long end = System.currentTimeMillis() + 3000;
        while (changedOn.isEmpty() && System.currentTimeMillis() < end) {
            runLooper(50);
        }
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(browser));
        // The first change had to arrive on the main thread, not on the poller's timer thread.
        assertSame(Looper.getMainLooper().getThread(), changedOn.get(0));
    }

    @Test
    public void theBackupChoiceOffersNoRestoreAfterRotationOnceTheBackupsAreGone() throws Exception {
        DeviceBrowserActivity browser = open();
        // The only backup goes and a finished sync reads the list again; the dialog rebuilt on
        // rotation still says there are none and offers no Restore
        DeviceInfo device = browser.getIntent().getParcelableExtra("device_info");
        // Places one backup file in the config directory for the device's MAC.
        File backup = new File(ConfigurationManager.configDir(app, device.getMacAddress()), "1.0.0_2026.01.02 12:00:00");
        Files.write(backup.toPath(), "config".getBytes());
        browser.showSelectConfigDialog();
        runLooper(500);
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a backup present, Restore is enabled.
        assertTrue(select.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(backup.delete());
        ((DrcuApp) app).getSyncStatusManager().setStatus(SyncStatus.COMPLETED);
        runLooper(500);
        // Recreating the browser rebuilds the dialog from the list that was just read.
        browserController.recreate();
        runLooper(500);
        select = (AlertDialog) ShadowDialog.getLatestDialog();
        // The visible tv_message and the disabled Restore button show the dialog knows there are
        // no backups.
        assertEquals(View.VISIBLE, select.findViewById(R.id.tv_message).getVisibility());
        assertFalse(select.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
