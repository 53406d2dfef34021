/*
 * Gathers static helpers for the app's networking: building OkHttp clients and request bodies,
 * joining and binding to Wi-Fi networks, checking whether a server address accepts TCP
 * connections, and reading radio, SIM, location and mobile-data state. Each method fetches the
 * system service it needs from the given Context on every call, and the class keeps no mutable
 * state of its own. The binding methods change process-wide state: after bindProcessToWifi, or
 * after the Android Q and later path of connectToWifi, the process's sockets go through the chosen
 * network until unbindProcessNetwork clears it.
 */
package ru.drarano.drcu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;

public class ConnectionHelper {

    private static final String TAG = AppLog.prefixTag("ConnectionHelper");
    /**
     * Used by createJsonBody, so every JSON body is sent with an explicit UTF-8 charset.
     */
    private final static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json;charset=UTF-8");

    /**
     * Returns a builder rather than a client, so callers can add settings before build;
     * createHttpClient is the plain case. Names ending in local are resolved through
     * LocalDomainResolver instead of system DNS.
     */
    @SuppressLint("TrustAllX509TrustManager")
    public static OkHttpClient.Builder newClientBuilder() {
        X509TrustManager trustAllCerts = new X509TrustManager() {  // trust to all certificates
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{}; }
        };

