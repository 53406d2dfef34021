/*
 * Keeps per-device records in a local SQLite database with three tables: devices keyed by MAC
 * text, users holding a name and password per MAC, and ip_connections holding each protocol, host
 * and port used, with its last-use time. One shared helper is created through getInstance on the
 * application context. The framework calls onCreate for a new database file and onUpgrade for an
 * older one, and onUpgrade runs versioned SQL asset scripts one step at a time. Credential reads
 * join devices to users through the device's current_user column, so saving a user writes both
 * tables. Connection history is written when device info is updated over an IP connection, and it
 * is read back newest first.
 */
package ru.drarano.drcu.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.ipaddressactivity.IpAddressGroups;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.WifiNetwork;

public class DeviceDatabaseHelper
    extends SQLiteOpenHelper
{
    private static final String TAG = AppLog.prefixTag("LoginInfoDbHelper");
    private static final String FILE_NAME = "deviceInfo.db";
    /**
     * Raising this makes onUpgrade look for one asset script per step, from the installed version
     * up to this one. A new install runs onCreate instead, so onCreate's schema has to equal the
     * result of every upgrade script.
     */
    private static final int DB_VERSION = 7;

    private static final String DEVICE_TABLE_NAME = "devices";
    private static final String USER_TABLE_NAME = "users";
    private static final String IP_CONNECTIONS_TABLE_NAME = "ip_connections";

    /**
     * All three tables use _id as an INTEGER PRIMARY KEY. Joins therefore qualify _id and mac with
     * a table name, because both names occur in more than one table.
     */
    private static final String DEVICE_FIELD_ID = "_id";
    private static final String DEVICE_FIELD_MAC = "mac";
    private static final String DEVICE_FIELD_CURRENT_USER = "current_user";
    private static final String DEVICE_FIELD_FW_VERSION = "fw_version";
    private static final String DEVICE_FIELD_UI_VERSION = "ui_version";
    private static final String DEVICE_FIELD_DEV_ID = "device_id";
    private static final String DEVICE_FIELD_DEV_NAME = "device_name";
    private static final String DEVICE_FIELD_WIFI_24_NAME = "default_ssid";
    private static final String DEVICE_FIELD_WIFI_24_PASSWORD = "default_password";
    private static final String DEVICE_FIELD_WIFI_50_NAME = "default_ssid_5g";
    private static final String DEVICE_FIELD_WIFI_50_PASSWORD = "default_password_5g";
    private static final String DEVICE_FIELD_SERVER = "server";
    private static final String DEVICE_FIELD_NEXT_REMIND = "next_remind";
    private static final String DEVICE_FIELD_BUILD_TIME = "build_time";
    private static final String DEVICE_FIELD_SERIAL_NUMBER = "serial_number";
    private static final String DEVICE_FIELD_HW_REV = "hw_revision";
    private static final String DEVICE_FIELD_LANG_CHANGE_REFUSED = "lang_change_refused";

    private static final String USER_FIELD_ID = "_id";
    private static final String USER_FIELD_MAC = "mac";
    private static final String USER_FIELD_NAME = "user";
    private static final String USER_FIELD_PASSWORD = "password";

    private static final String IP_CONNECTION_FIELD_ID = "_id";
    private static final String IP_CONNECTION_FIELD_MAC = "mac";
    private static final String IP_CONNECTION_FIELD_PROTOCOL = "protocol";
    private static final String IP_CONNECTION_FIELD_HOST = "host";
    private static final String IP_CONNECTION_FIELD_PORT = "port";
    private static final String IP_CONNECTION_FIELD_LAST_USAGE = "last_usage";

    /**
     * getAllDevices reads columns by their index in this array, so reordering it changes which
     * value each index yields.
     */
    private static final String[] DEVICE_FIELDS_ALL = new String[] {DEVICE_FIELD_DEV_ID, DEVICE_FIELD_MAC, DEVICE_FIELD_DEV_NAME, DEVICE_FIELD_FW_VERSION, DEVICE_FIELD_UI_VERSION,
        DEVICE_FIELD_SERIAL_NUMBER, DEVICE_FIELD_HW_REV, DEVICE_FIELD_CURRENT_USER, DEVICE_FIELD_SERVER, DEVICE_FIELD_BUILD_TIME};

    /**
     * readConnection reads indexes 1 to 3 (protocol, host, port) by name, so those positions must
     * keep their order. Index 0 is not read there.
     */
    private static final String[] IP_ADDRESS_FIELDS_ALL = new String[] {IP_CONNECTION_FIELD_ID, IP_CONNECTION_FIELD_PROTOCOL, IP_CONNECTION_FIELD_HOST, IP_CONNECTION_FIELD_PORT};

    /**
     * The context kept here is the application context that getInstance passes in, not the
     * caller's own context.
     */
    @SuppressLint("StaticFieldLeak")
    private static DeviceDatabaseHelper instance = null;

    private final Context appContext;

    private DeviceDatabaseHelper(Context context) {
        super(context, FILE_NAME, null, DB_VERSION);
        appContext = context;
    }

    /**
     * Creates the helper on the first call and returns that same helper afterwards. The context
     * argument of any later call is ignored.
     */
    public static DeviceDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Delete values in 'next remind' field for all the devices
     */
    public void clearNextRemind() {
        // A null where clause makes the update apply to every row of devices. getNextRemindTime
        // then returns null for every MAC.
        ContentValues values = new ContentValues();
        values.putNull(DEVICE_FIELD_NEXT_REMIND);
        getWritableDatabase().update(DEVICE_TABLE_NAME, values, null, null);
    }

    /**
     * Returns the name, firmware version, id and server from the first devices row with this MAC,
     * or null when no row matches.
     */
    public DeviceSummary getDeviceSummary(String mac) {
        String[] fields = new String[] {DEVICE_FIELD_FW_VERSION, DEVICE_FIELD_DEV_ID, DEVICE_FIELD_DEV_NAME, DEVICE_FIELD_SERVER};
        String[] where = new String[] {mac};

        try (Cursor cursor = getReadableDatabase().query(DEVICE_TABLE_NAME, fields, DEVICE_FIELD_MAC + "=?", where, null, null, null)) {
            if (cursor.moveToFirst()) {
                String deviceName = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_DEV_NAME));
                String server = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_SERVER));
                String devId = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_DEV_ID));
                String version = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_FW_VERSION));
                return new DeviceSummary(deviceName, version, devId, server);
            }
        }
        return null;
    }

    /**
     * Wraps getAllDevices so the query runs when the returned Single is used, not when this method is
     * called.
     */
    public Single<List<DeviceInfo>> observeDevices() {
        return Single.fromCallable(this::getAllDevices);
    }

    /**
     * Sorts on last_usage text, which insertConnection writes as a timestamp string in year-first
     * order, so text order follows time order. The limit "1" keeps only the newest row. Returns
     * null when the table is empty.
     */
    public IpConnection getLastConnection() {
        String[] fields = new String[] {IP_CONNECTION_FIELD_MAC, IP_CONNECTION_FIELD_PROTOCOL, IP_CONNECTION_FIELD_HOST, IP_CONNECTION_FIELD_PORT};
        String orderBy = IP_CONNECTION_FIELD_LAST_USAGE + " DESC ";

        try (Cursor cursor = getReadableDatabase().query(IP_CONNECTIONS_TABLE_NAME, fields, null, null, null, null, orderBy, "1")) {
            if (cursor.moveToNext()) {
                ServerAddress address = readConnection(cursor);
                return new IpConnection(address);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Returns the name and password of the users row that matches the device's current_user.
     * Returns null when mac is null, when nothing matches, or when that password is NULL, for
     * example after clearUserPassword.
     */
    public Credentials getCredentialsByMac(String mac) {
        if (mac == null) {
            return null;
        }
        // The column is qualified with the devices table name because the join in queryCredentials
        // also has users.mac. queryCredentials uses only the first element.
        String[] where = {DEVICE_TABLE_NAME + "." + DEVICE_FIELD_MAC + " = ?"};
        String[] whereArgs = {mac};
        return queryCredentials(where, whereArgs);
    }

    /**
     * First upserts the users row for this (mac, name) pair, which sets its password. Then it
     * upserts the devices row so that current_user points at this name. If no devices row exists
     * yet, the second step creates one holding only mac and current_user.
     */
    public long saveUserCredentials(String mac, String name, String password) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_FIELD_MAC, mac);
        values.put(USER_FIELD_NAME, name);
        values.put(USER_FIELD_PASSWORD, password);
        String[] where = {USER_FIELD_MAC + " = ? AND " + USER_FIELD_NAME + " = ?"};
        String[] whereArgs = {mac, name};
        // The selection matches both mac and name, so one MAC can hold several users rows, one per
        // name.
        upsertRow(USER_TABLE_NAME, new String[] {USER_FIELD_MAC, USER_FIELD_NAME}, where[0], whereArgs, values);

        ContentValues deviceValues = new ContentValues();
        deviceValues.put(DEVICE_FIELD_MAC, mac);
        deviceValues.put(DEVICE_FIELD_CURRENT_USER, name);
        where = new String[] {DEVICE_FIELD_MAC + " = ?"};
        whereArgs = new String[] {mac};
        // This runs after the users write, so once both finish, getCredentialsByMac and
        // getCurrentUser both find this pair.
        upsertRow(DEVICE_TABLE_NAME, new String[] {DEVICE_FIELD_MAC}, where[0], whereArgs, deviceValues);

        // NOTE: always 0
        return 0;
    }

    /**
     * Returns null when no devices row has this MAC or when next_remind is NULL. Otherwise
     * Timestamp.valueOf parses the stored text and throws IllegalArgumentException if the text is
     * not in JDBC timestamp form.
     */
    public Timestamp getNextRemindTime(String mac) {
        Timestamp nextRemind = null;
        String[] fields = new String[] {DEVICE_FIELD_NEXT_REMIND};
        String whereClause = DEVICE_FIELD_MAC + " = ?";
        String[] whereArgs = new String [] {mac};
        try (Cursor cursor = getReadableDatabase().query(DEVICE_TABLE_NAME, fields, whereClause, whereArgs, null, null, null)) {
            // moveToNext on a new cursor moves to the first row, so only the first matching row is
            // read.
            if (cursor.moveToNext() && !cursor.isNull(cursor.getColumnIndex(DEVICE_FIELD_NEXT_REMIND))) {
                String dbNextRemind = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_NEXT_REMIND));
                nextRemind = Timestamp.valueOf(dbNextRemind);
            }
        }
        return nextRemind;
    }

    public long saveCredentials(String mac, Credentials credentials) {
        return saveUserCredentials(mac, credentials.getUsername(), credentials.getPassword());
    }

    /**
     * Returns a map keyed by the caller's band labels. It is empty when no row matches or when the
     * 2.4 GHz name is NULL. Example: a row with default_ssid set and default_ssid_5g NULL yields
     * one entry, under band24.
     */
    public HashMap<String, WifiNetwork> getDefaultWifiSettings(String mac, String band24, String band5) {
        HashMap<String, WifiNetwork> result = new HashMap<>();

        String[] fields = new String[] {DEVICE_FIELD_WIFI_24_NAME, DEVICE_FIELD_WIFI_24_PASSWORD,
            DEVICE_FIELD_WIFI_50_NAME, DEVICE_FIELD_WIFI_50_PASSWORD};
        String whereClause = DEVICE_FIELD_MAC + "=?";
        String[] whereArgs = new String[] {mac};
        try (Cursor cursor = getReadableDatabase().query(DEVICE_TABLE_NAME, fields, whereClause, whereArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                int ssid24Index = cursor.getColumnIndex(DEVICE_FIELD_WIFI_24_NAME);
                int ssid5Index = cursor.getColumnIndex(DEVICE_FIELD_WIFI_50_NAME);
                int pass24Index = cursor.getColumnIndex(DEVICE_FIELD_WIFI_24_PASSWORD);
                int pass5Index = cursor.getColumnIndex(DEVICE_FIELD_WIFI_50_PASSWORD);

                if (!cursor.isNull(ssid24Index)) {
                    String network = cursor.getString(ssid24Index);
                    String password = cursor.getString(pass24Index);
                    // The 2.4 GHz and 5 GHz entries pass the same constant extra arguments and
                    // differ only in the third flag.
                    result.put(band24, new WifiNetwork(network, password, false, 1, "NONE", false));
                    // This check is nested, so a stored 5 GHz network is returned only when a 2.4
                    // GHz name is stored too.
                    if (!cursor.isNull(ssid5Index)) {
                        network = cursor.getString(ssid5Index);
                        password = cursor.getString(pass5Index);
                        result.put(band5, new WifiNetwork(network, password, true, 1, "NONE", false));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists every saved connection, newest first, and passes each one to IpAddressGroups.addEntry.
     * The LEFT JOIN keeps connections that have no matching devices row, such as those saved by
     * insertConnectionWithoutMac; for them the device name and id come back null.
     */
    public IpAddressGroups getIpConnectionsWithDevices() {
        // mac and _id are qualified because both tables have these columns. The cursor still
        // labels them mac and _id, so they are read by those plain names below.
        String[] fields = new String[] {IP_CONNECTIONS_TABLE_NAME + "." + IP_CONNECTION_FIELD_MAC,
            IP_CONNECTIONS_TABLE_NAME + "." + IP_CONNECTION_FIELD_ID, IP_CONNECTION_FIELD_PROTOCOL, IP_CONNECTION_FIELD_HOST,
            IP_CONNECTION_FIELD_PORT, IP_CONNECTION_FIELD_LAST_USAGE, DEVICE_FIELD_DEV_NAME, DEVICE_FIELD_DEV_ID};
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(IP_CONNECTIONS_TABLE_NAME + " LEFT JOIN " + DEVICE_TABLE_NAME + " ON "
            + IP_CONNECTIONS_TABLE_NAME + "." + IP_CONNECTION_FIELD_MAC + "=" + DEVICE_TABLE_NAME + "." + IP_CONNECTION_FIELD_MAC);
        String sortBy = IP_CONNECTION_FIELD_LAST_USAGE + " DESC ";
        IpAddressGroups connectionGroups = new IpAddressGroups();
        try (Cursor cursor = builder.query(getReadableDatabase(), fields, null, null, null, null, sortBy)) {
            while (cursor.moveToNext()) {
                ServerAddress address = readConnection(cursor);
                long id = cursor.getLong(cursor.getColumnIndex(IP_CONNECTION_FIELD_ID));
                String deviceName = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_DEV_NAME));
                String deviceId = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_DEV_ID));
                // Parses the last_usage text written by insertConnection.
                Timestamp lastUsage = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(IP_CONNECTION_FIELD_LAST_USAGE)));
                connectionGroups.addEntry(address, lastUsage, deviceName, deviceId, id);
            }
        }
        return connectionGroups;
    }

    /**
     * Returns false when no devices row has this MAC. The column is NOT NULL DEFAULT 0, so a row
     * that was never flagged also reads as false.
     */
    public boolean isLangChangeRefused(String mac) {
        String[] fields = new String[] {DEVICE_FIELD_LANG_CHANGE_REFUSED};
        String[] where = new String[] {mac};
        try (Cursor cursor = getReadableDatabase().query(DEVICE_TABLE_NAME, fields, DEVICE_FIELD_MAC + " = ?", where, null, null, null)) {
            if (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex(DEVICE_FIELD_LANG_CHANGE_REFUSED)) != 0;
            }
        }
        return false;
    }

    /**
     * Unlike getCredentialsByMac, this returns the current user name even when no matching users
     * row exists or its password is NULL; the password is null in those cases. Returns null when
     * mac is null, when no devices row matches, or when current_user is NULL.
     */
    public Credentials getCurrentUser(String mac) {
        if (mac == null) {
            return null;
        }
        String[] fields = {DEVICE_FIELD_CURRENT_USER, USER_FIELD_PASSWORD};

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The join condition includes current_user = user, so only the current user's row is
        // attached. The current_user and user columns are left unqualified because each exists in
        // only one table.
        builder.setTables(DEVICE_TABLE_NAME + " LEFT JOIN " + USER_TABLE_NAME + " ON "
            + DEVICE_TABLE_NAME + "." + DEVICE_FIELD_MAC + "=" + USER_TABLE_NAME + "." + DEVICE_FIELD_MAC
            + " AND " + DEVICE_FIELD_CURRENT_USER + "=" + USER_FIELD_NAME);

        try (Cursor cursor = builder.query(getReadableDatabase(), fields, "devices.mac = ?", new String[] {mac}, null, null, null)) {
            if (cursor.moveToNext()) {
                if (cursor.isNull(cursor.getColumnIndex(DEVICE_FIELD_CURRENT_USER))) {
                    return null;
                }
                String username = cursor.getString(cursor.getColumnIndex(DEVICE_FIELD_CURRENT_USER));
                String password = cursor.getString(cursor.getColumnIndex(USER_FIELD_PASSWORD));
                return new Credentials(username, password);
            }
            else {
                return null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the schema at DB_VERSION for a new database. lang_change_refused is the only
        // devices column that cannot be NULL.
        db.execSQL("CREATE TABLE " + DEVICE_TABLE_NAME + " ("
            + DEVICE_FIELD_ID + " INTEGER PRIMARY KEY,"
            + DEVICE_FIELD_MAC + " TEXT,"
            + DEVICE_FIELD_FW_VERSION + " TEXT,"
            + DEVICE_FIELD_UI_VERSION + " TEXT,"
            + DEVICE_FIELD_DEV_ID + " TEXT,"
            + DEVICE_FIELD_CURRENT_USER + " TEXT,"
            + DEVICE_FIELD_WIFI_24_NAME + " TEXT,"
            + DEVICE_FIELD_WIFI_24_PASSWORD +" TEXT,"
            + DEVICE_FIELD_WIFI_50_NAME + " TEXT,"
            + DEVICE_FIELD_WIFI_50_PASSWORD +" TEXT,"
            + DEVICE_FIELD_DEV_NAME + " TEXT,"
            + DEVICE_FIELD_SERVER + " TEXT,"
            + DEVICE_FIELD_NEXT_REMIND + " TEXT, "
            + DEVICE_FIELD_BUILD_TIME + " TEXT, "
            + DEVICE_FIELD_SERIAL_NUMBER + " TEXT, "
            + DEVICE_FIELD_HW_REV + " TEXT, "
            + DEVICE_FIELD_LANG_CHANGE_REFUSED + " INTEGER NOT NULL DEFAULT 0"
            + ")");

        db.execSQL("CREATE TABLE " + USER_TABLE_NAME + " ("
                + USER_FIELD_ID + " INTEGER PRIMARY KEY,"
                + USER_FIELD_MAC + " TEXT,"
                + USER_FIELD_NAME + " TEXT,"
                + USER_FIELD_PASSWORD + " TEXT"
                + ")");

        // With ON CONFLICT REPLACE, saving the same mac, protocol, host and port again deletes the
        // old row and inserts a new one. The history keeps one row per address, with a fresh
        // last_usage and a new _id.
        db.execSQL("CREATE TABLE " + IP_CONNECTIONS_TABLE_NAME + " ("
            + IP_CONNECTION_FIELD_ID + " INTEGER PRIMARY KEY,"
            + IP_CONNECTION_FIELD_MAC + " TEXT NOT NULL,"
            + IP_CONNECTION_FIELD_PROTOCOL + " TEXT NOT NULL,"
            + IP_CONNECTION_FIELD_HOST + " TEXT NOT NULL,"
            + IP_CONNECTION_FIELD_PORT + " INTEGER NOT NULL,"
            + IP_CONNECTION_FIELD_LAST_USAGE + " TEXT, "
            + "UNIQUE(" + IP_CONNECTION_FIELD_MAC + "," + IP_CONNECTION_FIELD_PROTOCOL + ","
                + IP_CONNECTION_FIELD_HOST + "," + IP_CONNECTION_FIELD_PORT + ") ON CONFLICT REPLACE"
            + ")");
    }

    /**
     * Runs the steps in order. For example, upgrading from 5 to 7 runs from_5_to_6.sql and then
     * from_6_to_7.sql. runAssetScript logs a missing script and returns, so the loop goes on to
     * the next step. An SQL error thrown by a statement ends the loop, and the catch below logs
     * it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.logVerbose(TAG, "Updating table from " + oldVersion + " to " + newVersion);
        try {
            for (int version = oldVersion; version < newVersion; ++version) {
                // Locale.ENGLISH keeps the version numbers in ASCII digits on any device locale,
                // so the asset path always matches.
                String scriptFile = String.format(Locale.ENGLISH, "sql_upgrades/from_%d_to_%d.sql", version, version + 1);
                AppLog.logVerbose(TAG, "Looking for migration file: " + scriptFile);
                runAssetScript(db, appContext, scriptFile);
            }
        }
        catch (Exception ex) {
            AppLog.logVerboseWithCause(TAG, "Exception running upgrade script:", ex);
        }
    }

    /**
     * Without a where clause, this resets the flag for every device, and isLangChangeRefused then
     * returns false for all of them.
     */
    public void clearLangChangeRefused() {
        ContentValues values = new ContentValues();
        values.put(DEVICE_FIELD_LANG_CHANGE_REFUSED, 0);
        getWritableDatabase().update(DEVICE_TABLE_NAME, values, null, null);
    }

    public void insertConnectionWithoutMac(ServerAddress address) {
        insertConnection(address, null);
    }

    /**
     * Builds one placeholder per id. Example: ids [4, 9] give "_id in (?,?)" with the arguments
     * "4" and "9". The ids are bound, not pasted into the SQL.
     */
    public void deleteConnections(ArrayList<Long> ids) {
        String[] whereArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); ++i) {
            whereArgs[i] = String.valueOf(ids.get(i));
        }
        String where = String.format("%s in (%s)", IP_CONNECTION_FIELD_ID,
            TextUtils.join(",", Collections.nCopies(whereArgs.length, "?")));
        getWritableDatabase().delete(IP_CONNECTIONS_TABLE_NAME, where, whereArgs);
    }

    // Credentials

    public long setCurrentUser(String mac, String currentUser) {
        // A null currentUser stores SQL NULL, and getCurrentUser and getCredentialsByMac then
        // return null. Returns the number of rows updated, which is 0 when no devices row has this
        // MAC; no row is created.
        ContentValues values = new ContentValues();
        if (currentUser != null) {
            values.put(DEVICE_FIELD_CURRENT_USER, currentUser);
        }
        else {
            values.putNull(DEVICE_FIELD_CURRENT_USER);
        }
        return getWritableDatabase().update(DEVICE_TABLE_NAME, values, DEVICE_FIELD_MAC + "=?",
            new String[]{mac});
    }

    /**
     * Updates only an existing devices row. An unknown MAC changes nothing.
     */
    public void setLangChangeRefused(String mac) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_FIELD_LANG_CHANGE_REFUSED, 1);
        getWritableDatabase().update(DEVICE_TABLE_NAME, values, DEVICE_FIELD_MAC + "=?", new String[]{mac});
    }

    /**
     * Callers pass at least one network; an empty list leaves values empty, and
     * SQLiteDatabase.update rejects empty values with IllegalArgumentException. When the list
     * holds two networks on the same band, the later one wins. A band missing from the list keeps
     * its stored values. Returns the number of updated rows.
     */
    public int updateDefaultWifiSettings(String mac, List<WifiNetwork> networks) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < networks.size(); i++) {
            WifiNetwork network = networks.get(i);
            if (network.is5GHz()) {
                values.put(DEVICE_FIELD_WIFI_50_NAME, network.getSsid());
                values.put(DEVICE_FIELD_WIFI_50_PASSWORD, network.getPassword());
            }
            else {
                values.put(DEVICE_FIELD_WIFI_24_NAME, network.getSsid());
                values.put(DEVICE_FIELD_WIFI_24_PASSWORD, network.getPassword());
            }
        }

        return getWritableDatabase().update(DEVICE_TABLE_NAME, values, DEVICE_FIELD_MAC + "=?", new String[] {mac});
    }

    /**
     * Sets password to NULL only on the users row whose name is the device's current_user. The MAC
     * is bound twice, once for each placeholder. Afterwards getCredentialsByMac returns null,
     * while getCurrentUser still returns the name with a null password.
     */
    public void clearUserPassword(String mac) {
        ContentValues values = new ContentValues();
        values.putNull(USER_FIELD_PASSWORD);
        String whereClause = USER_FIELD_MAC + "=?" + " AND " + USER_FIELD_NAME + "="
            + "(SELECT " + DEVICE_FIELD_CURRENT_USER + " FROM " + DEVICE_TABLE_NAME + " WHERE " + DEVICE_FIELD_MAC + "=?)";
        getWritableDatabase().update(USER_TABLE_NAME, values, whereClause, new String[] {mac, mac});
    }

    /**
     * For an IP connection, records the resolved address in the history under deviceInfo's MAC
     * before updating the devices row for the mac argument. The history row is written even when
     * no devices row matches. Returns the number of devices rows updated, and never inserts one.
     */
    public long updateDeviceInfo(String mac, DeviceInfo deviceInfo, Connection connection) {
        if (connection instanceof IpConnection) {
            ServerAddress serverAddressWithMac = ((IpConnection)connection).resolve(appContext);
            insertConnection(serverAddressWithMac, deviceInfo.getMacAddress());
        }
        ContentValues deviceValues = new ContentValues();
        deviceValues.put(DEVICE_FIELD_DEV_ID, deviceInfo.getId());
        deviceValues.put(DEVICE_FIELD_DEV_NAME, deviceInfo.getName());
        deviceValues.put(DEVICE_FIELD_FW_VERSION, deviceInfo.getVersion());
        deviceValues.put(DEVICE_FIELD_UI_VERSION, deviceInfo.getUiVersion());
        deviceValues.put(DEVICE_FIELD_BUILD_TIME, deviceInfo.getBuildTime());
        deviceValues.put(DEVICE_FIELD_SERIAL_NUMBER, deviceInfo.getSerialNumber());
        deviceValues.put(DEVICE_FIELD_HW_REV, deviceInfo.getHwRevision());
        // currentUser holds the logged-in user's name (HomeViewModel sets it before this call), which
        // getCurrentUser later reads back as the username.
        deviceValues.put(DEVICE_FIELD_CURRENT_USER, deviceInfo.getCurrentUser());

        return getWritableDatabase().update(DEVICE_TABLE_NAME, deviceValues, DEVICE_FIELD_MAC + "=?", new String[] {mac});
    }

    /**
     * Returns the number of rows updated, which is 0 when no devices row has this MAC.
     */
    public long updateServer(String mac, String serverAddress) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_FIELD_SERVER, serverAddress);
        return getWritableDatabase().update(DEVICE_TABLE_NAME, values, DEVICE_FIELD_MAC + "=?", new String[]{mac});
    }

    /**
     * An empty path is logged and skipped. A failure to open or read the asset is logged, not
     * thrown, so onUpgrade goes on to its next step. SQL errors are not IOExceptions, so they pass
     * up to onUpgrade. The finally block closes the reader whether or not the script ran.
     */
    private void runAssetScript(SQLiteDatabase db, Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            AppLog.logVerbose(TAG, "SQL script file name is empty");
            return;
        }
        AppLog.logVerbose(TAG, "Script found. Executing...");
        AssetManager assetManager = context.getAssets();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open(path)));
            executeScript(db, reader);
        }
        catch (IOException ex) {
            AppLog.logErrorWithCause(TAG, "IOException:", ex);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    AppLog.logErrorWithCause(TAG, "IOException:", ex);
                }
            }
        }
    }

    /**
     * The INNER JOIN plus the appended current_user = user term keeps only the device's current
     * user row. SQLiteQueryBuilder joins that term with the passed selection by AND. Returns null
     * when no row matches or when the password is NULL.
     */
    private Credentials queryCredentials(String[] whereClause, String[] whereArgs) {
        String[] fields = new String[] {USER_FIELD_NAME, USER_FIELD_PASSWORD};

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DEVICE_TABLE_NAME + " INNER JOIN " + USER_TABLE_NAME + " ON "
            + DEVICE_TABLE_NAME + "." + DEVICE_FIELD_MAC + "=" + USER_TABLE_NAME + "." + DEVICE_FIELD_MAC);
        builder.appendWhere(DEVICE_FIELD_CURRENT_USER + "=" + USER_FIELD_NAME);
        try (Cursor cursor = builder.query(getReadableDatabase(), fields, whereClause[0], whereArgs, null, null, null)) {
            if (cursor.moveToNext()) {
                if (cursor.isNull(cursor.getColumnIndex(USER_FIELD_PASSWORD))) {
                    return null;
                }
                String userName = cursor.getString(cursor.getColumnIndex(USER_FIELD_NAME));
                String password = cursor.getString(cursor.getColumnIndex(USER_FIELD_PASSWORD));
                return new Credentials(userName, password);
            }
            return null;
        }
    }

    /**
     * Gathers lines until one ends with ";" and then runs the gathered text as one statement. For
     * example, the lines "ALTER TABLE devices" and "ADD COLUMN x TEXT;" run together. A statement
     * must therefore end with ";" as the last character of a line, and text after the final ";" is
     * never run.
     */
    private void executeScript(SQLiteDatabase db, BufferedReader reader) throws IOException {
        StringBuilder query = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            query.append(line).append("\n");
            if (line.endsWith(";")) {
                db.execSQL(query.toString());
                query = new StringBuilder();
            }
        }
    }

    /**
     * Looks columns up by name, so it works both on the plain query in getLastConnection and on
     * the join in getIpConnectionsWithDevices. A NULL port selects the constructor that takes no
     * port.
     */
    private ServerAddress readConnection(Cursor cur) {
        String protocol = cur.getString(cur.getColumnIndex(IP_ADDRESS_FIELDS_ALL[1]));
        String host = cur.getString(cur.getColumnIndex(IP_ADDRESS_FIELDS_ALL[2]));
        if (!cur.isNull(cur.getColumnIndex(IP_ADDRESS_FIELDS_ALL[3]))) {
            int port = cur.getInt(cur.getColumnIndex(IP_ADDRESS_FIELDS_ALL[3]));
            return new ServerAddress(protocol, host, port);
        }
        else {
            return new ServerAddress(protocol, host);
        }
    }

    /**
     * Builds one DeviceInfo per devices row, in no set order, using the column positions in
     * DEVICE_FIELDS_ALL. It returns an empty list when the table is empty. The fourth, twelfth and
     * thirteenth constructor arguments are constants here.
     */
    private List getAllDevices() {
        List devices = new ArrayList();
        try (Cursor cursor = getReadableDatabase().query(DEVICE_TABLE_NAME, DEVICE_FIELDS_ALL, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[0]));
                String name = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[2]));
                String mac = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[1]));
                String fw_version = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[3]));
                String ui_version = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[4]));
                String currentUser = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[7]));
                String server = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[8]));
                String buildTime = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[9]));
                String serialNumber = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[5]));
                String hwRevision = cursor.getString(cursor.getColumnIndex(DEVICE_FIELDS_ALL[6]));
                devices.add(new DeviceInfo(name, fw_version, id, null, mac, buildTime, serialNumber, hwRevision,
                    server, ui_version, currentUser, 0, false));
            }
        }
        return devices;
    }

    /**
     * The mac column is NOT NULL, so a missing MAC is stored as the text "null". All rows without
     * a MAC share that value, so repeating one address still replaces its row. CONFLICT_REPLACE
     * matches the table's own REPLACE rule.
     */
    private void insertConnection(ServerAddress serverAddressWithMac, String macIfAny) {
        ContentValues ipConnectionsValues = new ContentValues();
        if (macIfAny == null) {
            ipConnectionsValues.put(IP_CONNECTION_FIELD_MAC, "null");
        }
        else {
            ipConnectionsValues.put(IP_CONNECTION_FIELD_MAC, macIfAny);
        }
        ipConnectionsValues.put(IP_CONNECTION_FIELD_PROTOCOL, serverAddressWithMac.getScheme());
        ipConnectionsValues.put(IP_CONNECTION_FIELD_HOST, serverAddressWithMac.getHost());
        ipConnectionsValues.put(IP_CONNECTION_FIELD_PORT, serverAddressWithMac.getPort());
        // Stores the current time as text; getLastConnection and getIpConnectionsWithDevices sort
        // on this column.
        ipConnectionsValues.put(IP_CONNECTION_FIELD_LAST_USAGE, AppUtils.now().toString());
        getWritableDatabase().insertWithOnConflict(IP_CONNECTIONS_TABLE_NAME, null, ipConnectionsValues,
            SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Counts the rows that match whereClause, then updates them all or inserts a single new row.
     * Example: saving an existing (mac, name) pair in saveUserCredentials updates its password,
     * while a new name inserts a second users row for the same MAC.
     */
    private void upsertRow(String table, String[] fields, String whereClause, String[] whereArgs, ContentValues values) {
        int count;
        try (Cursor cursor = getReadableDatabase().query(table, fields, whereClause, whereArgs, null, null, null)) {
            count = cursor.getCount();
        }
        if (count > 0) {
            getWritableDatabase().update(table, values, whereClause, whereArgs);
        }
        else {
            getWritableDatabase().insert(table, null, values);
        }
    }
}
