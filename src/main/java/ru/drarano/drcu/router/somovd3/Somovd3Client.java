/*
 * Talks to a router's web interface over HTTP. It reads client, Wi-Fi, update, user and network
 * data through GET requests to /devinfo and JSON-RPC posts to /jsonrpc, and writes MAC filter and
 * update settings. Apart from prepareSession's probe, requests built here go through
 * executeRequest, which signs them with a digest header once a challenge is known and retries once
 * after a 401. The challenge token, cookie jar and default OkHttp client are static, so they are
 * shared by every instance. listItems merges three sources into one list: the client table, the
 * MAC filter list and per-client LAN/Wi-Fi status.
 */
package ru.drarano.drcu.router.somovd3;

import com.google.common.net.InetAddresses;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.EOFException;
import java.io.IOException;
import java.net.CookieManager;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.DigestAuthHeaders;
import ru.drarano.drcu.clients.model.Client;
import ru.drarano.drcu.update2.UpdateInfo;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.NetInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.WifiNetwork;

public class Somovd3Client extends DevInfoService {
    /**
     * Cookie store shared by the default client and the per-call timeout client in startUpdate, so
     * cookies the device sets are seen by both; updateSession reads the session cookie back from
     * it.
     */
    private static final CookieJar cookieJar;
    private static final OkHttpClient client;
    /**
     * Digest challenge from the last anweb-authenticate header. While it is null, executeRequest
     * sends no Authorization or session header. Because it is static, a challenge learned by one
     * instance is used by all.
     */
    private static String authToken;


    static {
        cookieJar = new JavaNetCookieJar(new CookieManager());

        OkHttpClient.Builder builder = ConnectionHelper.newClientBuilder();
        builder.cookieJar(cookieJar);
        client = builder.build();
    }

    /**
     * Appends a Client for each MAC filter entry that listItems left unmatched, meaning filtered
     * devices not in the client table. Entries with id 0 are skipped. A client counts as blocked
     * when the entry's action is "DROP", and its pos is the index that fetchMacFilter stored.
     */
    private void addFilterEntries(List<Client> clientList, List<JSONObject> macFilterList) throws JSONException {
        for (JSONObject filterItem : macFilterList) {
            if (filterItem.getInt("id") == 0) {
                continue;
            }
            Client client = Client.DEFAULTS.createEmpty();

            if (filterItem.has("hostname")) {
                client.setHostName(filterItem.getString("hostname"));
            }
            client.setMacAddress(filterItem.getString("mac"));
            client.setBlocked(filterItem.getString("enable").equals("DROP"));
            client.setPos(filterItem.getInt("pos"));
            client.setDeviceId(filterItem.getInt("id"));

            clientList.add(client);
        }
    }

    /**
     * Returns one past the last entry's id, so ids 0, 2 and 4 give 5, and an empty list gives -1.
     * Only the last element is read, so the result depends on the order the device returns.
     */
    private int nextFilterId(List<JSONObject> filterArray) throws JSONException {
        if (filterArray.isEmpty())
            return -1;
        JSONObject lastFilter = filterArray.get(filterArray.size() - 1);
        return lastFilter.getInt("id") + 1;
    }

    private String buildCmdRequest(int id) {
        return String.format("{\"jsonrpc\":\"2.0\",\"method\":\"cmd\",\"params\":{\"id\":%s},\"id\":1}", id);
    }

    /**
     * Uses the shared static client; startUpdate calls postJsonRpc directly so it can pass its own
     * timeout client.
     */
    private JSONObject sendJsonRpc(String user, String password, String rpcRequestString) throws IOException, JSONException, SomovException {
        return postJsonRpc(user, password, rpcRequestString, client);
    }

