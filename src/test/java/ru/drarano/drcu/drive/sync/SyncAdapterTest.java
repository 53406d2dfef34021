/*
 * Runs SyncAdapter's backup sync against a DriveServer on a free local port, whose root URL is
 * stored in Prefs under "drive_root_url". Each test clears the static instances of both databases,
 * then signs in either through BackupRestoreActivity's preference screen or directly through
 * GoogleSignIn. sync runs onPerformSync on a thread of its own, waits for it, then runs the main
 * looper so posted screen updates appear. Results are checked on the server's entries (names,
 * parents, app properties, content) and on local files under filesDir/configs/<MAC>.
 */
package ru.drarano.drcu.drive.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.drarano.drcu.NotificationHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.Start;
import ru.drarano.drcu.activities.BackupRestoreActivity;
import ru.drarano.drcu.backup.BackupItem;
import ru.drarano.drcu.backup.BackupsViewModel;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.db.backups.BackupInfo;
import ru.drarano.drcu.db.backups.BackupInfoDatabase;
import ru.drarano.drcu.db.backups.BackupRepository;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.sync.drive.DriveService;
import standin.DriveServer;

/** Sign-in and the sync of config backups with the stand-in Drive, through the app's screen and sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF", EMAIL = "user@example.org";

    private final Application app = ApplicationProvider.getApplicationContext();
    private DriveServer drive;
    private SyncAdapter adapter;

    @Before
    public void start() throws Exception {
        // Both databases keep a static instance; nulling it makes getInstance open a new one for
        // this test's Application.
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {DeviceDatabaseHelper.class.getDeclaredField("instance"),
                BackupInfoDatabase.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        drive = new DriveServer(Start.freePort(), new File(app.getCacheDir(), "drive"));
        drive.start();
        Prefs.putCustomString(app, "drive_root_url", drive.rootUrl());
        adapter = new SyncAdapter(app);
        // The adapter gets its service before any sync runs.
        adapter.attachService(Robolectric.buildService(SyncService.class).get());
    }

    @After
    public void stop() {
        drive.stop();
    }

    /** Runs the adapter on a thread of its own, as the sync framework does. */
    private void sync() throws InterruptedException {
        // The same account name, type and authority the sign-in test checks as syncable; the
        // extras are empty and the provider client is null.
        Thread framework = new Thread(() -> adapter.onPerformSync(new Account("dlinkassistant", "ru.drarano.drcu.app"), new Bundle(),
                "ru.drarano.drcu.drive", null, new SyncResult()));
        framework.start();
        // join waits for the whole sync to end before the looper runs what it posted.
        framework.join();
        runLooper(100);
    }

    private static void runLooper(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms until the time runs out, letting background threads
        // post work in between.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DriveServer.Entry onDrive(String name) {
        // Matches by name only and gives the first match, or null when the server has none.
        return drive.files.values().stream().filter(e -> e.name.equals(name)).findFirst().orElse(null);
    }

    private static CharSequence summary(PreferenceFragmentCompat screen, String key) {
        return screen.findPreference(key).getSummary();
    }

    @Test
    public void signedOutTheScreenOffersSignInAndSyncIsSkipped() throws Exception {
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Signed out, the account item shows not_selected and sync-now is hidden.
        assertEquals(app.getString(R.string.not_selected), summary(screen, "pref_backup_restore_account"));
        assertFalse(screen.findPreference("pref_backup_restore_sync_now").isVisible());
        sync();
        // A sync with no signed-in account leaves the server with no files.
        assertTrue(drive.files.isEmpty());
    }

    @Test
    public void afterSignInBackupsGoUpComeDownAndAreDeleted() throws Exception {
        File backup = new File(app.getFilesDir(), "configs/" + MAC + "/backup1.cfg");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), "{\"model\":\"SR_100\"}".getBytes(StandardCharsets.UTF_8));
        ContentValues device = new ContentValues();
        device.put("mac", MAC);
        device.put("device_name", "SR-100");
        device.put("device_id", "SR_100");
        // A devices row for the MAC gives the device the name and id that the upload is then
        // checked to carry.
        DeviceDatabaseHelper.getInstance(app).getWritableDatabase().insert("devices", null, device);

        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference("pref_backup_restore_account").performClick();
        // Clicking the account item starts the sign-in screen; the test answers it with RESULT_OK
        // and the account name.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        runLooper(100);
        assertEquals(EMAIL, summary(screen, "pref_backup_restore_account"));

        screen.findPreference("pref_backup_restore_sync_now").performClick();
        // Sync now marks the account syncable for the drive authority, 1 meaning yes.
        assertEquals(1, android.content.ContentResolver.getIsSyncable(new Account("dlinkassistant", "ru.drarano.drcu.app"), "ru.drarano.drcu.drive"));
        sync();
        DriveServer.Entry up = onDrive("backup1.cfg"), folder = onDrive(MAC);
        // The upload sits in a folder named after the MAC, which in turn sits in a folder named
        // configs.
        assertEquals(Collections.singletonList(folder.id), up.parents);
        assertEquals(Collections.singletonList(onDrive("configs").id), folder.parents);
        assertEquals("SR-100", up.appProperties.get("deviceName"));
        assertArrayEquals(Files.readAllBytes(backup.toPath()), drive.content(up.id));
        // The summary shows the stored sync time in the default locale's short date and time
        // format.
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(Prefs.getSyncTime(app, EMAIL)));
        assertEquals(app.getString(R.string.last_synced_date, time), summary(screen, "pref_backup_restore_sync_now"));

        // another phone of the same account uploads a backup
        File other = new File(app.getCacheDir(), "backup2.cfg");
        Files.write(other.toPath(), "{\"model\":\"SR_200\"}".getBytes(StandardCharsets.UTF_8));
        // A second DriveService on the same account acts as the other phone, putting backup2.cfg
        // into the existing MAC folder; the next sync must bring it down beside backup1.cfg.
        DriveService phone = DriveService.create(app, new Account(EMAIL, "com.google"));
        phone.uploadFile(phone.findFolder(MAC), other, "SR-100", "SR_100");
        sync();
        assertArrayEquals(Files.readAllBytes(other.toPath()), Files.readAllBytes(new File(backup.getParentFile(), "backup2.cfg").toPath()));

        new BackupsViewModel(app).deleteBackups(Collections.singletonList(new BackupItem(backup, true)));
        // 500 ms of looper time so the delete has finished before the file is checked.
        runLooper(500);
        assertFalse(backup.exists());
        sync();
        // The sync after a local delete removes that file from Drive and leaves the other phone's
        // backup there.
        assertNull(onDrive("backup1.cfg"));
        assertTrue(onDrive("backup2.cfg") != null);

        screen.findPreference("pref_backup_restore_sign_out").performClick();
        runLooper(100);
        assertEquals(app.getString(R.string.not_selected), summary(screen, "pref_backup_restore_account"));
        // After sign-out the screen shows not_selected again and no account is signed in.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    /** Signs in as the sign-in screen's answer does. */
    private static void signIn() {
        GoogleSignIn.getClient(Robolectric.buildActivity(Activity.class).get(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        // These two calls make EMAIL the signed-in account without going through the sign-in
        // screen.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
    }

    @Test
    public void aBackupOfADeviceThisPhoneHasNoDetailsOfGoesUp() throws Exception {
        signIn();
        // No devices row is inserted here, so the upload has to go ahead without a stored device
        // name.
        File backup = new File(app.getFilesDir(), "configs/" + MAC + "/backup1.cfg");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), "{\"model\":\"SR_100\"}".getBytes(StandardCharsets.UTF_8));
        sync();
        assertArrayEquals(Files.readAllBytes(backup.toPath()), drive.content(onDrive("backup1.cfg").id));
    }

    @Test
    public void aBackupUploadedElsewhereWhileASyncRunsComesDownWithTheNext() throws Exception {
        signIn();
        // A first sync with nothing on either side, to get the account started.
        sync();
        // another phone of the account uploads once this sync has read the Drive changes
        File other = new File(app.getCacheDir(), "backup2.cfg");
        Files.write(other.toPath(), "{\"model\":\"SR_200\"}".getBytes(StandardCharsets.UTF_8));
        DriveService phone = DriveService.create(app, new Account(EMAIL, "com.google"));
        // The adapter's private backupDao field is swapped for a repository whose
        // findDeletedByEmail uploads from the other phone first, so the upload happens in the
        // middle of the next sync; the original is kept to put back.
        java.lang.reflect.Field dao = SyncAdapter.class.getDeclaredField("backupDao");
        dao.setAccessible(true);
        Object repository = dao.get(adapter);
        dao.set(adapter, new BackupRepository(BackupInfoDatabase.getInstance(app).backupDao()) {
            @Override
            public List<BackupInfo> findDeletedByEmail(String email) {
                try {
                    // No MAC folder exists yet, so the other phone creates one under the configs
                    // folder.
                    phone.uploadFile(phone.createFolder(MAC, phone.getConfigsFolder().getId()), other, "SR-100", "SR_100");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Then the real lookup runs and the sync goes on as usual.
                return super.findDeletedByEmail(email);
            }
        });
        sync();
        // With the original repository back, the next sync must bring the mid-sync upload down
        // into the local MAC folder.
        dao.set(adapter, repository);
        sync();
        assertArrayEquals(Files.readAllBytes(other.toPath()), Files.readAllBytes(new File(app.getFilesDir(), "configs/" + MAC + "/backup2.cfg").toPath()));
    }

    @Test
    public void aDriveErrorShowsTheSyncErrorNotification() throws Exception {
        signIn();
        Prefs.putCustomString(app, EMAIL, "999"); // a changes page token this Drive never gave
        sync();
        // The error notification is looked up by its fixed id and must carry the sync_error title.
        Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.NOTIFICATION_ID_SYNC_ERROR);
        assertEquals(app.getString(R.string.sync_error), error.extras.getString(Notification.EXTRA_TITLE));
        // COMPLETED_ERROR's progress text is the google_drive_error string.
        assertEquals(R.string.google_drive_error, SyncStatusNotificationManager.SyncStatus.COMPLETED_ERROR.getProgress());
    }
}
