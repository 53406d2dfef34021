/*
 * Downloads device configuration backups and stores them as files under files/configs/<mac>, and
 * lists them back. Both download paths look up stored credentials by MAC, get a DevInfoService
 * from DeviceConnector, fetch the bytes and write them to a file named with a timestamp. The
 * background path also calls DriveSync and reports through ConfigCallback. DSYSINIT backups carry
 * "v4" in their name, which is how filterFiles tells them apart from those of other models.
 */
package ru.drarano.drcu.device.config;

import android.content.Context;

import io.reactivex.Single;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.drarano.drcu.AppFileStorage;
import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.ConfigFetchException;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.device.DeviceConnector.DeviceModel;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.sync.DriveSync;

public class ConfigurationManager {
    private static final String logTag = AppLog.prefixTag("ConfigurationManager");

    public interface ConfigCallback {
        void onFinish();
        void onFailure();
    }

    /**
     * For DSYSINIT only names containing "v4" are kept; for every other model only the rest are
     * kept. The test is a substring check, so a version text that contains "v4" is also counted as
     * DSYSINIT.
     */
    public static List<File> filterFiles(List<File> files,
                                         DeviceModel deviceModel) {
        List<File> filteredFiles = new ArrayList<>();
        for (File file : files) {
            if (deviceModel.equals(DeviceModel.DSYSINIT))  {
                if (isV4File(file))
                    filteredFiles.add(file);
            } else {
                if (!isV4File(file))
                    filteredFiles.add(file);
            }
        }
        return filteredFiles;
    }

    private static boolean isV4File(File file) {
        return file.getName().contains("v4");
    }

    /**
     * Builds "<version>_v4_<yyyy.MM.dd HH:mm:ss>" for DSYSINIT and "<version>_<timestamp>"
     * otherwise. Locale.US keeps the digits ASCII. The time is kept to the second, so two saves
     * within the same second produce the same name.
     */
    private static String buildFileName(DeviceInfo deviceInfo) {
        String dateAndTime = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm:ss", Locale.US
        ).format(new Date());
        StringBuilder fileNameBuilder = new StringBuilder(deviceInfo.getVersion());
        if (deviceInfo.getDeviceType().equals(DeviceModel.DSYSINIT)) {
            fileNameBuilder
                    .append("_")
                    .append("v4");
        }
        fileNameBuilder
                .append("_")
                .append(dateAndTime);
        return fileNameBuilder.toString();
    }

    public static Single<File[]> listConfigFiles(Context context) {
        // AppFileStorage creates a missing configs directory, so no backups give an empty list.
        return Single.fromCallable(() -> AppFileStorage.listConfigFiles(context));
    }

    public static File configDir(Context context, String folder) {
        File configDir = new File(context.getFilesDir(), "configs/" + folder);
        // The result of mkdirs is not checked; a directory that cannot be created is only noticed
        // when it is used.
        if (!configDir.exists()) configDir.mkdirs();
        return configDir;
    }

    public static List<File> listConfigs(Context context,
                                         String mac,
                                         DeviceModel deviceModel) {
        File configDir = configDir(context, mac);
        List<File> list = Arrays.asList(configDir.listFiles());
        // A null model skips filtering, so backups of every kind are returned.
        if (deviceModel != null) {
            list = filterFiles(list, deviceModel);
        }
        // Names start with the version, so the sort groups files by version first and by timestamp
        // second.
        Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    /**
     * Fetches with readFile, using only the username and password, as opposed to the cookie-based
     * export in downloadInBackground.
     */
    public static void downloadAndSave(Context context, Connection conn, DeviceInfo deviceInfo)
            throws ConfigException {
        ServerAddress session = conn.resolve(context);
        DevInfoService d = DeviceConnector.getOrCreateDevice(deviceInfo, session);
        if (session == null) {
            throw new ConfigException("Unable to get address: " + conn.getName());
        }
        Credentials creds = getCredentials(context, deviceInfo.getMacAddress());
        byte[] response = fetchConfigFor(d, creds, conn);
        writeConfigFile(deviceInfo, configDir(context, deviceInfo.getMacAddress()), response);
    }

    /**
     * Each call starts a new thread, and the callbacks run on that thread. After a failure
     * onFailure runs and then onFinish, so onFinish is reached after success and after these
     * exceptions alike.
     */
    public static void downloadInBackground(
            Context context, ServerAddress session, String cookie, DeviceInfo deviceInfo, ConfigCallback callback) {
        new Thread(() -> {
            try {
                File configDir = configDir(context, deviceInfo.getMacAddress());
                Credentials creds = getCredentials(context, deviceInfo.getMacAddress());
                DevInfoService d = DeviceConnector.getOrCreateDevice(deviceInfo, session);
                byte[] config = fetchConfig(d, creds, session.toUrlString(), cookie);
                writeConfigFile(deviceInfo, configDir, config);
                DriveSync.syncIfSignedIn(context);
            } catch (ConfigException | ConfigFetchException e) {
                AppLog.logError(logTag, e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }
            if (callback != null) {
                callback.onFinish();
            }
        }).start();
    }

    /**
     * Throws instead of returning null, so both download paths stop before contacting the device
     * when no credentials are saved.
     */
    private static Credentials getCredentials(Context context, String mac) throws ConfigException {
        DeviceDatabaseHelper db = DeviceDatabaseHelper.getInstance(context);
        Credentials creds = db.getCredentialsByMac(mac);

        if (creds == null) {
            throw new ConfigException("No name and password for mac: " + mac);
        }
        return creds;
    }

    /**
     * Uses exportFile with the address and session cookie; a null reply becomes a ConfigException
     * naming the user and address.
     */
    private static byte[] fetchConfig(DevInfoService device, Credentials credentials,
                                      String address, String cookie)
            throws ConfigException {
        byte[] response = device.exportFile(
                credentials.getUsername(), credentials.getPassword(), address, cookie);
        if (response == null) {
            throw new ConfigException("Config not received: " +
                    credentials.getUsername() + ", " + address);
        }
        return response;
    }

    /**
     * The connection is used only for its name in the error message.
     */
    private static byte[] fetchConfigFor(DevInfoService device, Credentials credentials,
                                         Connection connection) throws ConfigException {
        byte[] response = device.readFile(
                credentials.getUsername(), credentials.getPassword());
        if (response == null) {
            throw new ConfigException("Config not received: " +
                    credentials.getUsername() + ", " +
                    connection.getName());
        }
        return response;
    }

    private static void writeConfigFile(DeviceInfo deviceInfo, File configDir, byte[] bytes) throws ConfigException {
        try {
            String fileName = buildFileName(deviceInfo);
            File configFile = new File(configDir, fileName);
            // A file that already exists, such as one from a save in the same second, is reused,
            // and FileOutputStream truncates it before writing.
            if (!configFile.exists() && !configFile.createNewFile()) {
                throw new ConfigException("Unable to write file: " + configFile.getAbsolutePath());
            }

            try (OutputStream outputStream = new FileOutputStream(configFile)) {
                outputStream.write(bytes);
            }
        } catch (IOException ole) {
            throw new ConfigException("IO error while save: " + ole.getMessage());
        }
    }
}
