/*
 * Reads the "modules" object of a JSON config into three boolean flag maps and uses them to decide
 * which bundled JavaScript assets to inject. A flag that is false or absent marks a module as
 * missing, so addJsList opens its asset for concatenated js_list requests on SOMOV3 admin or
 * wizard pages. hasMissingJs applies the same URL tests and reports whether that would add
 * anything. isWizardStatusAvailable reads the third map.
 */
package ru.drarano.drcu.status;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.device.DeviceConnector;

public class ModuleLoader {
    private static final String logTag = AppLog.prefixTag("DrcuSupport");

    private final HashMap<String, Boolean> adminModules = new HashMap<>();
    private final HashMap<String, Boolean> wizardModules = new HashMap<>();
    private final HashMap<String, Boolean> wizardStatusFlags = new HashMap<>();
    private JSONObject modulesConfig;

    public ModuleLoader(String jsonString) {
        try {
            // Invalid JSON or a missing "modules" object leaves modulesConfig null, so every flag
            // defaults to false and every module counts as missing.
            modulesConfig = (new JSONObject(jsonString)).getJSONObject("modules");
        } catch (JSONException ignored) {
        }

        putModuleFlag(adminModules, "deviceReset");
        putModuleFlag(adminModules, "languageChangeDialog");
        putModuleFlag(adminModules, "wifiConnectionChanged");
        putModuleFlag(adminModules, "auth");
        putModuleFlag(adminModules, "notice");
        putModuleFlag(adminModules, "oldBrowserSvg");
        putModuleFlag(adminModules, "lanIpChange");
        putModuleFlag(adminModules, "passwordUpdateConfigPage");

        putModuleFlag(wizardModules, "wizardSettingsApply");
        putModuleFlag(wizardModules, "wizardResetReconnection");

        // wizardResetReconnection is read from the same key into both this map and wizardModules.
        putModuleFlag(wizardStatusFlags, "wizardResetReconnection");
        putModuleFlag(wizardStatusFlags, "wizardAvailabilityAfterApply");
        putModuleFlag(wizardStatusFlags, "wizardAvailabilityAfterReset");
    }

    private void loadMissingModules(Vector<InputStream> jsStreams, HashMap<String, Boolean> modules, Context context) {
        // HashMap iteration follows hash order, so the streams are added in that order, not in the
        // order the keys were put.
        for (Map.Entry<String, Boolean> entry : modules.entrySet()) {
            if (!entry.getValue()) {
                openModuleAsset(jsStreams, entry.getKey(), context);
            }
        }
    }

    private boolean hasMissingModules(HashMap<String, Boolean> modules) {
        for (Boolean loaded : modules.values()) {
            if (!loaded) {
                return true;
            }
        }

        return false;
    }

    private void putModuleFlag(HashMap<String, Boolean> modules, String key) {
        try {
            // org.json getBoolean accepts a boolean or the strings "true" and "false"; any other
            // value is logged and stored as false.
            if (modulesConfig != null && modulesConfig.has(key)) {
                modules.put(key, modulesConfig.getBoolean(key));
                return;
            }
        } catch (JSONException e) {
            AppLog.logError(logTag, "Not boolean: " + key);
        }

        modules.put(key, false);
    }

    public void openModuleAsset(Vector<InputStream> jsStreams, String key, Context context) {
        try {
            // The request interceptor adds four library files in a fixed order; any other key maps
            // to js/<key>.js. A missing asset is logged and skipped, and streams already added
            // stay in the vector for the caller to close.
            if ("requestInterceptor".equals(key)) {
                AppLog.logWarning(logTag, "Added request interceptor");

                jsStreams.add(context.getAssets().open("anweb/general/outboard/" + "lib/angular-bootstraper.js"));
                jsStreams.add(context.getAssets().open("anweb/general/outboard/" + "lib/angular-mocks.js"));
                jsStreams.add(context.getAssets().open("anweb/general/outboard/" + "lib/angular-mocks-async.js"));
                jsStreams.add(context.getAssets().open("anweb/general/outboard/" + "js/android/nativeRequestHandler.js"));
            } else {
                String assetFilePath = String.format("js/%s.js", key);
                jsStreams.add(context.getAssets().open(assetFilePath));
            }
        } catch (IOException e) {
            AppLog.logError(logTag, "Unable to load module: " + key);
        }
    }

    public void addJsList(DeviceConnector.DeviceModel device, String url, Vector<InputStream> jsStreams, Context context, boolean loadModules) {
        // All three markers must appear in the URL; when both path markers appear, the admin set
        // wins because it is checked first.
        if (url.contains("concat") && url.contains("type=js") && url.contains("/js_list")) {
            if (device == DeviceConnector.DeviceModel.SOMOV3) {
                if (url.contains("path=admin")) {
                    loadMissingModules(jsStreams, adminModules, context);
                } else if (url.contains("path=wizard")) {
                    loadMissingModules(jsStreams, wizardModules, context);
                }
            }
        }
    }

    public boolean hasMissingJs(DeviceConnector.DeviceModel device, String url) {
        if (url.contains("concat") && url.contains("type=js") && url.contains("/js_list")) {
            if (device == DeviceConnector.DeviceModel.SOMOV3) {
                if (url.contains("path=admin")) {
                    return hasMissingModules(adminModules);
                } else if (url.contains("path=wizard")) {
                    return hasMissingModules(wizardModules);
                }
            }
        }

        return false;
    }

    public boolean isWizardStatusAvailable(String url) {
        // && binds before ||, so this is wizard and either (status and availability after apply)
        // or (reboot_status and both reset flags). A reboot_status URL also contains "status", so
        // it passes on the apply flag alone.
        return url.contains("wizard") && (url.contains("status") && wizardStatusFlags.get("wizardAvailabilityAfterApply")
                || (url.contains("reboot_status") && wizardStatusFlags.get("wizardResetReconnection") && wizardStatusFlags.get("wizardAvailabilityAfterReset")));
    }
}
