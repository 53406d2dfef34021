/*
 * Runs firmware updates end to end against StandInRouter, which acts as a router of a given
 * family, and FirmwareServer, which serves images, both on local ports. The router helper starts a
 * router, reads its DeviceInfo through DeviceConnector.query and saves admin/admin for its MAC;
 * update runs FwUpdateService's start intent on the test thread and collects every UpdateState it
 * broadcast on the receiver action. Other tests drive DownloadFirmwareActivity through its check
 * and download buttons, and CheckUpdateService through JobScheduler and a JobParameters built by
 * reflection. Since much of the work runs on background threads, the tests poll by running the
 * main looper in short slices.
 */
package ru.drarano.drcu.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.drarano.drcu.R;
import ru.drarano.drcu.activities.DownloadFirmwareActivity;
import ru.drarano.drcu.activities.HomeActivity;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.connection.WifiConnection;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.homeactivity.buttons.UpdateFirmware;
import ru.drarano.drcu.homeactivity.buttons.UpdateState;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.services.CheckUpdateService;
import ru.drarano.drcu.services.FwUpdateService;
import ru.drarano.drcu.update2.FirmwareInfo;
import ru.drarano.drcu.update2.RemoteUpdateInfo;
import ru.drarano.drcu.update2.UpdateInfo;
import standin.FirmwareServer;
import standin.StandInRouter;

