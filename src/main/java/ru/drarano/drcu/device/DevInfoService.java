/*
 * Base class for talking to a router's HTTP API. Subclasses supply the authenticated operations:
 * updates, clients, files, users, Wi-Fi and network info. This class builds requests that carry a
 * device-session-id cookie, fetches and unwraps /devinfo areas, and can encrypt and decrypt
 * bodies. The session id, the connection hash captured by readHeaders and the encrypted flag are
 * shared state that subclasses set. readBody and encodeBody change data only once encrypted is
 * true and a hash exists. fetchDeviceInfo maps the version area to a SOMOV3 or DSYSINIT
 * DeviceInfo.
 */
package ru.drarano.drcu.device;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.clients.model.Client;
import ru.drarano.drcu.dsysinit.EventListener;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.NetInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.WifiNetwork;
import ru.drarano.drcu.router.somovd3.SomovException;
import ru.drarano.drcu.update2.UpdateInfo;

public abstract class DevInfoService
{

    protected Timer timer;
    /**
     * Sent as device-session-id in every cookie header that addCookies builds; it starts as an
     * empty string so the cookie never reads "null".
     */
    protected String sessionId;
    /**
     * Set by readHeaders, and used by readBody and encodeBody only when encrypted is true.
     */
    protected ConnectionHash connectionHash;
    /**
     * Starts false and is not changed in this class, so bodies pass through unchanged until a
     * subclass enables it.
     */
    protected boolean encrypted = false;
    protected ServerAddress device = null;
    protected EventListener eventListener;

    public DevInfoService()
    {
        sessionId = "";
    }

