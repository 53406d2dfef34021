/*
 * Intercepts web interface requests and answers them without the device where it can. The
 * constructor fetches the device's autoconf.js, turns it into a "var autoconf" declaration with
 * compt_autoconf.js appended, and loads the symlink tables and both the local and device
 * names.json. interceptRequest then serves that script, a merged names.json, asset files and
 * lazily built language scripts; it also rewrites the language in version replies and answers cpe
 * and jsonrpc calls with fixed bodies. needsReload watches the same traffic for language changes.
 * Every asset path goes through resolvePath, so the symlink maps must exist before any asset is
 * opened.
 */
package ru.drarano.drcu.d0.webui.autoconf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.device.lang.AutoconfSession;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.prefs.Prefs;

/**
 * Serves the router web interface from local assets.
 * 1. autoconf.js is answered with a locally built script;
 * 2. that script is built from the device's autoconf and compt_autoconf.js;
 * 3. language files are built on demand when the page requests them.
 */
public abstract class AutoconfHandler {

    /**
     * Maps a file extension to a MIME type; unlisted extensions give null.
     */
    protected static final HashMap<String, String> MIME_TYPES = new HashMap<>();
    private static final String LOG_TAG = AppLog.prefixTag("FullAutoconfHandler");

    static {
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("woff", "font/woff");
    }

    /**
     * Keys are language file names such as "ru.js"; a null value means the language is known but
     * not built yet.
     */
    HashMap<String, JsWrapper> loadedLangs;
    /**
     * Maps a directory alias to its real directory; this reverses the layout used in
     * symlinks.json.
     */
    protected HashMap<String, String> directorySymlinks;
    protected HashMap<String, String> fileSymlinks;
    protected DevInfoService devInfoService;
    protected AutoconfSession langBuilder;
    /**
     * Substring replacements that resolvePath applies between the directory and file symlink
     * lookups; the map starts empty.
     */
    HashMap<String, String> pathReplacements = new HashMap<>();
    /**
     * Stays null when construction returns early; needsReload treats null as not ready.
     */
    String autoconfScript;
    boolean langLoaded;
    Context context;
    String namesJson;
    /**
     * The device's copy of names.json; buildNamesJson and hasLangKey compare against it.
     */
    private String remoteNamesJson;

    @SneakyThrows
    AutoconfHandler(ServerAddress address, Context context, DevInfoService devInfoService) {
        if (address == null) return;
        if (context == null) return;
        this.context = context;
        // Must be set before buildAutoconf, which fetches through it.
        this.devInfoService = devInfoService;
        String autoconf = buildAutoconf(address);
        if (!isValidScript(autoconf)) return;
        try {
            // The symlink maps come first because openAsset resolves every name through
            // resolvePath, which reads them.
            loadSymlinks(context);

            InputStream autoConfStream = openAsset(
                    context, "compt_autoconf.js", "autoconf");

            autoconfScript = autoconf + AppUtils.readStream(autoConfStream);

            InputStream langNamesStream = openAsset(
                    context, "general/lang/names.json", "anweb");

            namesJson = AppUtils.readStream(langNamesStream);
            remoteNamesJson = devInfoService.fetchRaw(address.toUrlString() + "/general/lang/names.json");
            loadLangNames();

        } catch (IOException e) {
            AppLog.logErrorWithCause(LOG_TAG, "compt_autoconf or lang_name.json read error", e);
            throw new AutoconfException("compt_autoconf or lang_name.json read error", e);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(LOG_TAG, "lang_name.json read error", e);
            throw new AutoconfException("lang_name.json read error", e);
        }
    }

    /**
     * Turns target-to-alias lists into alias-to-target entries: {"general":["common","shared"]}
     * gives common→general and shared→general. An alias listed under two targets keeps whichever
     * target is iterated last.
     */
    private void fillSymlinkMap(JSONObject obj, HashMap<String, String> targetMap) throws JSONException {
        Iterator<String> dirKeys = obj.keys();
        while (dirKeys.hasNext()) {
            String key = dirKeys.next();
            JSONArray array = obj.getJSONArray(key);
            for (int i = 0; i < array.length(); ++i) {
                targetMap.put(array.getString(i), key);
            }
        }
    }