    private JSONObject postJsonRpc(String user, String password, String rpcRequestString, OkHttpClient clientInstance) throws IOException, JSONException, SomovException {
        Request.Builder builder = ConnectionHelper.newRequestBuilder();
        builder.url(device.withPath("/jsonrpc"));

        builder.post(ConnectionHelper.createJsonBody(encodeBody(rpcRequestString)));
        Response response = executeRequest(user, password, builder, "jsonrpc","POST", clientInstance);
        if (response.body() == null)
            throw new SomovException("Response unsuccessful");
        String resp = readBody(response);
        // A single call answers with an object holding "result", while a batch (as sent by
        // updateClient) answers with an array. On JSONException the text is therefore reparsed as
        // an array, and only the first element's result is returned.
        try {
            return new JSONObject(resp).getJSONObject("result");
        } catch (JSONException e1) {
            JSONArray responses = new JSONArray(resp);
            return ((JSONObject) responses.get(0)).getJSONObject("result");
        }
    }

    /**
     * Placeholder filter entry that updateClient writes at position 0 when the device has no
     * filter list: action DROP, id 0, no MAC, disabled. addFilterEntries skips id 0, so this entry
     * never appears as a client.
     */
    private String createBlankFilter() throws JSONException {
        JSONObject filter = new JSONObject();
        filter.put("enable", "DROP");
        filter.put("id", 0);
        filter.put("mac", JSONObject.NULL);
        filter.put("state", false);
        return filter.toString();
    }

    /**
     * Fills in live status from the listItems response. LAN clients are looked up by their port
     * key in the object under "129". Other clients are matched by case-insensitive MAC against the
     * array under "64". An unmatched Wi-Fi client is marked disconnected, with no network name and
     * signal 0. A missing key is logged and rethrown as SomovException.
     */
    private void applyClientDetails(JSONObject responseJson, Client client) throws SomovException {
        try {
            JSONArray wiFiData = responseJson.getJSONArray("64");
            JSONObject LANData = responseJson.getJSONObject("129");
            if (client.getConnectionType().equalsIgnoreCase("LAN")) {
                JSONObject clientData = LANData.getJSONObject(client.getPort());
                client.setConnected(clientData.getBoolean("status"));
                client.setNetworkName(clientData.getString("alias"));

            } else {
                JSONObject clientData = null;
                for (int i = 0; i < wiFiData.length(); i++) {
                    JSONObject item = wiFiData.optJSONObject(i);
                    if (item.getString("mac").equalsIgnoreCase(client.getMacAddress())) {
                        clientData = item;
                        break;
                    }
                }
                if (clientData != null) {
                    client.setNetworkName(clientData.getString("SSID"));
                    client.setConnectionTime(clientData.getInt("online"));
                    client.setSignalLevel(clientData.getInt("rssi"));
                    client.setConnected(true);
                    // optLong gives 0 when the byte counters are absent.
                    client.setReceivedBytes(clientData.optLong("rx_bytes"));
                    client.setTransmittedBytes(clientData.optLong("tx_bytes"));
                } else {
                    client.setNetworkName(null);
                    client.setSignalLevel(0);
                    client.setConnected(false);
                }
            }
        } catch (JSONException err) {
            AppLog.logError("Somovd3Client", "Get ClientDetails error: " + err.getMessage());
            throw new SomovException(err.getMessage());
        }
    }

    /**
     * Reads the filter list from /devinfo?area=74 and tags each entry with its array index as
     * "pos". listItems and updateClient later use that index as the write position. A
     * SocketException stays a SocketException so callers can tell connection loss from parse or
     * I/O errors, which become SomovException.
     */
    private List<JSONObject> fetchMacFilter(String user, String password) throws SocketException, SomovException {
        List<JSONObject> macFilter = new LinkedList<>();
        JSONObject responseData;
        try {
            Request.Builder builder = ConnectionHelper.newRequestBuilder();
            builder.url(device.withPath("/devinfo?area=74"));
            Response response = executeRequest(user, password, builder, "devinfo", "GET", client);
            responseData = new JSONObject(readBody(response));

            JSONArray macFilterArray = responseData.getJSONObject("result").getJSONObject("74").getJSONArray("macfilter");

            for (int i = 0; i < macFilterArray.length(); i++) {
                JSONObject macFilterItem = macFilterArray.getJSONObject(i);
                macFilterItem.put("pos", i);
                macFilter.add(macFilterItem);
            }
        } catch (SocketException e) {
            throw new SocketException(e.getMessage());
        } catch (JSONException | IOException e) {
            throw new SomovException(e.getMessage());
        }
        return macFilter;
    }

