/*
 * Parses a raw RPC reply and keeps its "result" object, which stays null when the key is absent.
 * Unparsable text, or a result that is not an object, raises TransportException. isSuccess
 * requires a result whose Status is missing or 0.
 */
package ru.drarano.drcu.dsysinit;

import org.json.JSONException;
import org.json.JSONObject;

public class RpcResponse {

    private JSONObject result;

    public RpcResponse(String rawData) throws TransportException {
        JSONObject data;
        try {
            data = new JSONObject(rawData);
            if (data.has("result")) {
                result = data.getJSONObject("result");
            }
        } catch (JSONException e) {
            throw new TransportException("Bad response", e);
        }
    }

    private boolean isStatusOk() throws JSONException {
        // For example, {"Status":2} fails and {} passes. A Status that is not an integer throws,
        // and isSuccess turns that into false.
        return !result.has("Status") || (result.getInt("Status") == 0);
    }

    public JSONObject getResult() {
        return result;
    }

    public boolean isResultNull() {
        return result == null;
    }

    public boolean isSuccess() {
        try {
            return !isResultNull() && isStatusOk();
        } catch (JSONException e) {
            // an unreadable status counts as failure
        }
        return false;
    }
}