        SSLSocketFactory sslSocketFactory;
        // If the SSL context can't be created, the platform's default socket factory stands in, so
        // building a client never fails at this step.
        try {
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, new TrustManager[]{trustAllCerts}, new SecureRandom());
            sslSocketFactory = context.getSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            AppLog.logDebugWithCause(TAG, "Certificate error", e);
            sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level writes full request and response headers and bodies to the log for every call
        // made with this client.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(sslSocketFactory, trustAllCerts);
        // CLEARTEXT is listed so plain http URLs work alongside TLS ones.
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
        builder.hostnameVerifier((hostname, session) -> true);
        builder.addInterceptor(loggingInterceptor);
        builder.dns(hostname -> {
            // The test is a plain suffix match, so a name like mylocal takes this branch as well
            // as device.local.
            if (hostname.endsWith("local")) {
                MaybeValue<String> domain = LocalDomainResolver.getLocalDomain(hostname);
                if (!domain.isPresent()) {
                    // The call then fails with this exception, and system DNS is never tried for
                    // such names.
                    throw new UnknownHostException("No such local device: " + hostname);
                }
                // Only the single address from getByName is returned, so OkHttp has no alternate
                // address to fall back to.
                InetAddress inetAddress = InetAddress.getByName(domain.get());
                List<InetAddress> result = new ArrayList<>();
                result.add(inetAddress);
                return result;
            } else {
                return Dns.SYSTEM.lookup(hostname);
            }
        });
        return builder;
    }

    /**
     * Does nothing when the Wi-Fi service is missing or fine location permission isn't granted.
     * Any exception from the platform calls is logged instead of propagated, and the caller gets
     * no result either way.
     */
    public static void connectToWifi(Context context, String ssid) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return;
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Saved networks store their SSID wrapped in double quotes, so the plain name is
                // quoted before comparing; e.g. ssid Home matches a stored "Home" with quotes.
                // Without a saved entry nothing happens.
                List<WifiConfiguration> list = manager.getConfiguredNetworks();
                if (list == null) {
                    return;
                }
                for (WifiConfiguration configuration : list) {
                    if (configuration.SSID.equals(String.format("\"%s\"", ssid))) {
                        // Passing true disables the other saved networks, so the device switches
                        // to this one.
                        manager.enableNetwork(configuration.networkId, true);
                        break;
                    }
                }
            } else {
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .build();
                // Dropping the INTERNET capability lets an access point without internet access
                // satisfy the request.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        // Binding sends every socket of the process over this network, including
                        // later OkHttp calls, until unbindProcessNetwork clears it.
                        connectivityManager.bindProcessToNetwork(network);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logError("RECONNECTION_ERROR", e.getMessage());
        }
    }

    /**
     * Resolves the connection to a concrete address first. A null result counts as unreachable
     * without any network traffic.
     */
    public static boolean isHostReachable(Context context, Connection serverAddress) {
        ServerAddress config = serverAddress.resolve(context);
        return config != null && pingHost(config);
    }

    /**
     * Reachability means a TCP connect succeeding within 500 ms, not an ICMP ping. Local hosts are
     * first turned into a name through LocalDomainResolver, and a missing or failing lookup counts
     * as unreachable.
     */
    private static boolean pingHost(ServerAddress config) {
        String host;
        if (config.isLocal()) {
            try {
                MaybeValue<String> hostname = LocalDomainResolver.getLocalDomain(config.getHost());
                if (hostname.isPresent()) {
                    host = hostname.get();
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppLog.logDebugWithCause(TAG, "Local domain resolve failed", e);
                return false;
            }
        } else {
            host = config.getHost();
        }
        InetSocketAddress socketAddress;
        // Without an explicit port the scheme picks it: https gives 443 and any other scheme gives
        // 80.
        if (config.hasPort()) {
            socketAddress = new InetSocketAddress(host, config.getPort());
        } else {
            if (config.getScheme().equals("https")) {
                socketAddress = new InetSocketAddress(host, 443);
            } else {
                socketAddress = new InetSocketAddress(host, 80);
            }
        }
        try (Socket sock = new Socket()) {
            // No data is exchanged; the connect alone decides the result, and try-with-resources
            // closes the socket on both paths.
            sock.connect(socketAddress, 500);
            sock.close();
            return true;
        } catch (IOException ex) {
            AppLog.logDebugWithCause(TAG, "Ping failed", ex);
            return false;
        }
    }

    public static void disconnectWifi(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager.disconnect();
    }

    public static void enableWifi(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(true);
    }

    public static void disableWifi(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(false);
    }

    /**
     * Can return null when no network is active, so callers must check the result.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        return manager.getActiveNetworkInfo();
    }

    /**
     * Returns info only for a finished association: Wi-Fi switched on, an access point joined
     * (network id not -1) and the supplicant in COMPLETED. Otherwise it returns null.
     */
    private static WifiInfo getConnectedWifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                return null; // Not connected to an access point
            }
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                return null; // Waiting for the authentication
            }
            return wifiInfo;
        }
        return null; // WiFi adapter is OFF
    }

    /**
     * The address returned is the first IPv4 entry from getGatewayAddresses, that is a route
     * gateway rather than an address of this device. Returns null when there is none.
     */
    public static String getLocalIpAddress(Context context) {
        ArrayList<InetAddress> ipList = getGatewayAddresses(context);
        for (InetAddress inetAddress : ipList) {
            if (inetAddress instanceof Inet4Address) {
                return inetAddress.getHostAddress();
            }
        }
        return null;
    }

    public static OkHttpClient createHttpClient() {
        return newClientBuilder().build();
    }

    public static RequestBody createJsonBody(String request) {
        return RequestBody.create(request, JSON_MEDIA_TYPE);
    }

    public static ArrayList<InetAddress> getGatewayAddresses(Context context) {
        ArrayList<InetAddress> result = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network n : manager.getAllNetworks()) {
            // This reads the active network's info, which is the same for every n. When no active
            // network is connected, every network is skipped and the list stays empty.
            NetworkInfo info = manager.getActiveNetworkInfo();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(n);
            if (info == null || !info.isConnected() || capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            if (manager.getLinkProperties(n) == null) {
                continue;
            }
            for (RouteInfo r : manager.getLinkProperties(n).getRoutes()) {
                InetAddress gateway = r.getGateway();
                if (!gateway.isAnyLocalAddress()) {
                    result.add(gateway);
                }
            }
        }
        return result;
    }


    /**
     * Streams an InputStream as a request body without buffering it in memory. The first writeTo
     * consumes the stream, so the body can only be sent once.
     */
    public static class InputStreamRequestBody extends RequestBody {
        private final MediaType contentType;
        private final InputStream inputStream;

        public InputStreamRequestBody(MediaType contentType, InputStream inputStream) {
            this.contentType = contentType;
            this.inputStream = Objects.requireNonNull(inputStream, "inputStream == null");
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return contentType;
        }

        @Override
        public long contentLength() throws IOException {
            // -1 tells OkHttp the length is unknown, so the body is sent chunked.
            return -1; // available() counts only what has arrived so far, not the whole stream
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Copies until the end of the stream in one pass.
            sink.writeAll(Okio.source(inputStream));
        }
    }

    /**
     * Calls onNoNetwork synchronously, before registering, when there is no Wi-Fi gateway and the
     * active network isn't Wi-Fi; after that the callback receives the usual network events. Pass
     * the same callback to unregisterCallback to stop them.
     */
    public static void watchNetwork(Context context, NoNetworkCallback callback) {
        // TYPE_WIFI and TRANSPORT_WIFI both have the value 1, so this constant works on either
        // branch of hasActiveTransport.
        if (getGatewayAddresses(context).size() == 0 && !hasActiveTransport(context, ConnectivityManager.TYPE_WIFI)) {
            callback.onNoNetwork();
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().build();
        manager.registerNetworkCallback(request, callback);
    }

    @Nullable
    public static String getCurrentSsid(Context context) {
        WifiInfo info = getConnectedWifiInfo(context);
        if (info != null) {
            return unquoteSsid(info);
        }
        return null;
    }

    /**
     * Android reports <unknown ssid> when the SSID isn't visible to the app, for example without
     * location permission. That placeholder becomes null here, so callers see a single value for
     * unknown.
     */
    @Nullable
    public static String getSsidIfKnown(Context context) {
        String ssid = getCurrentSsid(context);
        if ("<unknown ssid>".equals(ssid)) {
            return null;
        }
        return ssid;
    }

    public static Request.Builder newRequestBuilder() {
        return new Request.Builder();
    }

    /**
     * Strips one pair of surrounding double quotes, so a reported "Home" with quotes becomes Home.
     * SSIDs reported without quotes are returned as they are.
     */
    private static String unquoteSsid(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(ssid.indexOf("\"") + 1, ssid.lastIndexOf("\""));
        }
        return ssid;
    }

    /**
     * DhcpInfo packs the address with the first octet in the lowest byte, so the octets are read
     * from low to high; e.g. 0x0101A8C0 gives 192.168.1.1.
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Returns null without DHCP info. When no gateway is set, the field is 0 and the result is
     * 0.0.0.0.
     */
    public static String getGatewayIp(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = manager.getDhcpInfo();
        if (dhcp != null) {
            return intToIp(dhcp.gateway);
        } else {
            return null;
        }
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Returns false before asking for the service on devices without telephony, so getSimState is
     * only reached where telephony exists.
     */
    public static boolean isSimReady(Context context) {
        if (!hasTelephony(context)) return false;

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return false;

        return manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A missing setting is treated as location off.
     */
    public static boolean isLocationOff(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }

    /**
     * Also logs the raw state. DISABLING counts as disabled, while ENABLING and UNKNOWN count as
     * not disabled.
     */
    public static boolean isWifiDisabled(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int state = manager.getWifiState();
        AppLog.logInfo(TAG, "Wifi state: " + state);
        return (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING);
    }

    /**
     * Reads the global mobile_data flag with a default of 1, so a device without the setting
     * counts as enabled.
     */
    public static boolean isMobileDataEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * Shows a short toast instead of throwing when no settings screen can handle the intent.
     */
    public static void openWifiSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, R.string.wifi_settings_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean supports5GhzBand(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.is5GHzBandSupported();
    }

    /**
     * Any frequency from 4900 MHz up counts as 5 GHz, so 5180 gives true and 2437 gives false. No
     * connection gives false.
     */
    public static boolean is5GhzConnection(Context context) {
        WifiInfo wifiInfo = getConnectedWifiInfo(context);
        return wifiInfo != null && wifiInfo.getFrequency() >= 4900;
    }

    /**
     * type is compared against NetworkCapabilities transport constants on API 23 and later, and
     * against NetworkInfo type constants below that.
     */
    private static boolean hasActiveTransport(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(type);
        } else {
            return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().getType() == type;
        }
    }

    public static boolean isActiveNetworkMetered(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return androidx.core.net.ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }

    /**
     * SSID and key are wrapped in double quotes so WifiConfiguration reads them as plain text. The
     * network id returned by addNetwork isn't kept, and the network isn't enabled here.
     */
    public static void addWifiNetwork(Context context, String ssid, String password) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = String.format("\"%s\"", ssid);
        conf.preSharedKey = String.format("\"%s\"", password);
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager.addNetwork(conf);
    }

    /**
     * bindProcessToNetwork exists from API 23; older releases only have the static
     * setProcessDefaultNetwork.
     */
    private static void bindToNetwork(Network network, ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  /* For >= android M binding */
            AppLog.logInfo(TAG, "Binding for android >= 6.0");
            connectivityManager.bindProcessToNetwork(network);
        } else {
            AppLog.logInfo(TAG, "Binding for android < 6.0");
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * Returns at once and binds later, on the first Wi-Fi network reported available. The callback
     * unregisters itself at that point, so later networks don't rebind the process.
     */
    public static void bindProcessToWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        AppLog.logInfo(TAG, "Registering network callback");
        manager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                AppLog.logInfo(TAG, "Network callback received");
                manager.unregisterNetworkCallback(this); // Unregister from network's  callback
                AppLog.logInfo(TAG, "Unregister network callback");
                bindToNetwork(network, manager);
            }
        });
    }

    /**
     * On API 23 and later both bindings are cleared; older releases clear only the process default
     * network.
     */
    public static void unbindProcessNetwork(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  /* For >= android M binding */
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
        }
        ConnectivityManager.setProcessDefaultNetwork(null);
    }

    /**
     * The platform throws IllegalArgumentException for a callback that was never registered or is
     * already unregistered. It is logged as a warning, so calling this twice is harmless.
     */
    public static void unregisterCallback(Context context, ConnectivityManager.NetworkCallback callback) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(callback);
        } catch(IllegalArgumentException e) {
            AppLog.logWarning(TAG, e.getMessage());
        }

    }

    /**
     * onNoNetwork does nothing by default; override it to react to watchNetwork's check at
     * registration time.
     */
    public static class NoNetworkCallback extends ConnectivityManager.NetworkCallback {
        // Called when no Wi-Fi network is available at registration time
        public void onNoNetwork() {
        }
    }

}