    /**
     * Any failure yields an empty object rather than an exception, so loadNetInfo always hands
     * parseGateway an object to parse.
     */
    private JSONObject fetchNetInfo(Credentials loginData) {
        Response response;
        JSONObject json;
        try {
            Request.Builder builder = ConnectionHelper.newRequestBuilder();
            builder.url(device.withPath("/devinfo?area=net"));
            response = executeRequest(loginData.getUsername(), loginData.getPassword(), builder, "devinfo","GET", client);
            if (response.body() == null)
                throw new SomovException("Response unsuccessful");
            json = new JSONObject(readBody(response)).getJSONObject("result");
        } catch (Exception e) {
            return new JSONObject();
        }
        return json;
    }

    private String buildReadRequest(int id) {
        return String.format("{\"jsonrpc\":\"2.0\",\"method\":\"read\",\"params\":{\"id\":%s},\"id\":1}", id);
    }

    /**
     * Returns only a successful response and throws IOException "No response" otherwise. With a
     * known challenge it adds device-session-id and a digest Authorization computed from url and
     * method; url is a short path name such as "devinfo", not the full URL. On encrypted devices
     * the response headers go to readHeaders. A 401 is retried exactly once; any other failure, or
     * a second failure, throws.
     */
    private Response executeRequest(String user, String password, Request.Builder requestBuilder, String url, String method, OkHttpClient clientInstance) throws IOException{
        if (authToken != null) {
            requestBuilder.addHeader("device-session-id", sessionId);
            requestBuilder.addHeader("Authorization", DigestAuthHeaders.buildAuthorization(authToken, user, password, url, method));
        }
        Response response = clientInstance.newCall(addCookies(requestBuilder)).execute();
        if (encrypted)
            readHeaders(response.headers());

        if (response.isSuccessful()) {
            return response;
        }

        // The failed response's body is closed so its connection is released before a retry or the
        // throw.
        if (response.body() != null) {
            response.body().close();
        }

        // Retry once with a fresh digest challenge after 401
        if (response.code() == 401) {
            // The new challenge and session replace the old ones for this and all later requests,
            // since authToken is static.
            authToken = response.header("anweb-authenticate");
            updateSession(response);
            // The old auth, session and cookie headers are stripped first; otherwise addHeader
            // would send the stale values alongside the new digest.
            requestBuilder.removeHeader("device-session-id");
            requestBuilder.removeHeader("anweb-authenticate");
            requestBuilder.removeHeader("Authorization");
            requestBuilder.removeHeader("Cookie");
            requestBuilder.addHeader("Authorization",
                    DigestAuthHeaders.buildAuthorization(authToken, user, password, url, method));
            response = clientInstance.newCall(addCookies(requestBuilder)).execute();
            if (response.isSuccessful()) {
                return response;
            }
            if (response.body() != null) {
                response.body().close();
            }
        }
        throw new IOException("No response");
    }

    /**
     * Copies pos, id and blocked state from the first filter entry whose MAC matches the client,
     * ignoring case. That entry is then removed so addFilterEntries later adds only unmatched
     * entries. The removal inside the for-each is followed at once by break, so iteration never
     * continues over the changed list.
     */
    private void applyFilterEntry(Client entry, List<JSONObject> macFilterList) throws JSONException {
        for (JSONObject filterItem : macFilterList) {
            String filterMac = filterItem.getString("mac");
            if (!filterMac.equalsIgnoreCase(entry.getMacAddress()))
                continue;

            macFilterList.remove(filterItem);
            entry.setPos(filterItem.getInt("pos"));
            entry.setDeviceId(filterItem.getInt("id"));
            entry.setBlocked(filterItem.getString("enable").equals("DROP"));
            break;
        }
    }

