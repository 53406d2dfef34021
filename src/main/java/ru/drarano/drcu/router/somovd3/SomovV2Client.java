/*
 * Implements a device service for one router model: each method sends a numbered request through a
 * fresh SomovClient built from the stored host, then turns a successful payload into app models,
 * either through ResponseParser or by reading JSON fields inline. The host is set by configure()
 * or identify(). identify() first probes the host with a plain HTTP GET, and only if the reply
 * parses as JSON does it fetch device info using the anonymous credentials that verify() accepts.
 * Failures are logged with the host and request code and come back as null or false rather than as
 * exceptions.
 */
package ru.drarano.drcu.router.somovd3;

import okhttp3.Request;
import okhttp3.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.clients.model.Client;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.device.DeviceIdentifier;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.NetInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.WifiNetwork;
import ru.drarano.drcu.update2.UpdateInfo;

public class SomovV2Client extends DevInfoService implements DeviceIdentifier {
    private static final String TAG = AppLog.prefixTag("Somovd2Client");

    /**
     * Host only, with no scheme or port; it stays null until configure() or identify() runs, and
     * every request method reads it.
     */
    private String address;

    @Override
    public void configure(ServerAddress address) {
        // Only the host part of the server address is kept, so any port carried by ServerAddress
        // is not used by later requests.
        this.address = address.getHost();
    }

    @Override
    public boolean verify(String userName, String userPass) {
        // Purely local check with no device call; it matches the fixed credentials that getModel()
        // uses for its anonymous device-info request.
        return "anonymous".equals(userName) && "anonymous".equals(userPass);

    }

    @Override
    public boolean hasAccess(String userName, String userPass) {
        try {
            // Authorization is left to SomovClient; a SomovException is logged and reported as no
            // access.
            return new SomovClient(address).authorize(userName, userPass);
        } catch (SomovException e) {
            AppLog.logWarningWithCause(TAG, "Unable to authorize. Address: " + address, e);
            return false;
        }
    }

    @Override
    public void updateClient(String userName, String userPass, Client data) {

    }

    /**
     * Returns null when the request fails, when the response is not a success (without logging),
     * or when a required field is missing.
     */
    public DeviceInfo fetchDeviceInfo(String userName, String userPass) {
        try {
            // Every call builds a new SomovClient for the current address, so a later configure()
            // or identify() takes effect on the next request.
            SomovResponse response = new SomovClient(address).requestStatus(userName, userPass, 67);
            if (response.isSuccess()) {
                JSONObject payload = new JSONObject(response.getPayload());

                // These four fields are required: getString throws JSONException if any is absent,
                // which the catch turns into a null result.
                String firmwareName = payload.getString("fw_name");
                String firmwareVersion = payload.getString("fw_version");
                String deviceId = payload.getString("fw_device_id");
                String buildDate = payload.getString("fw_date");
                String sn;
                // Serial number and WAN MAC are optional; when missing they get placeholder
                // strings, so DeviceInfo never receives null for them.
                if (payload.has("sn")) {
                    sn = payload.getString("sn");
                } else {
                    sn = "deviceWithoutSerialNumber";
                }
                String mac;
                if (payload.has("factory_wan_mac")) {
                    mac = payload.getString("factory_wan_mac");
                } else {
                    mac = "deviceWithoutMac";
                }

                // The model is always SOMOV2 here, whatever the payload reports; the trailing
                // fields are left null, 0 or false.
                return new DeviceInfo(firmwareName, firmwareVersion, deviceId, DeviceConnector.DeviceModel.SOMOV2, mac, buildDate, sn, null, null, null, null, 0, false);
            }
        } catch (SomovException | JSONException e) {
            AppLog.logWarningWithCause(TAG, responseError(address, 67), e);
        }
        return null;
    }

    private String responseError(String address, int rpc) {
        return String.format(Locale.ENGLISH, "Unable to get response. Address: %s. Rpc code: %d." , address, rpc);
    }

    /**
     * Same message as responseError() plus the JSON body that was sent, so a log shows exactly
     * which parameter change failed.
     */
    private String responseErrorWithJson(String address, int rpc, String json) {
        return String.format(Locale.ENGLISH, "Unable to get response. Address: %s. Rpc code: %d." , address, rpc) + " JSON: " + json;
    }

    @Override
    public DeviceInfo identify(ServerAddress address) {
        // Overwrites the stored host, so identify() also reconfigures this client for every later
        // call.
        this.address = address.getHost();
        return getModel();
    }

    @Override
    public List<Client> listItems(String userName, String userPassword) {
        return null;
    }