    public void setEventListener(EventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void onAttach(Context context)
    {
    }

    public void setDevice(ServerAddress serverAddress)
    {
        this.device = serverAddress;
    }

    public void configure(ServerAddress serverAddress)
    {
        setDevice(serverAddress);
    }

    public void prepareSession(DeviceInfo deviceInfo)
    {
    }

    /**
     * Returns null when the device sets mobileAppForbidden, when sdkVersion is present but neither
     * 1 nor 2, or when any fetch or parse step throws (that exception is logged). Unlike
     * DeviceTypeIdentifier, it sends session cookies, may decrypt the body and always records
     * encryptExchange as false.
     */
    protected DeviceInfo fetchDeviceInfo(ServerAddress serverAddress)
    {
        try
        {
            JSONObject versionInfo = fetchVersion(serverAddress);

            if (versionInfo.has("mobileAppForbidden") &&
                versionInfo.getBoolean("mobileAppForbidden"))
                return null;

            String deviceId = versionInfo.getString("modelId");
            String modelName = versionInfo.getString("modelName");
            String firmwareVersion = versionInfo.getString("version");
            String firmwareMac = versionInfo.getString("deviceMac");
            // Missing optional fields fall back to fixed placeholder strings, and a missing
            // protocol falls back to http. modelId, modelName, version and deviceMac are required
            // and throw when absent.
            String hwRevision = versionInfo.has("hwRevision")?versionInfo.getString("hwRevision"):"deviceWithoutHWRevision";
            String buildDate = versionInfo.has("buildDate") ? versionInfo.getString("buildDate") : "deviceWithoutBuildDate";
            String serialNumber = versionInfo.has("serialNumber")?versionInfo.getString("serialNumber"):"deviceWithoutSerialNumber";
            String protocol = versionInfo.has("protocol")?versionInfo.getString("protocol"):"http";
            boolean encryptExchange = false;

            // Because && binds tighter than ||, this reads as (sdkVersion is 1) or (sdkVersion is
            // absent).
            if (versionInfo.has("sdkVersion") && versionInfo.getInt("sdkVersion") == 1 ||
                !versionInfo.has("sdkVersion"))
            {
                DeviceInfo res = new DeviceInfo(modelName,
                    firmwareVersion,
                    deviceId,
                    DeviceConnector.DeviceModel.SOMOV3, firmwareMac, buildDate, serialNumber, hwRevision, null, null, null, 0, encryptExchange);

                res.setScheme(protocol);
                return res;
            }
            else if (versionInfo.getInt("sdkVersion") == 2)
            {
                DeviceInfo res = new DeviceInfo(modelName,
                    firmwareVersion,
                    deviceId,
                    DeviceConnector.DeviceModel.DSYSINIT, firmwareMac, buildDate, serialNumber, hwRevision, null, null, null, 0, encryptExchange);

                res.setScheme(protocol);
                return res;
            }
        }
        catch (Exception e)
        {
            AppLog.logErrorWithCause("DevInfoService", "Connection failed " + serverAddress, e);
        }
        return null;
    }

    public abstract boolean hasAccess(String username, String password);

    public void init() {

    }

    public abstract boolean verify(String username, String password);

    public void setModel(DeviceInfo deviceInfo)
    {
    }

    public abstract boolean startUpdate(String username, String password, int timeout);

    private JSONObject fetchVersion(ServerAddress serverAddress) throws IOException
    {
        return fetchDevInfo(serverAddress, "version");
    }

    public abstract UpdateInfo checkForUpdate(String username, String password);

    public abstract void updateClient(String username, String password, Client client) throws SomovException;

    public abstract List<Client> listItems(String username, String password) throws SomovException;

    public abstract byte[] readFile(String username, String password);

    public abstract byte[] exportFile(String username, String password, String url, String cookie);

    public abstract DeviceInfo getModel();

    /**
     * Requests /devinfo?area=<type>, for example area=net, with session cookies. It returns the
     * reply's "result" object plus a "protocol" key holding the scheme of the request that
     * produced the response, so a redirect to https is reported as https.
     */
    protected JSONObject fetchDevInfo(ServerAddress serverAddress, String type) throws IOException
    {
        Request.Builder builder = ConnectionHelper.newRequestBuilder();
        builder.url(serverAddress.toUrlString() + "/devinfo?area=" + type);
        Request request = addCookies(builder);
        Response response = ConnectionHelper.createHttpClient().newCall(request).execute();

        if (response.isSuccessful())
        {
            try (ResponseBody body = response.body())
            {
                if (body != null)
                {
                    // readBody decrypts when encryption is active, so the JSON parser sees
                    // plaintext; a parse failure or a missing "result" becomes an IOException.
                    JSONObject result = new JSONObject(readBody(response));
                    String protocol = response.request().isHttps() ? "https" : "http";
                    result = result.getJSONObject("result");
                    result.put("protocol", protocol);
                    return result;
                }
            }
            catch (JSONException e)
            {
                throw new IOException("Unexpected response format");
            }
        }

        // Reached on a non-2xx status or a null body; the response is closed before the method
        // fails.
        response.close();
        throw new IOException("Response unsuccessful");
    }

    public abstract NetInfo loadNetInfo(Credentials credentials);

    public JSONObject fetchNetInfo(ServerAddress serverAddress) throws IOException
    {
        return fetchDevInfo(serverAddress, "net");
    }

    // Decrypts the response body when the exchange is encrypted
    protected String readBody(Response response) throws IOException
    {
        // string() consumes the body, so each response can be read this way only once.
        String result = response.body().string();

        if (encrypted && connectionHash != null)
        {
            return connectionHash.decrypt(result);
        }
        return result;
    }

    /**
     * Fetches any URL with the session cookie and returns its raw body text, without the
     * decryption or JSON unwrapping that fetchDevInfo does. A null body gives null, and so does
     * any exception, which is logged first.
     */
    public String fetchRaw(String url)
    {
        try
        {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = addCookies(builder);

            ResponseBody body = ConnectionHelper.createHttpClient().newCall(request).execute().body();
            if (body != null)
            {
                return body.string();
            }
        }
        catch (Exception e)
        {
            AppLog.logErrorWithCause("DevInfoService", "Connection open error " + url, e);
        }
        return null;
    }

    public abstract String getDomainName(String username, String password);

    public abstract String getUpdateServer(String username, String password);

    public abstract HashMap<String, Credentials> getUsers(String username, String password);

    public abstract List<WifiNetwork> listEntries(String username, String password);

    public abstract boolean isFactorySettings(String username, String password);

    public Timer getTimer()
    {
        return timer;
    }

    public ServerAddress getDevice()
    {
        return device;
    }

    /**
     * Reads the "ipv4gw" object and returns null without logging when it is absent. name is
     * required, so a missing name throws, is logged and also gives null. connection_status is
     * passed before status, so {"ipv4gw":{"name":"wan","status":"up"}} gives name wan, stat up and
     * every other field null.
     */
    protected NetInfo parseGateway(JSONObject json)
    {
        try
        {
            if (json.has("ipv4gw")) {
                json = json.getJSONObject("ipv4gw");
                String name = json.getString("name");
                String mac = json.has("mac") ? json.getString("mac") : null;
                String addr = json.has("ip") ? json.getString("ip") : null;
                String mask = json.has("mask") ? json.getString("mask") : null;
                String stat = json.has("status") ? json.getString("status") : null;
                String status = json.has("connection_status") ? json.getString("connection_status") : null;
                return new NetInfo(name, mac, addr, mask, status, stat);
            }
        }
        catch (Exception e)
        {
            AppLog.logErrorWithCause("DevInfoService", "no ipv4gw", e);
        }
        return null;
    }

    /**
     * The hash is replaced only when both anweb headers are present; otherwise the previous one,
     * possibly null, is kept.
     */
    protected void readHeaders(Headers headers)
    {
        if (headers.names().contains("anweb-connection-hash") &&
            headers.names().contains("anweb-response-tag"))
        {
            ConnectionHash connectionHash = new ConnectionHash();
            connectionHash.value = headers.get("anweb-connection-hash");
            connectionHash.tag = headers.get("anweb-response-tag");
            this.connectionHash = connectionHash;
        }
    }

    /**
     * Extra cookies come first, each followed by "; ", then the session cookie. For example, "a=1"
     * and "b=2" with session id "s1" give "a=1; b=2; device-session-id=s1". The request is built
     * here, so callers must add any other headers before calling.
     */
    protected Request addCookies(Request.Builder builder, String... cookies)
    {
        StringBuilder cookieBuilder = new StringBuilder();
        if (cookies.length != 0)
        {
            for (String cookie : cookies)
            {
                cookieBuilder.append(cookie).append("; ");
            }
        }
        cookieBuilder.append("device-session-id=").append(sessionId);
        builder.addHeader("Cookie", cookieBuilder.toString());
        return builder.build();
    }

    // Encrypts an outgoing body when the exchange is encrypted
    protected String encodeBody(String source)
    {
        // Mirrors readBody: outgoing text is encrypted under the same condition under which
        // incoming text is decrypted.
        if (encrypted && connectionHash != null)
        {
            return connectionHash.encrypt(source);
        }
        return source;
    }

}