    /**
     * Prefers a device-session-id response header. Otherwise, if the response set cookies, it
     * takes the device-session-id cookie stored in the jar for the request URL. If neither is
     * present, sessionId keeps its previous value.
     */
    private void updateSession(Response response) {
        if (response.headers().names().contains("device-session-id")) {
            sessionId = response.header("device-session-id");
            return;
        }

        if (response.headers().names().contains("Set-Cookie")) {
            List<Cookie> cookies = cookieJar.loadForRequest(response.request().url());
            for (Cookie cookieEntry : cookies) {
                if (cookieEntry.name().equals("device-session-id")) {
                    sessionId = cookieEntry.value();
                    return;
                }
            }
        }
    }

    /**
     * When save is true, "save":true is added to params. config is inserted verbatim, so it must
     * already be valid JSON text.
     */
    private String buildWriteRequest(int id, String config, boolean save) {
        String request;
        if (save) {
            request = "{\"jsonrpc\":\"2.0\",\"method\":\"write\",\"params\":{\"id\":%s,\"data\":%s,\"save\":true},\"id\":1}";
        } else {
            request = "{\"jsonrpc\":\"2.0\",\"method\":\"write\",\"params\":{\"id\":%s,\"data\":%s},\"id\":1}";
        }
        return String.format(request, id, config);
    }

    /**
     * Builds one write to id 74, the same area fetchMacFilter reads, placing filterData at pos and
     * always saving. It returns an object so updateClient can batch several writes in one JSON
     * array.
     */
    private JSONObject buildFilterPosWrite(String filterData, int pos) throws JSONException  {
        String requestFormat = "{\"jsonrpc\":\"2.0\",\"method\":\"write\",\"params\":{\"id\":74,\"data\":%s,\"pos\":%s,\"save\":true},\"id\":1}";

        return new JSONObject(String.format(requestFormat, filterData, pos));
    }

