/*
 * Tests configuration backups against a StandInRouter. saveBeforeUpdate starts a router of the
 * given family, logs in and stores the credentials, then asks HomeViewModel to save the config and
 * update. It waits for FwUpdateService to start, checks that exactly one config file was written
 * and records the device in the database. The tests then list and delete backups through
 * SettingsActivity and ManageBackupsActivity, or pick a backup in SelectConfigDialogFragment and
 * upload it to a dsysinit router. Repository calls run on a separate thread through onIo.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarano.drcu.activities.HomeActivityTest.runLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.io.Files;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.drarano.drcu.R;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.db.backups.BackupInfo;
import ru.drarano.drcu.db.backups.BackupRepositoryFactory;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.devicebackups.BackupListViewModel;
import ru.drarano.drcu.devicebrowseractivity.dialogs.SelectConfigDialogFragment;
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.result.ResourceStatus;
import ru.drarano.drcu.services.FwUpdateService;
import ru.drarano.drcu.update2.RemoteUpdateInfo;
import standin.StandInRouter;

/** Config backups against the stand-in: saved before an update, listed and deleted, restored. */
@RunWith(RobolectricTestRunner.class)
public class ManageBackupsActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private StandInRouter router;
    private ServerAddress address;
    private DeviceInfo info;

    @Before
    public void forgetTheApplicationOfEarlierTests() throws Exception {
        java.lang.reflect.Field instance = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clears the cached view model factory, so view models in this test get this test's
        // Application.
        instance.set(null, null);
    }

    @After
    public void stop() {
        DeviceConnector.disconnect();
        // The null check is needed because the listing test starts no router.
        if (router != null) router.stop();
    }

    /** Logs in to the stand-in as the home screen does, then starts an update, which saves the config first. */
    private File saveBeforeUpdate(String family) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            address = new ServerAddress("http", "127.0.0.1", socket.getLocalPort());
        }
        router = new StandInRouter(family, address.getPort());
        router.start();
        info = DeviceConnector.query(address);
        assertTrue(DeviceConnector.getOrCreateDevice(info, address).hasAccess("admin", "admin"));
        DeviceDatabaseHelper.getInstance(app).saveUserCredentials(info.getMacAddress(), "admin", "admin");
        new HomeViewModel(app).saveConfigAndUpdate(new IpConnection(address), info, new RemoteUpdateInfo("2.0.0"));
        Intent update = null;
        // Polls every 100 ms, for up to 10 s, for the service the update starts.
        for (long end = System.currentTimeMillis() + 10_000; update == null && System.currentTimeMillis() < end; runLooper(100)) {
            update = shadowOf(app).getNextStartedService();
        }
        assertEquals(FwUpdateService.class.getName(), update.getComponent().getClassName());
        File[] saved = new File(app.getFilesDir(), "configs/" + info.getMacAddress()).listFiles();
        assertEquals(1, saved.length);
        String config = Files.asCharSource(saved[0], StandardCharsets.UTF_8).read();
        // The saved config opens with the model, the version 1.0.0 and the user admin.
        assertTrue(config, config.startsWith("{\"model\":\"SR_100\",\"version\":\"1.0.0\",\"user\":\"admin\""));
        // Records the device and its IP connection in the database before the backup screens read
        // it.
        DeviceDatabaseHelper.getInstance(app).updateDeviceInfo(info.getMacAddress(), info, new IpConnection(address));
        return saved[0];
    }

    /**
     * Runs the job on a fresh thread and waits for it, which keeps repository calls off the thread
     * the test runs on.
     */
    private static void onIo(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        thread.join();
    }

    @Test
    public void theSavedBackupIsListedUnderItsDeviceAndDeleted() throws Exception {
        File saved = saveBeforeUpdate("somov3");
        Files.copy(saved, new File(saved.getParentFile(), saved.getName() + "1")); // a second backup, listed after it
        // Adds a repository row, with id drive-1, that points at the first saved file.
        onIo(() -> BackupRepositoryFactory.getRepository(app).insert(new BackupInfo("drive-1", saved.getName(), "SR_100",
                "SR-100", router.state().mac, "", saved.getPath())));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity launches the settings screen, and the intent it started builds
        // SettingsActivity.
        SettingsActivity.launch(home);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        runLooper(100);
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("TAG"))
                .findPreference("pref_backup_restore_backups").performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        ManageBackupsActivity manage = Robolectric.buildActivity(ManageBackupsActivity.class, started).setup().get();
        runLooper(1000);

        RecyclerView devices = manage.findViewById(R.id.backups_recycler);
        assertEquals("SR-100", ((TextView) devices.getChildAt(0).findViewById(R.id.pref_device_name)).getText().toString());
        // The device row counts both files in its folder.
        assertEquals("2 files", count(devices));
        deleteFirstBackup(manage, devices);

        // Deleting the first backup removes its file from disk.
        assertFalse(saved.exists());
        BackupInfo[] row1 = new BackupInfo[1];
        onIo(() -> row1[0] = BackupRepositoryFactory.getRepository(app).findById("drive-1"));
        // The repository row remains after the delete, now marked as needing a download, since
        // only the local copy was removed.
        assertTrue(row1[0].isNeedDownload());
        assertEquals("1 file", count(devices));
        deleteFirstBackup(manage, devices);
        // Once the last backup is deleted, the list is hidden and the no-backups text is shown.
        assertEquals(View.VISIBLE, manage.findViewById(R.id.no_backups_txt).getVisibility());
        assertEquals(View.GONE, devices.getVisibility());
    }

    @Test
    public void withNoBackupsTheListIsEmptyAndAListingThatFailsIsAnError() throws Exception {
        BackupListViewModel backups = new BackupListViewModel(app);
        backups.refresh(false);
        runLooper(500);
        // When nothing has been saved, the refresh succeeds with an empty list.
        assertEquals(ResourceStatus.SUCCESS, backups.getResult().getValue().getStatus());
        assertTrue(backups.getResult().getValue().getData().isEmpty());
        // a file straight in configs/ has no folder of backups to count
        Files.write(new byte[0], new File(app.getFilesDir(), "configs/notes.txt"));
        backups.refresh(false);
        runLooper(500);
        // After a plain file is placed in configs/, the next refresh reports ERROR.
        assertEquals(ResourceStatus.ERROR, backups.getResult().getValue().getStatus());
    }

    private static String count(RecyclerView devices) {
        // Reads the count label of the first device row, such as "2 files".
        return ((TextView) devices.getChildAt(0).findViewById(R.id.pref_configs_count)).getText().toString();
    }

    /** Opens the device's backups from its row, ticks the first and deletes it. */
    private static void deleteFirstBackup(ManageBackupsActivity manage, RecyclerView devices) throws InterruptedException {
        devices.getChildAt(0).performClick();
        runLooper(1000);
        // The dialog is a DialogFragment tagged TAG_DIALOG. Its delete button stays disabled until
        // a backup is ticked.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG")).getDialog();
        View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(positive.isEnabled());
        ((RecyclerView) dialog.findViewById(R.id.rv_backups)).getChildAt(0).findViewById(R.id.select_config_multiple).performClick();
        positive.performClick();
        runLooper(1500);
    }

    /** Stands for the browser: it takes the file the dialog hands on. */
    public static class Browser extends AppCompatActivity implements SelectConfigDialogFragment.SelectConfigListener {
        /**
         * Filled by the dialog's Restore with the chosen file Uris.
         */
        Uri[] chosen;

        @Override
        public void onRestoreRequested(Uri[] selectedUris) {
            chosen = selectedUris;
        }

        @Override
        public void onBrowseRequested() { }
    }

    @Test
    public void aDsysinitBackupIsRestoredFromTheBrowserDialog() throws Exception {
        File saved = saveBeforeUpdate("dsysinit");
        // The SSID is changed after the save, so the restore can be seen when it sets the name
        // back to "Home".
        router.state().wifi.get(0).ssid = "Changed";
        Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
        SelectConfigDialogFragment.newInstance(info, new ThemeColors(0xff0087a9, 0xff005f77))
                .show(browser.getSupportFragmentManager(), "select");
        runLooper(1000);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("select")).getDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_select_config);
        // The dialog lists the saved file by name. Its positive button hands Uri.fromFile of that
        // file to the listener.
        assertEquals(saved.getName(), ((TextView) list.getChildAt(0)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runLooper(100);
        assertEquals(Uri.fromFile(saved), browser.chosen[0]);

        // The web page uploads the chosen file; WebViewWrapper posts it as the DSYSINIT page does.
        String url = address.withPath("/config_restore");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "config.tar.gz", RequestBody.create(Files.toByteArray(saved))).build();
        // Sends the cookies CookieManager holds for the router's URL along with the upload.
        Request request = new Request.Builder().url(url).post(body).addHeader("Cookie", CookieManager.getInstance().getCookie(url)).build();
        assertEquals(200, new OkHttpClient().newCall(request).execute().code());
        // Status 200 and the SSID back at "Home" show the router applied the restored config.
        assertEquals("Home", router.state().wifi.get(0).ssid);
    }
}
