package ru.drarano.drcu.device;

import h.b0;
import h.d0;
import h.e0;
import h.z;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

/**
 * Identifies the device's SDK model from its unauthenticated version endpoint.
 */
public class DeviceTypeIdentifier implements DeviceIdentifier {

    // Reads the exchange encryption flag from the device's autoconf.js
    private boolean isEncryptExchangeEnabled(ServerAddress serverAddress) {
        try {
            z httpClient = ConnectionHelper.createHttpClient();
            b0.a builder = new b0.a();
            String url = serverAddress + "/autoconf.js";
            builder.i(url);
            b0 request = builder.b();
            // Takes the text after the flag key up to the next comma; any failure, including a
            // missing key, gives false.
            return Boolean.parseBoolean(httpClient.z(request).r().a().x().split("BR2_PACKAGE_ANWEB_ENCRYPT_EXCHANGE:")[1].split(",")[0].trim());
        } catch (Exception ignored) {
        }
        return false;
    }

    private JSONObject fetchVersionInfo(ServerAddress serverAddress) throws IOException {
        b0.a builder = ConnectionHelper.newRequestBuilder();
        builder.i(serverAddress.getBaseUrl() + "/devinfo?area=version");
        // Asks the device for a plain-text reply, since no connection hash exists yet to decrypt
        // it.
        builder.a("anweb-crypto", "0");
        b0 request = builder.b();
        d0 response = ConnectionHelper.createHttpClient().z(request).r();
        if (response.V()) {
            try (e0 responseBody = response.a()) {
                if (responseBody != null) {
                    JSONObject jsonObject = new JSONObject(responseBody.x());
                    // The scheme comes from the request that produced the response, so it follows
                    // any redirect to https.
                    String protocol = response.o0().g() ? "https" : "http";
                    JSONObject result = jsonObject.getJSONObject("result");
                    result.put("protocol", protocol);
                    return result;
                }
            } catch (JSONException e) {
                throw new IOException("Unexpected response format");
            }
        }
        throw new IOException("Response unsuccessful");
    }

    @Override
    public DeviceInfo identify(ServerAddress serverAddress) {
        try {
            JSONObject versionInfo = fetchVersionInfo(serverAddress);
            // Devices that forbid the mobile app give null, just as a failed connection does.
            if (versionInfo.has("mobileAppForbidden") && versionInfo.getBoolean("mobileAppForbidden")) {
                return null;
            }
            String modelId = versionInfo.getString("modelId");
            String modelName = versionInfo.getString("modelName");
            String version = versionInfo.getString("version");
            String deviceMac = versionInfo.getString("deviceMac");
            // Optional fields get fixed placeholder strings instead of null.
            String hwRevision = versionInfo.has("hwRevision") ? versionInfo.getString("hwRevision") : "deviceWithoutHWRevision";
            String buildDate = versionInfo.has("buildDate") ? versionInfo.getString("buildDate") : "deviceWithoutBuildDate";
            String serialNumber = versionInfo.has("serialNumber") ? versionInfo.getString("serialNumber") : "deviceWithoutSerialNumber";
            String protocol = versionInfo.has("protocol") ? versionInfo.getString("protocol") : "http";
            boolean encryptExchange = isEncryptExchangeEnabled(serverAddress);
            // A missing sdkVersion is treated as version 1.
            if (!versionInfo.has("sdkVersion") || versionInfo.getInt("sdkVersion") == 1) {
                DeviceInfo deviceInfo = new DeviceInfo(modelName, version, modelId, DeviceConnector.DeviceModel.SOMOV3, deviceMac, buildDate, serialNumber, hwRevision, null, null, null, 0, encryptExchange);
                deviceInfo.setScheme(protocol);
                return deviceInfo;
            }
            // Any sdkVersion other than 1 or 2 falls through to null.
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
