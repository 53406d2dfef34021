/*
 * Static helpers that read the device's JSON replies into model objects or plain values. Whenever
 * a key is read without a has check, a missing key or malformed text surfaces to the caller as a
 * JSONException.
 */
package ru.drarano.drcu.router.somovd3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.model.WifiNetwork;
import ru.drarano.drcu.update2.RemoteUpdateInfo;

class ResponseParser {
    /**
     * Indexes are 1-based and restart for each array, so two "mbssid" entries and one "5G_mbssid"
     * entry give indexes 1 and 2, then 1 with is5g true.
     */
    private static void addNetworks(List<WifiNetwork> networks, JSONArray vaps, boolean is5g) throws JSONException {
        for (int i = 0; i < vaps.length(); ++i) {
            final WifiNetwork network = parseNetwork(vaps.getJSONObject(i), i + 1, is5g);
            networks.add(network);
        }
    }

    //package

    static List<WifiNetwork> parseNetworks(String networks) throws JSONException {
        final JSONObject object = new JSONObject(networks);
        return parseNetworksFromJson(object);
    }

    static List<WifiNetwork> parseNetworksFromJson(JSONObject object) throws JSONException {
        ArrayList<WifiNetwork> result = new ArrayList<>();
        // "mbssid" is required, while "5G_mbssid" is read only when present, so single-band
        // replies parse without error.
        JSONArray mbssid = object.getJSONArray("mbssid");
        addNetworks(result, mbssid, false);
        if (object.has("5G_mbssid")) {
            mbssid = object.getJSONArray("5G_mbssid");
            addNetworks(result, mbssid, true);
        }

        return result;
    }

    private static WifiNetwork parseNetwork(JSONObject jsonObject, int index, boolean is5g) throws JSONException {
        // All three keys must exist; a missing one throws JSONException instead of giving an empty
        // field.
        String ssid = jsonObject.getString("SSID"),
                password = jsonObject.getString("WPAPSK"),
                mode = jsonObject.getString("AuthMode");
        return new WifiNetwork(ssid, password, is5g, index, mode, true);
    }

    static String parseServer(String s) throws JSONException {
        return new JSONObject(s).getString("server");
    }

    /**
     * Returns null for null input or for any status other than "update_available"; a reply without
     * "status" throws. parseUpdateObject applies the same rule to an already parsed object.
     */
    static RemoteUpdateInfo parseUpdateInfo(String jsonObject) throws JSONException {
        if (jsonObject != null) {
            final JSONObject object = new JSONObject(jsonObject);
            if (object.getString("status").equals("update_available")) {
                String version = object.getString("version");
                return new RemoteUpdateInfo(version);
            }
        }
        return null;
    }

    static RemoteUpdateInfo parseUpdateObject(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            String jsonString = jsonObject.getString("status");
            if (jsonString.equals("update_available")) {
                String version = jsonObject.getString("version");
                return new RemoteUpdateInfo(version);
            }
        }
        return null;
    }

    /**
     * Reads the integer "duration", which FirmwareUpdater stores as milliseconds.
     */
    static int parseDuration(String jsonObject) throws JSONException {
        return new JSONObject(jsonObject).getInt("duration");
    }

    static boolean isAnswerSuccess(String answer) throws JSONException {
        final JSONObject object = new JSONObject(answer);
        int status = object.getInt("answer_status");
        // Only these three answer_status codes count as success; any other value returns false
        // rather than throwing.
        return status == 20 || status == 12 || status == -10;
    }


}