    @Override
    public byte[] readFile(String fieldName, String fileName) {
        return new byte[0];
    }

    @Override
    public byte[] exportFile(String userName, String userPass, String fieldName, String data) {
        return new byte[0];
    }

    @Override
    public boolean startUpdate(String userName, String userPass, int timeout) {
        try {
            // Request 178 is used both here and in checkForUpdate(); only the JSON body differs.
            SomovResponse response = new SomovClient(address).setParameter(userName, userPass, 178, "{\"need_update\":true}");
            // A success whose code is not 55 returns true, and code 55 returns false; any other
            // response falls through to the final return.
            if (response.isSuccess() || "55".equals(response.getCode())) {
                // code 55 means that no update is needed
                return Integer.parseInt(response.getCode()) != 55;
            }
        } catch (SomovException e) {
            AppLog.logWarningWithCause(TAG, responseErrorWithJson(address, 178,
                    "{\"need_update\":true}"), e);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    @Override
    public String getDomainName(String userName, String userPass) {
        return null;
    }

    @Override
    public HashMap<String, Credentials> getUsers(String userName, String userPass) {
        return new HashMap<>();
    }

    @Override
    public boolean isFactorySettings(String userName, String userPass) {
        try {
            // The result is just whether request 41 succeeds; the payload is not read, and a
            // SomovException gives false.
            SomovResponse response = new SomovClient(address).requestSettings(userName, userPass, 41);
            return response.isSuccess();
        } catch (SomovException e) {
            AppLog.logWarningWithCause(TAG, responseError(address, 41), e);
            return false;
        }
    }

    @Override
    public UpdateInfo checkForUpdate(String userName, String userPass) {
        try {
            // Same request code as startUpdate(), but with the check flag; the update details come
            // from ResponseParser on success.
            SomovResponse response = new SomovClient(address).setParameter(userName, userPass, 178, "{\"check_updates\":true}");
            if (response.isSuccess()) {
                return ResponseParser.parseUpdateInfo(response.getPayload());
            }
        } catch (SomovException | JSONException e) {
            AppLog.logWarningWithCause(TAG, responseErrorWithJson(address, 178,
                    "{\"check_updates\":true}"), e);
        }
        return null;
    }

    @Override
    public List<WifiNetwork> listEntries(String userName, String userPass) {
        try {
            // On success the payload goes to ResponseParser.parseNetworks; otherwise null is
            // returned.
            SomovResponse response = new SomovClient(address).requestStatus(userName, userPass, 35);
            if (response.isSuccess()) {
                return ResponseParser.parseNetworks(response.getPayload());
            }
        } catch (Exception e) {
            // This catch takes any Exception, so runtime errors thrown while parsing also end in a
            // log entry and a null result.
            AppLog.logWarningWithCause(TAG, responseError(address, 35), e);
        }
        return null;
    }

    @Override
    public NetInfo loadNetInfo(Credentials cred) {
        return null;
    }

    @Override
    public String getUpdateServer(String userName, String userPassword) {
        try {
            // Uses requestStatus with code 178, not setParameter, so it only reads the update
            // server from the status payload.
            SomovResponse response = new SomovClient(address).requestStatus(userName, userPassword, 178);
            if (response.isSuccess()) {
                return ResponseParser.parseServer(response.getPayload());
            }
        } catch (SomovException | JSONException e) {
            AppLog.logWarningWithCause(TAG, responseError(address, 178), e);
        }
        return null;
    }

    @Override
    public DeviceInfo getModel() {
        // Hosts ending in "local" are never probed, so identify() and getModel() return null for
        // them without any network call.
        if (address != null && !address.endsWith("local")) {
            // The reachability probe comes first so that an unreachable host is rejected before
            // any RPC is sent.
            if (isReachable()) {
                return fetchDeviceInfo("anonymous", "anonymous");
            }
        }
        return null;
    }

    private boolean isReachable() {
        try {
            Request.Builder builder = new Request.Builder();
            // The stored host is placed into the URL as is, so a host that already includes a port
            // still forms a usable URL.
            builder.url(String.format("http://%s/index.cgi?v2=y", address));
            builder.get();
            Request request = builder.build();
            // Uses the shared client settings from ConnectionHelper; any I/O error lands in the
            // catch below and the host counts as unreachable.
            Response response = ConnectionHelper.createHttpClient().newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                // the device counts as reachable only if the body parses as JSON
                new JSONObject(response.body().string());
                return true;
            }
        } catch (Exception e) {
            // not reachable or not a JSON response
        }
        return false;
    }
}
