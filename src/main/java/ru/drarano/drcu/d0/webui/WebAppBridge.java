/*
 * Exposes methods to page JavaScript through @JavascriptInterface and relays most of them to a
 * Listener supplied by the app. Some calls answer from local state: the held credentials, a string
 * map filled by saveValue, or a string resource. Others query the device database keyed by the
 * session's MAC address, or parse a JSON string from the page and pass the result on. request
 * turns a JSON description into an OkHttp Request.Builder for the listener to send, tagged with
 * the page's promiseId.
 */
package ru.drarano.drcu.d0.webui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.WifiNetwork;

public class WebAppBridge {

    private final Context context;
    private final Listener listener;
    /**
     * Filled by saveValue and read by getValue; kept only in memory for the lifetime of this
     * bridge.
     */
    private final HashMap<String, String> storedValues;
    private final DeviceInfo session;
    /**
     * Not final because updatePassword replaces both values.
     */
    private String username;
    private String password;

    public WebAppBridge(String username, String password, DeviceInfo session, Context context, Listener listener) {
        this.username = username;
        this.password = password;
        this.context = context;
        this.listener = listener;
        this.session = session;
        this.storedValues = new HashMap<>();
    }

    @JavascriptInterface
    public void askUserToLogout() {
        if (listener != null) {
            listener.onLogoutRequested();
        }
    }

    @JavascriptInterface
    public void deviceReset() {
        if (listener != null) {
            listener.onDeviceReset();
        }
    }

    @JavascriptInterface
    public void domainNameChanged(String domainName) {
        if (listener != null) {
            listener.onDomainNameChanged(domainName);
        }
    }

    @JavascriptInterface
    public void exit() {
        if (listener != null) {
            listener.onExitRequested();
        }
    }

    @JavascriptInterface
    public String getBroadcastAlert() {
        return context.getString(R.string.broadcast_disable_warning);
    }

