/*
 * Checks that DeviceDatabaseHelper keeps one IP connection per address and one set of credentials
 * per MAC on Robolectric's database, and that Prefs returns its defaults before anything is saved.
 * Each test gets the helper from getInstance, and counts are taken relative to the rows already
 * there rather than assuming an empty table.
 */
package ru.drarano.drcu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseHelperTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void keepsOneIpConnectionPerAddressAndReturnsTheLatest() throws Exception {
        DeviceDatabaseHelper db = DeviceDatabaseHelper.getInstance(context);
        // Counting from the present total keeps the check right even when earlier rows exist.
        int before = db.getIpConnectionsWithDevices().getCount();
        db.insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.1", 8080));
        Thread.sleep(5);
        db.insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.2", 8081));
        Thread.sleep(5);
        db.insertConnectionWithoutMac(new ServerAddress("http", "127.0.0.1", 8080));

        assertEquals(before + 2, db.getIpConnectionsWithDevices().getCount());
        ServerAddress last = db.getLastConnection().resolve(context);
        assertEquals("127.0.0.1", last.getHost());
        assertEquals(8080, last.getPort());
    }

    @Test
    public void storesCredentialsPerMac() {
        DeviceDatabaseHelper db = DeviceDatabaseHelper.getInstance(context);
        assertNull(db.getCredentialsByMac("00:11:22:33:44:55"));
        db.saveUserCredentials("00:11:22:33:44:55", "admin", "pass1");
        // A second save for the same MAC replaces the first, so the read gives pass2.
        db.saveUserCredentials("00:11:22:33:44:55", "admin", "pass2");

        Credentials credentials = db.getCredentialsByMac("00:11:22:33:44:55");
        assertEquals("admin", credentials.getUsername());
        assertEquals("pass2", credentials.getPassword());
        // A MAC with nothing saved gives null.
        assertNull(db.getCredentialsByMac("66:77:88:99:aa:bb"));
    }

    @Test
    public void prefsHaveTheirDefaults() {
        assertEquals(900, Prefs.getInterval(context));
        assertEquals(1440, Prefs.getRemindPeriod(context));
        assertEquals("", Prefs.getCustomString(context, "someone@example.com"));
        assertEquals(false, Prefs.isBackgroundCheck(context));
    }
}
