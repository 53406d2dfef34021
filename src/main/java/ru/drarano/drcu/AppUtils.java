/*
 * Static helpers used across the app: they build the support text from device details, compare UI
 * versions from the device and from bundled assets, read the Chrome version from a user agent,
 * check the wlan0 MAC address, probe a server over HTTP, and read assets and streams. Version
 * handling is a chain: readVersionInfo gets two JSON documents, and pickNewerVersion parses each
 * with parseUiVersion and keeps the title with the higher number. Most failures become null, -1 or
 * false results instead of exceptions, but readAsset and readStream pass IOException on.
 */
package ru.drarano.drcu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.ui.version.UiVersion;

public class AppUtils {

    public static String buildSupportEmail(
            Context context,
            DeviceInfo deviceInfo
    ) {
        StringBuilder recordBuilder = new StringBuilder();
        // The device name and version line is always written first; each later line is added only
        // when its field is non-null, using the matching string resource as the format.
        recordBuilder.append(context.getString(
                R.string.help_email_device_info,
                deviceInfo.getName(),
                deviceInfo.getVersion()));
        if (deviceInfo.getId() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_device_id, deviceInfo.getId()));
        }
        if (deviceInfo.getCurrentUser() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_user, deviceInfo.getCurrentUser()));
        }
        if (deviceInfo.getMacAddress() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_mac, deviceInfo.getMacAddress()));
        }
        if (deviceInfo.getId() != null) {
            recordBuilder
                    .append(context
                            .getString(R.string.help_email_device_id, deviceInfo.getId()));
        }

        if (deviceInfo.getUiVersion() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_ui_version, deviceInfo.getUiVersion()));
        }
        if (deviceInfo.getBuildTime() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_build_time, deviceInfo.getBuildTime()));
        }
        if (deviceInfo.getHwRevision() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_hw_revision, deviceInfo.getHwRevision()));
        }
        if (deviceInfo.getSerialNumber() != null) {
            recordBuilder
                    .append(context.getString(R.string.help_email_serial_number, deviceInfo.getSerialNumber()));
        }
        return recordBuilder.toString();
    }

    /**
     * Takes two raw version.json documents, not version strings. The first wins only when its
     * number is strictly higher, and otherwise the second wins if it parsed. E.g. 1002000 against
     * 1001009 keeps the first title, equal numbers keep the second, and two unparsable inputs give
     * null.
     */
    private static String pickNewerVersion(String versionStrOne, String versionStrTwo) {
        UiVersion versionOne = parseUiVersion(versionStrOne);
        UiVersion versionTwo = parseUiVersion(versionStrTwo);
        String newVersionStr;
        if (versionOne.getVersion() > versionTwo.getVersion()) {
            newVersionStr = versionOne.getTitle();
        } else if (versionTwo.getVersion() != -1) {
            newVersionStr = versionTwo.getTitle();
        } else {
            newVersionStr = null;
        }
        return newVersionStr;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Joins the first three dotted parts, each padded to three digits, into one integer, e.g.
     * "1.12.3" gives 1012003; fewer than three parts, or a non-numeric part, give -1.
     */
    public static UiVersion parseUiVersion(String data) {
        if (data == null) {
            return new UiVersion(null, -1);
        }

        String versionStr;
        int versionNum;
        try {
            // The input is a JSON object whose "uiVersion" field holds the dotted version;
            // malformed JSON or a missing field lands in the catch below and yields -1.
            JSONObject jsonObject = new JSONObject(data);
            versionStr = jsonObject.getString("uiVersion");
            String[] parts = versionStr.split("\\.");
            StringBuilder versionBuilder = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                versionBuilder.append(String.format(Locale.ENGLISH, "%03d", Integer.parseInt(parts[i])));
            }
            versionNum = Integer.parseInt(versionBuilder.toString());
        } catch (JSONException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
            versionStr = null;
            versionNum = -1;
        }

        UiVersion version = new UiVersion(versionStr, versionNum);
        return version;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String readVersionInfo(DevInfoService devInfoService, Context context) {
        String devVersionStr;
        // Any Throwable while fetching /version.json leaves the device side null, which
        // parseUiVersion turns into -1, so the bundled version wins.
        try {
            devVersionStr = devInfoService.fetchRaw(
                    devInfoService.getDevice().withPath("/version.json")
            );
        } catch (Throwable tr) {
            devVersionStr = null;
        }

        String assetVersionStr;
        try {
            InputStream assetStream = context.getAssets().open("anweb/version.json");
            assetVersionStr = readStream(assetStream);
        } catch (IOException e) {
            // Without the bundled anweb/version.json the device response is returned as fetched,
            // without being parsed.
            return devVersionStr;
        }

        // Ties go to the bundled asset, since pickNewerVersion prefers its first argument only
        // when it is strictly newer.
        return pickNewerVersion(devVersionStr, assetVersionStr);
    }

    /**
     * The match needs "Chrome/", a major number, a dot and then only digits, dots and spaces up to
     * "Mobile", so user agents without "Mobile" there give -1. E.g. "Chrome/96.0.4664.45 Mobile
     * Safari" matches, and the text between the slash and the first dot gives 96.
     */
    public static int parseChromeVersion(String userAgentString) {
        Pattern p = Pattern.compile("Chrome/\\d+\\.[\\d.\\s]*Mobile");
        Matcher m = p.matcher(userAgentString);
        if (m.find()) {
            String chromeVerString = m.group();
            int dotIdx = chromeVerString.indexOf(".");
            return Integer.parseInt(
                    chromeVerString.substring(
                            chromeVerString.indexOf("/") + 1,
                            dotIdx));
        } else {
            return -1;
        }
    }

    /**
     * Returns true only when an interface named wlan0 (in any case) exists and its hardware
     * address equals macAddress, ignoring case. The address is written as upper-case hex pairs
     * joined by colons, such as "0A:1B:2C:3D:4E:5F". The argument must be non-null. A missing
     * interface, a null or empty hardware address or a socket error ends in false for any
     * non-empty argument.
     */
    public static boolean matchesWlanMac(String macAddress) {
        String interfaceMacAddr = null;
        try {
            List<NetworkInterface> interfaces;
            Enumeration<NetworkInterface> interfacesEnumeration =
                    NetworkInterface.getNetworkInterfaces();
            if (interfacesEnumeration == null) {
                return false;
            }
            interfaces = Collections.list(interfacesEnumeration);

            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    interfaceMacAddr = "";
                }

                StringBuilder buf = new StringBuilder();
                if (mac != null) {
                    for (byte aByte : mac) {
                        buf.append(String.format("%02X:", aByte));
                    }
                }

                if (buf.length() > 0) {
                    // Drops the colon left after the last byte.
                    buf.deleteCharAt(buf.length() - 1);
                    interfaceMacAddr = buf.toString();
                }
            }
        } catch (SocketException ex) {
            AppLog.logError("GET Current MAC Address ERROR", ex.getMessage());
        }
        return macAddress.equalsIgnoreCase(interfaceMacAddr);
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Sends one request with 5-second connect, read and write timeouts. It reports whether the
     * final request, after any redirects the client follows, used HTTPS. The status code isn't
     * checked, so any answer over HTTPS counts, and any exception, timeouts included, gives false.
     */
    public static boolean checkUrlReachable(ServerAddress serverAddress) {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(serverAddress.toUrlString());
            Request request = builder.build();

            OkHttpClient.Builder clientBuilder = ConnectionHelper.newClientBuilder();
            clientBuilder.connectTimeout(5, TimeUnit.SECONDS);
            clientBuilder.readTimeout(5, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(5, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            Response result = client.newCall(request).execute();

            // Closing the body releases the connection, since only the response's request data is
            // needed.
            if (result.body() != null) {
                result.body().close();
            }

            return result.request().url().isHttps();
        } catch (Exception e) {
            AppLog.logVerbose("Utils", "Https check error " + e.getMessage());
            return false;
        }
    }

    public static void logSupportInfo(Context context, DeviceInfo deviceInfo) {
        String message = "\n" +
                "************************************" +
                AppUtils.buildSupportEmail(context, deviceInfo) +
                "\n************************************";
        // Logged at warning level, which AppLog writes to the Android log whether or not
        // loggingEnabled is set.
        AppLog.logWarning("Utils", message);
    }

    public static String readAsset(Context context, String name) throws IOException {
        InputStream assetStream = context.getAssets().open(name);
        byte[] buffer = new byte[assetStream.available()];
        assetStream.read(buffer);
        // Bytes are decoded with the platform default charset.
        return new String(buffer);
    }

    /**
     * device_icons/index.json maps each deviceImage key to a file name in the same asset folder.
     * An unknown key, a missing asset or bad JSON gives null, as does a file BitmapFactory cannot
     * decode.
     */
    public static Bitmap loadDeviceIcon(String deviceImage, Context context) {
        Bitmap result = null;
        try {
            String indexStr = readAsset(context, "device_icons/index.json");
            JSONObject jsonObject = new JSONObject(indexStr);
            if (!jsonObject.has(deviceImage)) {
                return null;
            }
            String iconName = jsonObject.getString(deviceImage);
            AssetManager assets = context.getAssets();
            String fileName = "device_icons/" + iconName;
            InputStream instr = assets.open(fileName);
            result = BitmapFactory.decodeStream(instr);
            instr.close();
        } catch (IOException | JSONException e) {
            AppLog.logVerbose("Utils", "Bitmap read error");
        }
        return result;
    }

    /**
     * Each line is followed by "\n", so "\r\n" endings become "\n" and a non-empty result ends
     * with a newline. After reading, the reader is closed, which closes the caller's stream as
     * well.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        String line;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        bufferedInputStream.close();
        return builder.toString();
    }
}