    /**
     * A null username or password is left out of the JSON, since JSONObject.put with a null value
     * removes the key; "admin" and "pw" give {"username":"admin","password":"pw"}.
     */
    @JavascriptInterface
    public String getCredentials() {
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            object.put("password", password);
        } catch (JSONException ex) {
            AppLog.logWarningWithCause("RouterMobileApp", "Unable to change credentials", ex);
        }
        return object.toString();
    }

    @JavascriptInterface
    public String getValue(String key) {
        return this.storedValues.get(key);
    }

    @JavascriptInterface
    public void ipAddressChanged(String address) {
        if (listener != null) {
            listener.onIpAddressChanged(address);
        }
    }

    /**
     * Reports the same event as ipAddressChanged, so the listener cannot tell the two apart.
     */
    @JavascriptInterface
    public void ipAddressChangedAdvanced(String address) {
        if (listener != null) {
            listener.onIpAddressChanged(address);
        }
    }

    @JavascriptInterface
    public boolean isDomainNameUsing() {
        return listener != null && listener.isDomainNameInUse();
    }

    /**
     * Notifications count as blocked only while the stored next-remind time lies in the future;
     * with no stored time they are not blocked.
     */
    @JavascriptInterface
    public boolean isNotificationsBlocked() {
        Timestamp ts = DeviceDatabaseHelper.getInstance(context).getNextRemindTime(session.getMacAddress());

        return ts != null && ts.getTime() > System.currentTimeMillis();
    }

    @JavascriptInterface
    public boolean isPhoneConnectedToRouter() {
        return listener != null && listener.isPhoneConnected();
    }

    /**
     * 2.4 GHz correct passes on its own; 5 GHz correct alone passes only when the phone supports
     * the 5 GHz band.
     */
    @JavascriptInterface
    public boolean isSettingsCorrect(boolean wifi24AllRight, boolean wifi5AllRight) {
        return wifi24AllRight || (wifi5AllRight && ConnectionHelper.supports5GhzBand(context));
    }

    @JavascriptInterface
    public void openWifiSettings() {
        if (listener != null) {
            listener.openWifiSettings();
        }
    }

    /**
     * Expects JSON such as
     * {"method":"POST","url":"...","promiseId":"7","data":"{}","headers":{"X":"y"}}; a missing
     * method, url or promiseId, or missing data on a POST, throws JSONException back to the page.
     */
    @JavascriptInterface
    public void request(String message) throws JSONException {
        Request.Builder requestBuilder = new Request.Builder();
        JSONObject request = new JSONObject(message);
        // Stays null for GET; only a POST passes its body text on to sendRequest.
        String json = null;
        String method = request.getString("method");
        if ("GET".equals(method)) {
            requestBuilder.get();
        } else if ("POST".equals(method)) {
            json = request.getString("data");
            requestBuilder.post(RequestBody.create(json, MediaType.get("application/json;charset=UTF-8")));
        } else {
            AppLog.logError("RouterMobileApp", "Unknown method: " + method);
            return;
        }
        if (request.has("headers")) {
            JSONObject headers = request.getJSONObject("headers");
            Iterator<String> i = headers.keys();
            while (i.hasNext()) {
                String key = i.next();
                // getString coerces numbers and booleans to text, so {"X-Count":3} sends the
                // header value "3".
                requestBuilder.addHeader(key, headers.getString(key));
            }
        }
        String url = request.getString("url");
        String promiseId = request.getString("promiseId");
        listener.sendRequest(requestBuilder, url, promiseId, json);
    }

    /**
     * Expects {"key":"k","value":"v"}; saving the same key again overwrites it, and malformed
     * input is only logged.
     */
    @JavascriptInterface
    public void saveValue(String data) {
        try {
            JSONObject object = new JSONObject(data);
            String key = object.getString("key");
            String value = object.getString("value");
            storedValues.put(key, value);
        } catch (JSONException ex) {
            AppLog.logWarningWithCause("RouterMobileApp", "Unable to parse data", ex);
        }
    }

    @JavascriptInterface
    public void setCurrentDomainNameAsAddress() {
        if (listener != null) {
            listener.setCurrentDomainNameAsAddress();
        }
    }

    /**
     * username is assigned before password is read, so input that has only a username replaces the
     * username and keeps the old password; the listener is told in every case.
     */
    @JavascriptInterface
    public void updatePassword(String data) {
        try {
            JSONObject object = new JSONObject(data);
            this.username = object.getString("username");
            this.password = object.getString("password");
        } catch (JSONException ex) {
            AppLog.logWarningWithCause("RouterMobileApp",
                    "Unable to extract new password", ex);
        }
        if (listener != null) {
            listener.onCredentialsChanged(username, password);
            listener.onSettingsSaved();
        }
    }

    @JavascriptInterface
    public void userRefuseToChangeLanguage() {
        // The refusal is stored against the device MAC address before the listener is informed.
        DeviceDatabaseHelper.getInstance(context).setLangChangeRefused(session.getMacAddress());
        if (listener != null) {
            listener.onLanguageRefused();
        }
    }

    @JavascriptInterface
    public void wifiPointChanged(String data) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject(data);
            int index = object.getInt("index");
            String ssid = object.getString("ssid");
            // password and frequency are optional, and only the exact frequency "5GHz" sets
            // is5ghz. A missing index, ssid or AuthMode drops the whole update after logging.
            String password = object.has("password")
                    ? object.getString("password") : null;
            boolean is5ghz = object.has("frequency")
                    && object.getString("frequency").equals("5GHz");
            String authMode = object.getString("AuthMode");
            WifiNetwork network = new WifiNetwork(ssid, password, is5ghz, index, authMode, false);
            listener.onWifiPointChanged(network);
        } catch (JSONException ex) {
            AppLog.logWarningWithCause("RouterMobileApp",
                    "Unable to parse wifi-point", ex);
        }
    }

    public interface Listener {

        void openWifiSettings();
        void setCurrentDomainNameAsAddress();
        void onExitRequested();
        void onSettingsSaved();
        void onWifiPointChanged(WifiNetwork network);
        boolean isPhoneConnected();
        void onCredentialsChanged(String username, String password);
        void onIpAddressChanged(String address);
        void sendRequest(Request.Builder requestBuilder, String url, String promiseId, String json);
        void onDeviceReset();
        void onLanguageRefused();
        void onLogoutRequested();
        void onDomainNameChanged(String domainName);
        boolean isDomainNameInUse();
    }

}