    /**
     * Every intercepted URL ending in cpe gets this same body; a new stream is built for each call
     * because a stream can be read only once.
     */
    private WebResourceResponse cpeResponse() {
        return new WebResourceResponse(
                MIME_TYPES.get("json"), StandardCharsets.UTF_8.name(),
                new ByteArrayInputStream("{\"id\": 38, \"result\": {\"Status\": 0}}".getBytes()));
    }

    private WebResourceResponse jsonRpcResponse() {
        return new WebResourceResponse(MIME_TYPES.get("json"), StandardCharsets.UTF_8.name(),
                new ByteArrayInputStream("{\"jsonrpc\":\"2.0\",\"result\":{\"status\":20,\"flags\":{}},\"id\":753}".getBytes()));
    }

    /**
     * Returns the Value of the first ParameterList entry with that Name; gives null when no entry
     * matches or a field is missing.
     */
    private String extractDeviceLanguage(String result) {
        /*
        {"params": {
            "ParameterList":
                [{"Name": "Device.DeviceInfo.Language",
                "Flags": 6,
                "Value": "ru"}],
            "NameSpace": 2},
            "method": "add", "id": 38}
         */
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray list = jsonObject.getJSONObject("params").getJSONArray("ParameterList");
            for (int i = 0; i < list.length(); ++i) {
                JSONObject obj = (JSONObject) list.get(i);
                if (obj.getString("Name").equals("Device.DeviceInfo.Language")) {
                    return obj.getString("Value");
                }
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any missing level (params, data or lang) is logged and gives null.
     */
    private String extractLangFromJsonRpc(String body) {
        /*
          {"jsonrpc":"2.0",
          "method":"write",
          "id":753,
          "params":{"id":67,
            "data":{"lang":"zh-cn"}
          }
        */
        try {
            JSONObject bodyObj = new JSONObject(body);
            JSONObject paramsObj = bodyObj.getJSONObject("params");
            JSONObject dataObj = paramsObj.getJSONObject("data");
            return dataObj.getString("lang");
        } catch (JSONException e) {
            AppLog.logError(LOG_TAG, "getLangFromJsonRpcRequest json parse error " + body);
            return null;
        }
    }

    /**
     * lang is a file name such as "ru.js". The asset is split at its first "{": "var x =
     * {\"a\":\"b\"}" gives the prefix "var x = " and the object {"a":"b"}. Read and parse failures
     * lose their original cause.
     */
    private JsWrapper loadLangFile(Context context, String lang) throws AutoconfException {
        InputStream langStream = openAsset(context, "general/lang/" + lang, "anweb");

        try {
            String content = AppUtils.readStream(langStream);
            String startingJS = content.substring(0, content.indexOf("{"));
            JSONObject endingObject = new JSONObject(content.substring(content.indexOf("{")));
            return new JsWrapper(startingJS, endingObject);
        } catch (IOException e) {
            throw new AutoconfException("lang file read error");
        } catch (JSONException e) {
            throw new AutoconfException("lang json read error");
        }
    }

    /**
     * Starts from the device's names.json and adds each language known locally but missing there,
     * using its label from the local names.json. Keys lose everything from the first dot, so
     * "zh-cn.js" is looked up as "zh-cn", and labels the device already has are kept.
     */
    private WebResourceResponse buildNamesJson() throws AutoconfException {
        try {
            JSONObject remoteNamesObj = new JSONObject(remoteNamesJson);
            JSONObject localNamesObj = new JSONObject(namesJson);
            for (String key : loadedLangs.keySet()) {
                key = key.split("\\.")[0];
                if (!remoteNamesObj.has(key)) {
                    remoteNamesObj.put(key, localNamesObj.getString(key));
                }
            }
            return new WebResourceResponse(MIME_TYPES.get("json"), StandardCharsets.UTF_8.name(),
                    new ByteArrayInputStream(remoteNamesObj.toString().getBytes()));
        } catch (JSONException e) {
            AppLog.logErrorWithCause(LOG_TAG, "filed to create names json", e);
            throw new AutoconfException("Failed to parse names.json");
        }

    }

    /**
     * Each local language key becomes "<key>.js" mapped to null, which interceptRequest reads as
     * not built yet.
     */
    private void loadLangNames() throws JSONException {
        loadedLangs = new HashMap<>();
        JSONObject namesObj = new JSONObject(namesJson);
        Iterator<String> langNames = namesObj.keys();
        while (langNames.hasNext()) {
            loadedLangs.put(langNames.next() + ".js", null);
        }
    }

    /**
     * symlinks.json is opened directly rather than through openAsset, because resolvePath needs
     * the maps that this method builds; both the "directories" and "files" objects are required.
     */
    @SneakyThrows
    private void loadSymlinks(Context context) {
        try {
            JSONObject symlinksJS = new JSONObject(
                    AppUtils.readStream(context.getAssets().open("anweb/symlinks.json")));
            this.directorySymlinks = new HashMap<>();
            fillSymlinkMap(symlinksJS.getJSONObject("directories"), this.directorySymlinks);
            this.fileSymlinks = new HashMap<>();
            fillSymlinkMap(symlinksJS.getJSONObject("files"), this.fileSymlinks);
        } catch (IOException | JSONException e) {
            throw new AutoconfException("symlinks.json parse error", e);
        }
    }

    /**
     * JSON that cannot be parsed counts as the language being absent.
     */
    private boolean hasLangKey(String lang) {
        try {
            JSONObject namesObject = new JSONObject(remoteNamesJson);
            return namesObject.has(lang);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isLanguageParam(String requestBody) {
        /*
        {"params": {
            "ParameterList":
                [{"Name": "Device.DeviceInfo.Language",
                "Flags": 6,
                "Value": "ru"}],
            "NameSpace": 2},
            "method": "add", "id": 38}

        looks for the device language parameter
         */
        try {
            JSONObject jsonObject = new JSONObject(requestBody);
            JSONArray list = jsonObject.getJSONObject("params").getJSONArray("ParameterList");
            for (int i = 0; i < list.length(); ++i) {
                JSONObject obj = (JSONObject) list.get(i);
                if (obj.getString("Name").equals("Device.DeviceInfo.Language")) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * True only for method "write" with params.id 67 and a data.lang field; any missing or
     * malformed part gives false.
     */
    private boolean isLangWriteRequest(String body) {
        /*
        {"jsonrpc":"2.0",
          "method":"write","id":753,
          "params":{"id":67,
            "data":{"lang":"zh-cn"}
          }
        }
        */
        try {
            JSONObject obj = new JSONObject(body);
            String method = obj.getString("method");
            JSONObject params = obj.getJSONObject("params");
            return (method != null
                    && method.equals("write")
                    && params.getInt("id") == 67
                    && params.getJSONObject("data").getString("lang") != null);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * "/api/version" matches, but "/api/a|version" splits into two parts and does not.
     */
    private boolean isVersionRequest(String url) {
        String[] urlparams = url.split("\\|");
        return !(urlparams.length > 1) && url.contains("version");
    }

    /**
     * With root "anweb" and no symlink match, "/general/x.png" opens "anweb/general/x.png"; an
     * IOException is rethrown as AutoconfException naming the requested file.
     */
    @SneakyThrows
    InputStream openAsset(Context context, String fileName, String root) {
        try {
            String resolvedName = resolvePath(fileName);
            return context.getAssets().open(String.format("%s/%s", root, resolvedName));
        } catch (IOException exception) {
            throw new AutoconfException("File " + fileName + " open error: " + exception.getMessage());
        }
    }

    /**
     * Only replaces the JSON part of a language that buildLangCode already loaded; null entries,
     * unknown keys and a null or empty map are left unchanged.
     */
    void updateLang(String lang, JSONObject jsonObject) {
        if (loadedLangs == null || loadedLangs.size() == 0) {
        } else {
            JsWrapper currentLang = loadedLangs.get(lang);
            if (currentLang != null) {
                currentLang.setEndingJs(jsonObject);
                loadedLangs.put(lang, currentLang);
            }
        }
    }

    /**
     * resolves if reload is needed
     *
     * @param url         url changes
     * @param requestBody body of request if not null
     * @return needsReload bool
     */
    public boolean needsReload(String url, String requestBody) {
        // Until construction has finished, no URL triggers a reload.
        if (autoconfScript == null || url == null) {
            return false;
        }
        // A language change sent to cpe or jsonrpc is saved as the current language; a reload is
        // requested only when the device's names.json lacks that language.
        if (url.endsWith("cpe") && isLanguageParam(requestBody)) {
            String lang = extractDeviceLanguage(requestBody);
            Prefs.setCurrentLang(context, lang);
            return !hasLangKey(lang);
        }
        if (url.endsWith("jsonrpc") && isLangWriteRequest(requestBody)) {
            String lang = extractLangFromJsonRpc(requestBody);
            Prefs.setCurrentLang(context, lang);
            return !hasLangKey(lang);
        }

        // The version reply is fetched from the device; a non-empty saved language that differs
        // from the reported one requests a reload, and a reply that is not the expected JSON is
        // ignored.
        if (isVersionRequest(url)) {
            String versionBody = devInfoService.fetchRaw(url);
            try {
                JSONObject fwVersionJson = new JSONObject(versionBody);
                JSONObject resultJson = fwVersionJson.getJSONObject("result");
                String currentLang = Prefs.getCurrentLang(context);
                if (!currentLang.isEmpty()
                        && !resultJson.getString("lang").equals(currentLang)) {
                    return true;
                }
            } catch (JSONException ignore) {
            }

        }
        // Any other URL is decided by the subclass.
        return isUrlHandled(url);
    }

    /**
     * Creates a new AutoconfSession on each call and keeps it for the lazy builds in
     * interceptRequest. buildLangCode must run before updateLang, because it creates the entry
     * that updateLang then fills.
     */
    protected void loadLang(String language) throws IOException, AutoconfException {
        langBuilder = new AutoconfSession(context, namesJson, autoconfScript);
        JSONObject langObject = langBuilder.buildLang(buildLangCode(language));
        updateLang(language, langObject);
        langLoaded = true;
    }

    /**
     * Stores the loaded file under lang and returns a JavaScript call with the file's JSON inlined
     * as the first argument and autoconf as the second.
     */
    String buildLangCode(String lang) throws AutoconfException {
        if (loadedLangs == null) {
            throw new AutoconfException("existingLangs is null");
        }
        try {
            JsWrapper langJson = loadLangFile(context, lang);
            loadedLangs.put(lang, langJson);
            return String.format("langBuilder.buildLangObject(%s, autoconf)", langJson.getEndingJs());
        } catch (AutoconfException ignored) {
            throw new AutoconfException("can't create lang javascript code");
        }
    }

    WebResourceResponse autoconfResponse() {
        return new WebResourceResponse(
                mimeType("js"), StandardCharsets.UTF_8.name(),
                new ByteArrayInputStream(autoconfScript.getBytes()));
    }

    /**
     * Keeps the text from the first "{" up to, but not including, the last "}", so "x = {a:1};"
     * becomes "var autoconf = {a:1};". A rejected reply is returned unchanged for the caller to
     * check.
     */
    protected String buildAutoconf(ServerAddress address) {
        String script = devInfoService.fetchRaw(address.withPath("/autoconf.js"));
        StringBuilder result = new StringBuilder();
        if (!isValidScript(script)) return script;

        String autoconf = script.substring(script.indexOf("{"), script.lastIndexOf("}"));
        result.append("var autoconf").append(" = ");
        result.append(autoconf).append("};");
        return result.toString();
    }

    /**
     * The MIME type comes from the text after the last dot, so "ru.png" gives image/png; UTF-8 is
     * declared even for binary files.
     */
    WebResourceResponse assetResponse(Context context, String fileName) {
        InputStream responseStream = openAsset(context, fileName, "anweb");
        String fileType = mimeType(fileName.substring(fileName.lastIndexOf('.') + 1));
        return new WebResourceResponse(fileType, StandardCharsets.UTF_8.name(), responseStream);
    }

    String mimeType(String extension) {
        return MIME_TYPES.get(extension);
    }

    public String readBody(Context context, Uri requestUrl) throws AutoconfException {
        try {
            return AppUtils.readStream(interceptRequest(context, requestUrl).getData());
        } catch (IOException e) {
            throw new AutoconfException("Convert stream to string error: "
                    + e.getMessage() + ", for: " + requestUrl.toString());
        }
    }

    public WebResourceResponse interceptRequest(Context context, Uri requestUrl) throws AutoconfException {
        String path = requestUrl.getPath();
        if (path != null) {
            if (path.endsWith("autoconf.js")) {
                return autoconfResponse();
            }
            if (path.endsWith("general/lang/names.json")) {
                return buildNamesJson();
            }
            // This check runs first, so general/lang/<name>.js is served straight from assets. The
            // built-language branch below therefore answers only paths outside general/lang whose
            // last segment is a known language file.
            if ((path.contains("general/img/lang") && path.endsWith(".png"))
                    || (path.contains("general/lang") && path.endsWith(".js"))) {
                return assetResponse(context, path);
            }
        }
        String url = requestUrl.toString();
        String endSegment = requestUrl.getLastPathSegment();

        // A null entry is built on first request with langBuilder; if loadLang never ran, the
        // resulting failure is reported as AutoconfException like any other build error.
        if (endSegment != null && loadedLangs.containsKey(endSegment)) {
            try {
                if (loadedLangs.get(endSegment) == null) {
                    updateLang(endSegment, langBuilder.buildLang(buildLangCode(endSegment)));
                }
            } catch (Exception mue) {
                throw new AutoconfException("runtime build lang failed: " + mue.getMessage());
            }
            return new WebResourceResponse(
                    mimeType("js"), StandardCharsets.UTF_8.name(),
                    new ByteArrayInputStream(loadedLangs.get(endSegment).getScript().getBytes())
            );
        }
        // If the saved language differs, the device reply is returned with lang rewritten; if they
        // match, or the reply is not the expected JSON, this branch gives no local response.
        if (isVersionRequest(url)) {
            String versionBody = devInfoService.fetchRaw(url);
            try {
                JSONObject fwVersionJson = new JSONObject(versionBody);
                JSONObject resultJson = fwVersionJson.getJSONObject("result");
                String currentLang = Prefs.getCurrentLang(context);
                if (!currentLang.isEmpty() && !resultJson.getString("lang").equals(currentLang)) {
                    resultJson.put("lang", currentLang);
                    return new WebResourceResponse(
                            mimeType("json"), StandardCharsets.UTF_8.name(),
                            new ByteArrayInputStream(fwVersionJson.toString().getBytes()));
                }
            } catch (JSONException ignore) {
            }
        }
        // Remaining calls ending in jsonrpc or cpe get the fixed bodies; null means no local
        // response was produced.
        if (url.endsWith("jsonrpc")) {
            return jsonRpcResponse();
        }
        if (url.endsWith("cpe")) {
            return cpeResponse();
        }
        return null;
    }

    /**
     * A body containing <!DOCTYPE, as an HTML page does, is rejected, and so is null.
     */
    public boolean isValidScript(String script) {
        return script != null && !script.contains("<!DOCTYPE");
    }

    /**
     * With the directory alias common→general, "/common/lang/ru.js" becomes "general/lang/ru.js".
     * Only the first segment is checked against directory aliases, while a file symlink must match
     * the whole resolved path. Replacements follow HashMap order, so overlapping keys can give
     * different results.
     */
    protected String resolvePath(String filename) {
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        // Handle directory symlinks
        if (filename.contains("/")) {
            String first = filename.substring(0, filename.indexOf("/"));
            if (this.directorySymlinks.containsKey(first)) {
                filename = this.directorySymlinks.get(first) + filename.substring(first.length());
            }
        }

        if (pathReplacements != null) {
            for (String key : pathReplacements.keySet()) {
                if (filename.contains(key)) {
                    filename = filename.replace(key, pathReplacements.get(key));
                }
            }
        }
        // Handle file symlinks
        if (this.fileSymlinks.containsKey(filename)) {
            filename = this.fileSymlinks.get(filename);
        }
        // Remove the leading '/' if present
        return filename.startsWith("/") ? filename.substring(1) : filename;
    }

    /**
     * needsReload falls back to this when no language or version rule applies.
     */
    public abstract boolean isUrlHandled(String url);

    public abstract boolean isReady();

    public abstract void applyConfig(String version) throws IOException;

    public abstract boolean isFirmwareFolder(String firmware);
}