/** The update jobs against the stand-in router and the stand-in firmware server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private StandInRouter router;
    private FirmwareServer server;
    private ServerAddress address;

    @After
    public void tearDown() {
        // Each is set only when a test starts it, so only those are stopped.
        if (router != null) router.stop();
        if (server != null) server.stop();
        // DeviceConnector keeps static state, so it is disconnected after every test.
        DeviceConnector.disconnect();
    }

    /** A stand-in router whose update takes 2 s; the app knows its admin login by MAC. */
    private DeviceInfo router(String family, int port, String updateVersion) {
        router = new StandInRouter(family, port);
        router.state().rebootSeconds = 2;
        router.state().updateVersion = updateVersion;
        try {
            router.start();
        } catch (java.io.IOException e) {
            // start's IOException is rethrown unchecked so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
        address = new ServerAddress("http", "127.0.0.1", port);
        // query reads the router's identity, including the MAC the login is saved under.
        DeviceInfo info = DeviceConnector.query(address);
        DeviceDatabaseHelper.getInstance(app).saveCredentials(info.getMacAddress(), new Credentials("admin", "admin"));
        return info;
    }

    private FirmwareServer server(String version) throws Exception {
        // One product, SR_100, with a single 250 000-byte image of the given version.
        server = new FirmwareServer(freePort());
        server.products.add("SR_100");
        server.addImage(version, 250_000);
        server.start();
        return server;
    }

    /** Runs FwUpdateService's update as HomeModel.startUpdate asks for it; returns the states it broadcast. */
    private List<UpdateState> update(DeviceInfo info, UpdateInfo update) {
        // Clearing earlier broadcasts leaves only this run's states in the list.
        shadowOf(app).clearBroadcastIntents();
        // startUpdate only asks for the service to start; the captured intent is then handled
        // here.
        Intent start = startedService(() -> FwUpdateService.startUpdate(app, new IpConnection(address), info, update));
        // handleIntent runs the update on the test thread and returns when it ends, so every state
        // has been broadcast by then.
        Robolectric.buildIntentService(FwUpdateService.class, start).create().handleIntent();
        List<UpdateState> states = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with the receiver action carry a state; all others are skipped.
            if ("ru.drarano.drcu.services.receiver".equals(i.getAction())) states.add(i.getParcelableExtra("state"));
        }
        return states;
    }

    private Intent startedService(Runnable start) {
        start.run();
        // The intent the Runnable's call asked to start, or null if it started none.
        return shadowOf(app).getNextStartedService();
    }

    private static UpdateState last(List<UpdateState> states) {
        // Throws when the list is empty, that is, when the update broadcast nothing.
        return states.get(states.size() - 1);
    }

    @Test
    public void theRemoteUpdateMovesTheRouterToItsNewVersion() throws Exception {
        DeviceInfo info = router("somov3", freePort(), "1.0.1");
        // The update check with the saved login gives the version the router offers.
        UpdateInfo profile = DeviceConnector.getOrCreateDevice(info, address).checkForUpdate("admin", "admin");
        assertEquals("1.0.1", profile.getVersion());

        List<UpdateState> states = update(info, profile);
        assertEquals(UpdateState.Status.IN_PROGRESS, states.get(0).getStatus());
        assertEquals(UpdateState.Status.COMPLETE, last(states).getStatus());
        assertEquals(app.getString(R.string.update_completed), last(states).getDescription());
        // The router itself reports the new version once the update completes.
        assertEquals("1.0.1", router.state().version);
    }

    @Test
    public void aRefusedUpdateFailsWithItsMessageAndACancelIsNoFailure() throws Exception {
        // With no update version on the router, the request is refused and ends in ERROR with
        // remote_update_error.
        DeviceInfo info = router("somov3", freePort(), null);
        UpdateState refused = last(update(info, new RemoteUpdateInfo("1.0.1")));
        assertEquals(UpdateState.Status.ERROR, refused.getStatus());
        assertEquals(app.getString(R.string.remote_update_error), refused.getDescription());

        router.state().updateVersion = "1.0.1";
        // Now the update is accepted but the reboot takes 60 s, so the cancel 1.5 s in arrives
        // while handleIntent is still waiting.
        router.state().rebootSeconds = 60;
        new Thread(() -> {
            sleep(1500);
            FwUpdateService.cancelUpdate();
        }).start();
        UpdateState cancelled = last(update(info, new RemoteUpdateInfo("1.0.1")));
        // A cancelled run ends in CANCELLED with update_canceled, not in ERROR.
        assertEquals(UpdateState.Status.CANCELLED, cancelled.getStatus());
        assertEquals(app.getString(R.string.update_canceled), cancelled.getDescription());
    }

    @Test
    public void theLocalUpdateGetsTheServersFirmwareAndUploadsItToTheRouter() throws Exception {
        DeviceInfo info = router("somov2", 80, null);
        // The router is given the firmware server's host, which getUpdateServer then reads back.
        router.state().updateServer = server("1.0.1").host();
        String host = DeviceConnector.getOrCreateDevice(info, address).getUpdateServer("admin", "admin");
        FirmwareDownloader downloader = new FirmwareDownloader();
        assertTrue(downloader.isServerAvailable(host));
        // From 1.0.0 the server offers 1.0.1; from 1.0.1 it offers nothing.
        FirmwareInfo firmware = downloader.checkForUpdate(info.getVersion(), info.getId(), host);
        assertEquals("1.0.1", firmware.getVersion());
        assertNull(downloader.checkForUpdate("1.0.1", info.getId(), host));
        assertTrue(downloader.wasDislocationFound());
        // Once 1.0.0 is listed in the server's exclusions, a device at 1.0.0 is offered nothing
        // either.
        server.exclusions.put("1.0.0", "");
        assertNull(downloader.checkForUpdate("1.0.0", info.getId(), host));

        List<UpdateState> states = update(info, firmware);
        assertEquals(app.getString(R.string.update_completed), last(states).getDescription());
        // The firmware is uploaded to the router, which then reports 1.0.1.
        assertEquals("1.0.1", router.state().version);
    }

    @Test
    public void theDownloadScreenGetsTheFirmwareAndRefusesACorruptedOne() throws Exception {
        server("1.0.1");
        // No router is started for this test; the device is built by hand and only the firmware
        // server runs.
        DeviceInfo info = new DeviceInfo("SR-100", "1.0.0", "SR_100", DeviceConnector.DeviceModel.SOMOV2,
                "02:00:00:00:00:01", null, null, null, null, null, null, 0, false);
        ActivityController<DownloadFirmwareActivity> screen = downloadScreen(info);
        server.addImage("1.0.1", 1000); // the file no longer matches the descriptor the check read
        download(screen);
        // The download of an image that no longer matches the descriptor fails with
        // error_fw_download.
        assertEquals(app.getString(R.string.error_fw_download), status(screen));

        // A new screen checks again and reads the 1000-byte image's descriptor, so this download
        // matches.
        screen = downloadScreen(info);
        download(screen);
        // Five seconds of looper time for the screen to finish and set its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent result = shadowOf(screen.get()).getResultIntent();
        assertEquals("1.0.1", ((UpdateInfo) result.getParcelableExtra("update")).getVersion());
        assertEquals("SR_100", ((DeviceInfo) result.getParcelableExtra("dev_info")).getId());
        assertEquals("RouterNet", ((WifiConnection) result.getParcelableExtra("connection_info")).getSsid());
        // The result carries the update, the device and the Wi-Fi connection, and update.bin in
        // filesDir holds exactly the server's image.
        assertArrayEquals(server.images.get("1.0.1"), Files.readAllBytes(new File(app.getFilesDir(), "update.bin").toPath()));
    }

    /** Opens the screen as HomeActivity's launch does and checks for the firmware. */
    private ActivityController<DownloadFirmwareActivity> downloadScreen(DeviceInfo info) throws Exception {
        Intent intent = new Intent(app, DownloadFirmwareActivity.class).putExtra("dev_info", info)
                .putExtra("connection_info", new WifiConnection("RouterNet", "http")).putExtra("server", server.host());
        ActivityController<DownloadFirmwareActivity> screen = Robolectric.buildActivity(DownloadFirmwareActivity.class, intent).setup();
        screen.get().findViewById(R.id.button_check_updates).performClick();
        // Up to 100 rounds of 50 ms, about 5 s, for the status to announce 1.0.1; the assert below
        // then shows the last status if it never did.
        for (int i = 0; i < 100 && !status(screen).equals(app.getString(R.string.new_version_available, "1.0.1")); i++) runLooper(50);
        assertEquals(app.getString(R.string.new_version_available, "1.0.1"), status(screen));
        return screen;
    }

    private void download(ActivityController<DownloadFirmwareActivity> screen) {
        // The download button starts FwUpdateService; its intent is captured and handled here as
        // in update.
        Intent start = startedService(() -> screen.get().findViewById(R.id.button_download).performClick());
        Robolectric.buildIntentService(FwUpdateService.class, start).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(ActivityController<DownloadFirmwareActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void theBackgroundCheckPostsANotificationThatOpensTheHomeScreen() throws Exception {
        router("somov3", freePort(), "1.0.1");
        Prefs.setCurrentConnection(app, Connection.ConnectionType.IP_CONNECTION);
        DeviceDatabaseHelper.getInstance(app).insertConnectionWithoutMac(address);
        // commit writes both switches before the job runs, turning on background checks also over
        // cellular.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_background_check", true)
                .putBoolean("pref_background_check_cellular", true).commit();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        CheckUpdateService.scheduleDefault(app);
        assertEquals(CheckUpdateService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        // Clearing the scheduled job lets the later count show only the job's own reschedule.
        scheduler.cancelAll();

        // The job is started directly with built parameters instead of waiting on the scheduler.
        Robolectric.setupService(CheckUpdateService.class).onStartJob(jobParameters());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 200 rounds of 50 ms, about 10 s, for the background check to post its
        // notification.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().isEmpty(); i++) runLooper(50);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's PendingIntent keeps the intent it will open: HomeActivity, with the
        // AVAILABLE state for 1.0.1 as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        UpdateState state = open.getParcelableExtra("state");
        assertEquals(UpdateState.Status.AVAILABLE, state.getStatus());
        assertEquals("1.0.1", state.getUpdateInfo().getVersion());
        // More looper time so the job can finish and reschedule itself.
        runLooper(500);
        assertEquals(1, scheduler.getAllPendingJobs().size()); // rescheduled, the check being on

        // what HomeActivity.onCreate does with the extra: the home screen offers the update
        HomeViewModel home = new HomeViewModel(app);
        home.restoreState(open.getParcelableExtra("state"));
        assertTrue(home.getStateLiveData().getValue() instanceof UpdateFirmware);
    }

    /** The framework builds JobParameters; its hidden constructor gets empty values. */
    private static JobParameters jobParameters() throws Exception {
        // Picks the constructor with the most parameters.
        Constructor<?> c = java.util.Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(java.util.Comparator.comparingInt(Constructor::getParameterCount)).get(); // not the Parcel one
        Object[] args = new Object[c.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            // Only boolean, int and long get values (false, 0 and 0L); every other parameter type
            // gets null.
            args[i] = t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
        }
        // The constructor is hidden from apps, so it has to be made accessible before newInstance.
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }

    /** Runs the main looper while background work goes on. */
    static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Idles the main looper, then sleeps 20 ms, until the time runs out.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            // An interrupt just ends the sleep early.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    static int freePort() throws java.io.IOException {
        // Port 0 lets the system choose a free port; the socket is closed before the number is
        // returned, so the server can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
