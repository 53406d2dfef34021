/*
 * Identifies the kind of device at an address by reading its version info from
 * /devinfo?area=version and its exchange-encryption flag from /autoconf.js. It then builds a
 * DeviceInfo whose model is SOMOV3 or DSYSINIT. identify is the only entry point, and both fetches
 * are separate synchronous HTTP calls on the calling thread. Any failure is logged and turns into
 * null rather than an exception.
 */
package ru.drarano.drcu.device;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

public class DeviceTypeIdentifier implements DeviceIdentifier {

    // Reads the exchange encryption flag from the device's autoconf.js
    private boolean isEncryptExchangeEnabled(ServerAddress serverAddress) {
        try {
            OkHttpClient httpClient = ConnectionHelper.createHttpClient();
            Request.Builder builder = new Request.Builder();
            String url = serverAddress + "/autoconf.js";
            builder.url(url);
            Request request = builder.build();
            // Takes the text between the marker and the next comma:
            // "...BR2_PACKAGE_ANWEB_ENCRYPT_EXCHANGE: true,..." gives "true". A missing marker, a
            // failed request or any other exception leaves the flag false.
            return Boolean.parseBoolean(httpClient.newCall(request).execute().body().string().split("BR2_PACKAGE_ANWEB_ENCRYPT_EXCHANGE:")[1].split(",")[0].trim());
        } catch (Exception ignored) {
        }
        return false;
    }

    private JSONObject fetchVersionInfo(ServerAddress serverAddress) throws IOException {
        Request.Builder builder = ConnectionHelper.newRequestBuilder();
        builder.url(serverAddress.toUrlString() + "/devinfo?area=version");
        // Sends anweb-crypto set to 0, and the body below is parsed as plain JSON with no
        // decryption step.
        builder.addHeader("anweb-crypto", "0");
        Request request = builder.build();
        Response response = ConnectionHelper.createHttpClient().newCall(request).execute();
        if (response.isSuccessful()) {
            try (ResponseBody responseBody = response.body()) {
                if (responseBody != null) {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    // response.request() is the request that produced the response, so a redirect
                    // from http to https is reported as https; the scheme is stored in the result
                    // under "protocol".
                    String protocol = response.request().isHttps() ? "https" : "http";
                    JSONObject result = jsonObject.getJSONObject("result");
                    result.put("protocol", protocol);
                    return result;
                }
            } catch (JSONException e) {
                throw new IOException("Unexpected response format");
            }
        }
        // Reached on a non-2xx status or a null body; the response is closed before the
        // IOException is thrown.
        response.close();
        throw new IOException("Response unsuccessful");
    }

    @Override
    public DeviceInfo identify(ServerAddress serverAddress) {
        try {
            JSONObject versionInfo = fetchVersionInfo(serverAddress);
            // A device that sets mobileAppForbidden to true is treated as unidentifiable.
            if (versionInfo.has("mobileAppForbidden") && versionInfo.getBoolean("mobileAppForbidden")) {
                return null;
            }
            String modelId = versionInfo.getString("modelId");
            String modelName = versionInfo.getString("modelName");
            String version = versionInfo.getString("version");
            String deviceMac = versionInfo.getString("deviceMac");
            String hwRevision = versionInfo.has("hwRevision") ? versionInfo.getString("hwRevision") : "deviceWithoutHWRevision";
            String buildDate = versionInfo.has("buildDate") ? versionInfo.getString("buildDate") : "deviceWithoutBuildDate";
            String serialNumber = versionInfo.has("serialNumber") ? versionInfo.getString("serialNumber") : "deviceWithoutSerialNumber";
            String protocol = versionInfo.has("protocol") ? versionInfo.getString("protocol") : "http";
            boolean encryptExchange = isEncryptExchangeEnabled(serverAddress);
            // A missing sdkVersion or a value of 1 selects SOMOV3, and 2 selects DSYSINIT; any
            // other value, such as 3, falls through to return null. A missing modelId, modelName,
            // version or deviceMac throws a JSONException, which is logged below.
            if (!versionInfo.has("sdkVersion") || versionInfo.getInt("sdkVersion") == 1) {
                DeviceInfo deviceInfo = new DeviceInfo(modelName, version, modelId, DeviceConnector.DeviceModel.SOMOV3, deviceMac, buildDate, serialNumber, hwRevision, null, null, null, 0, encryptExchange);
                deviceInfo.setScheme(protocol);
                return deviceInfo;
            }
            if (versionInfo.getInt("sdkVersion") == 2) {
                DeviceInfo deviceInfo = new DeviceInfo(modelName, version, modelId, DeviceConnector.DeviceModel.DSYSINIT, deviceMac, buildDate, serialNumber, hwRevision, null, null, null, 0, encryptExchange);
                deviceInfo.setScheme(protocol);
                return deviceInfo;
            }
        } catch (Exception e) {
            AppLog.logErrorWithCause("DeviceTypeIdentifier", "Connection failed " + serverAddress, e);
        }
        return null;
    }
}