    @Override
    public boolean hasAccess(String user, String password) {
        Request.Builder builder = ConnectionHelper.newRequestBuilder();
        builder.url(device.withPath("/devinfo?need_auth=1"));
        try {
            Response resp = executeRequest(user, password, builder, "devinfo","GET", client);
            if (resp != null) resp.close();
        } catch (IOException e) {
            AppLog.logVerbose("Somovd3Client", "Auth failed: " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean startUpdate(String user, String password, int timeout) {
        JSONObject response;
        try {
            OkHttpClient.Builder builder = ConnectionHelper.newClientBuilder();
            builder.cookieJar(cookieJar);
            builder.readTimeout(timeout, TimeUnit.SECONDS);
            OkHttpClient timeoutClient = builder.build();
            response = postJsonRpc(user, password, buildWriteRequest(178,"{\"need_update\":true}", true), timeoutClient).getJSONObject("data");
            AppLog.logVerbose("Somovd3Client", response.toString());
            if (!response.has("status") || response.getInt("status") == 55)
                return false;
        } catch (SomovException err) {
            return true;
        } catch (JSONException | IOException err) {
            if (err.getCause() != null && err.getCause() instanceof EOFException) {
                return true;
            }
            AppLog.logVerbose("Somovd3Client", "Update start failed: " + err.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public UpdateInfo checkForUpdate(String user, String password) {
        JSONObject updateInfoJson;
        try {
            JSONObject jsonRpcResponse = sendJsonRpc(user, password, buildWriteRequest(178, "{\"check_updates\":true}", false));
            updateInfoJson = jsonRpcResponse.getJSONObject("data");
            return ResponseParser.parseUpdateObject(updateInfoJson);
        } catch (JSONException | IOException | SomovException err) {
            AppLog.logVerbose("Somovd3Client", "Update check problem: " + err.getMessage());
            return null;
        }
    }

    @Override
    public void updateClient(String user, String password, Client client) throws SomovException {
        try {
            JSONArray jsonRpcArray = new JSONArray();

            if (client.getDeviceId() == -1) {
                JSONObject addFilter = buildFilterPosWrite(createBlankFilter(), 0);
                jsonRpcArray.put(addFilter);
                client.setPos(1);
                client.setDeviceId(1);
            }

            JSONObject enableBody = buildFilterPosWrite(client.toEnableJson(), client.getPos());
            jsonRpcArray.put(enableBody);

            JSONObject response = sendJsonRpc(user, password, jsonRpcArray.toString());
            // postJsonRpc returns only the first reply of the batch, so when a blank filter was
            // prepended, this status is the blank filter's.
            if (response.getInt("status") != 20) {
                throw new SomovException("internal error");
            }
            client.setBlocked(!client.isBlocked());
        } catch (SocketException e) {
            AppLog.logError("Somovd3Client", "Filter Client Connection error: " + e.getMessage());
            throw new SomovException("connection error");
        } catch (JSONException | IOException err) {
            AppLog.logError("Somovd3Client", "Filter client internal error: " + err.getMessage());
            throw new SomovException("internal error");
        }
    }

    @Override
    public List<Client> listItems(final String user, final String password) throws SomovException {
        ArrayList<Client> clientList = new ArrayList<>();

        Request.Builder builder = ConnectionHelper.newRequestBuilder();
        builder.url(device.withPath("/devinfo?area=187|64|129&need_auth=1"));

        try (Response response = executeRequest(user, password, builder, "devinfo","GET", client)) {
            JSONObject json = new JSONObject(readBody(response));

            JSONObject result = json.getJSONObject("result");
            JSONArray entries = result.getJSONArray("187");
            List<JSONObject> macFilterList = fetchMacFilter(user, password);
            // The copy is taken before matching, because applyFilterEntry removes entries from
            // macFilterList. The row defaults need the full count and the last id.
            List<JSONObject> macFilterListCache = new ArrayList<>(macFilterList);

            // Normal Clients
            for (int i = 0; i < entries.length(); i++) {
                JSONObject client = entries.optJSONObject(i);
                if (client.getString("flags").equals("failed"))
                    continue;
                String ipString = client.getString("ip");
                String type = client.getString("name").equalsIgnoreCase("LAN") ? "LAN" : "WiFi";
                String port = type.equalsIgnoreCase("LAN") ? client.getString("port") : null;
                InetAddress ip = InetAddresses.forString(ipString);
                // IPv6 entries are dropped here; only IPv4 rows become clients.
                if (ip instanceof Inet4Address) {
                    // Upper-casing is cosmetic for display, since every MAC comparison here
                    // ignores case.
                    String macAddress = client.getString("mac").toUpperCase();
                    Client clientRow = new Client(
                            client.getString("hostname"),
                            macAddress,
                            ipString,
                            type,
                            null,
                            0,
                            null,
                            port,
                            client.getString("flags"),
                            false,
                            false,
                            (macFilterListCache.size() == 0) ? -1 : macFilterListCache.size(),
                            nextFilterId(macFilterListCache),
                            0L,
                            0L
                    );
                    applyFilterEntry(clientRow, macFilterList);
                    applyClientDetails(result, clientRow);

                    clientList.add(clientRow);
                }
            }
            addFilterEntries(clientList, macFilterList);
        } catch (SocketException e) {
            AppLog.logError("Somovd3Client", "Get Clients Connection error: " + e.getMessage());
            throw new SomovException("connection error");
        } catch (IOException | JSONException | SomovException err) {
            AppLog.logError("Somovd3Client", "Get Clients internal error: " + err.getMessage());
            throw new SomovException("internal error");
        }

        return clientList;
    }

    @Override
    public byte[] readFile(String user, String password) {
        return exportFile(user, password, device.withPath("/config_load"), null);
    }

    @Override
    public byte[] exportFile(String user, String password, String downloadUrl, String providedCookie) {
        try {
            setDevice(new ServerAddress(new URL(downloadUrl)));
            JSONObject response = sendJsonRpc(user, password, buildCmdRequest(12));
            if (response.has("status") && response.getInt("status") == 20) {
                String cookieHeader = providedCookie == null ? (String.format("Authorization=%s; device-session-id=%s",
                        URLEncoder.encode(DigestAuthHeaders.buildAuthorization(authToken, user, password, "config_load", "GET"), StandardCharsets.UTF_8.name()),
                        sessionId)).replace("+", "%20") : providedCookie;
                Request.Builder requestBuilder = ConnectionHelper.newRequestBuilder();
                requestBuilder.url(downloadUrl);
                requestBuilder.addHeader("Cookie", cookieHeader);
                Response downloadResponse = executeRequest(user, password, requestBuilder, "config_load","GET", ConnectionHelper.createHttpClient());
                if (downloadResponse.body() != null) {
                    return downloadResponse.body().bytes();
                }
            }
        } catch (SomovException | IOException | JSONException e) {
            AppLog.logVerbose("Somovd3Client", "Config load error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public DeviceInfo getModel() {
        return fetchDeviceInfo(device);
    }

    @Override
    public String getDomainName(String user, String password) {
        JSONObject base, hostname;
        try {
            JSONObject jsonRpcResponse = sendJsonRpc(user, password, buildReadRequest(1));
            base = jsonRpcResponse.getJSONObject("data");
            hostname = base.getJSONObject("iface_names")
                    .getJSONObject("br0")
                    .getJSONObject("services")
                    .getJSONObject("br0")
                    .getJSONObject("dhcpd");
            return hostname.getString("addn_hostname");
        } catch (IOException | JSONException | SomovException err) {
            AppLog.logVerbose("Somovd3Client", "Domain name retrieving problem: " + err.getMessage());
            return null;
        }
    }

    @Override
    public NetInfo loadNetInfo(Credentials loginData) {
        JSONObject response = fetchNetInfo(loginData);
        return parseGateway(response);
    }

    @Override
    public HashMap<String, Credentials> getUsers(String user, String password) {
        HashMap<String, Credentials> settings = new HashMap<>();
        JSONObject usersJson;
        try {
            usersJson = fetchDevInfo(device, "users").getJSONObject("users");
            String defaultUser = usersJson.getString("default");
            JSONObject userListJson = usersJson.getJSONObject("avail");
            Iterator<String> userList = userListJson.keys();
            while (userList.hasNext()) {
                String username = userList.next();
                JSONObject userInfo = userListJson.getJSONObject(username);
                String directory = userInfo.getString("home");
                String autoUser = userInfo.getBoolean("autologin") ? username : null;
                Credentials row = new Credentials(username, autoUser, directory, username.equals(defaultUser));
                settings.put(username, row);
            }
        } catch (JSONException err) {
            AppLog.logVerbose("Somovd3Client", "Incorrect response: " + err.getMessage());
        } catch (IOException e) {
            AppLog.logVerboseWithCause("Somovd3Client", "Cannot retrieve users", e);
        }
        return settings;
    }

    @Override
    public List<WifiNetwork> listEntries(String user, String password) {
        JSONObject responseData;
        try {
            JSONObject jsonRpcResponse = sendJsonRpc(user, password, buildReadRequest(35));
            responseData = jsonRpcResponse.getJSONObject("data");
            return ResponseParser.parseNetworksFromJson(responseData);
        } catch (JSONException | IOException | SomovException err) {
            AppLog.logVerbose("Somovd3Client", "Wi-Fi retrieving problem: " + err.getMessage());
            return null;
        }
    }

    @Override
    public boolean isFactorySettings(String user, String password) {
        try {
            JSONObject group = fetchDevInfo(device, "notice");
            if (group.has("factorySettings"))
                return group.getBoolean("factorySettings");
        } catch (IOException | JSONException err) {
            AppLog.logVerbose("Somovd3Client", "Default settings check failed: " + err.getMessage());
        }
        return false;
    }

    @Override
    public void prepareSession(DeviceInfo model) {
        try {
            OkHttpClient httpClient = ConnectionHelper.createHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(device.toUrlString() + "/devinfo?area=notice");

            Response response = httpClient.newCall(builder.build()).execute();
            encrypted = model.isActive();
            if (encrypted) {
                readHeaders(response.headers());
                authToken = response.header("anweb-authenticate");
                updateSession(response);
            }
            response.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getUpdateServer(String user, String password) {
        return null;
    }

    @Override
    public boolean verify(String user, String password) {
        return false;
    }
}
