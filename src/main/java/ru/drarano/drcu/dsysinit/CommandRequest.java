/*
 * Builds named RPC commands for a DSYSINIT device, each with a JSON payload and the listener it
 * belongs to. Static factories fill payloads for parameter reads, nested config changes and
 * firmware download. A JSONException inside a factory is only logged, and the request is still
 * returned with whatever payload was built up to that point.
 */
package ru.drarano.drcu.dsysinit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;

class CommandRequest {

    private static final String logTag = AppLog.prefixTag("DsysinitRequest");
    private final String name;
    private final JSONObject payload;
    /**
     * Null for requests created through getValuesRequestAnon.
     */
    private final EventListener session;

    private CommandRequest(String name, JSONObject payload, EventListener session) {
        this.name = name;
        this.payload = payload;
        this.session = session;
    }

    /**
     * Names go into "ParameterNames" in call order; with no names the array is empty.
     */
    static CommandRequest getParamAttributes(EventListener session, String... names) {
        JSONArray params = new JSONArray();
        for (String name : names) {
            params.put(name);
        }
        JSONObject args = new JSONObject();
        try {
            args.put("ParameterNames", params);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(logTag, "Get param attrs error", e);
        }
        return new CommandRequest(
                "GetParameterAttributes", args, session);
    }

    static CommandRequest getValuesRequestAnon(String... names) {
        return getParamValues(null, names);
    }

    static CommandRequest getParamValues(EventListener session, String... names) {
        JSONArray params = new JSONArray();
        for (String name : names) {
            params.put(name);
        }
        JSONObject args = new JSONObject();
        try {
            args.put("ParameterNames", params);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(logTag, "Get param values error", e);
        }
        return new CommandRequest(
                "GetParameterValues", args, session);
    }

    /**
     * Turns a dotted key into nested objects from the innermost part outward. For example, "a.b.c"
     * with value v gives {"a":{"b":{"c":v}}}. Trailing dots are dropped by split, so "a.b." nests
     * like "a.b". The change is always sent with NeedSaveConfig true.
     */
    static CommandRequest applyDifferenceValue(EventListener session, String key, JSONObject value) {
        // wraps the value into nested objects, one per dot-separated key part
        JSONObject params = new JSONObject();
        String[] args = key.split("\\.");
        JSONObject nested = null;
        try {
            for (int i = args.length - 1; i >= 0; i--) {
                JSONObject toIgnore = new JSONObject();
                // Only the last key part holds the caller's value; each outer part wraps the
                // object built on the previous pass.
                toIgnore.put(args[i],
                        i == args.length - 1 ? value : nested);
                nested = toIgnore;
            }
            params.put("ConfigDifference", nested);
            params.put("NeedSaveConfig", true);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(logTag, "Set param values error", e);
        }
        return new CommandRequest(
                "ApplyDifference", params, session);
    }

    /**
     * Same nesting as applyDifferenceValue but with a boolean leaf and a save flag chosen by the
     * caller. For example, "x.Enable" with true gives {"x":{"Enable":true}}.
     */
    static CommandRequest applyDifferenceFlag(EventListener session, String key, boolean value, boolean needSave) {
        JSONObject params = new JSONObject();
        String[] args = key.split("\\.");
        Object nested = null;
        try {
            for (int i = args.length - 1; i >= 0; i--) {
                JSONObject toIgnore = new JSONObject();
                toIgnore.put(args[i],
                        i == args.length - 1 ? value : nested);
                nested = toIgnore;
            }
            params.put("ConfigDifference", nested);
            params.put("NeedSaveConfig", needSave);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(logTag, "Set param values error", e);
        }
        return new CommandRequest(
                "ApplyDifference", params, session);
    }

    /**
     * The file type is always "Firmware"; the device receives the URL together with the expected
     * MD5.
     */
    static CommandRequest downloadRequest(EventListener session, String path, String md5) {
        JSONObject args = new JSONObject();
        try {
            args.put("FileType", "Firmware");
            args.put("MD5", md5);
            args.put("URL", path);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(logTag, "Create download request error", e);
        }
        return new CommandRequest("Download", args, session);
    }

    String getName() {
        return name;
    }

    JSONObject getPayload() {
        return payload;
    }

    EventListener getSession() {
        return session;
    }
}
