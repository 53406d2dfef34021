/*
 * Serves the web UI's files locally from autoconf scripts evaluated once per firmware path,
 * falling back to remote sources when that fails. applyConfig creates a fresh AutoconfSession,
 * prepares the script and calls runAutoconfScripts, which fills the concat and config maps and the
 * inherited pathReplacements. interceptRequest then answers from those maps. Setting
 * autoconfScript to null after a failure makes isReady and isUrlHandled return false, so later
 * requests are not claimed by this handler.
 */
package ru.drarano.drcu.d0.webui.autoconf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.device.lang.AutoconfSession;
import ru.drarano.drcu.model.ServerAddress;

public class FullAutoconfHandler extends AutoconfHandler {

    private static final String logTag = AppLog.prefixTag("FullAutoconfHandler");
    /**
     * Holds dot-prefixed extensions taken from MIME_TYPES, plus "concat" with no dot. They are
     * matched with endsWith against a URL path, so "/x.concat" and "/concat" both match.
     */
    private static final HashSet<String> allowedSuffixes = new HashSet<>();

    /**
     * Keys come from the script's getConcats result and must equal the "path" query parameter of a
     * concat request exactly.
     */
    private final HashMap<String, JSONArray> concatsByPath = new HashMap<>();
    /**
     * Keyed by "/apps/<firmware>/config.js" so that a request's URL path can be looked up
     * directly.
     */
    private final HashMap<String, String> configByPath = new HashMap<>();
    /**
     * Firmware names whose scripts ran without error. applyConfig returns early for these, so each
     * name is evaluated at most once.
     */
    private final HashSet<String> loadedPaths = new HashSet<>();

    public FullAutoconfHandler(
            ServerAddress serverAddress, Context context, DevInfoService devInfoService) {
        super(serverAddress, context, devInfoService);
    }

    static {
        for (String suffix : AutoconfHandler.MIME_TYPES.keySet()) {
            allowedSuffixes.add("." + suffix);
        }
        allowedSuffixes.add("concat");
    }

    /**
     * Evaluates a single expression so that one script call returns all three results.
     * JSONObject.quote turns the firmware path into a JS string literal, so quotes or backslashes
     * in it cannot break the expression. For example, "x" becomes getConcats("x").
     */
    private void runAutoconfScripts(String firmwarePath) throws IOException, AutoconfException {
        String quotedPath = JSONObject.quote(firmwarePath);
        String getParams = String.format(
                "var result = {a: getConcats(%s), b: getConfig(%s), c: getTheme()};",
                quotedPath, quotedPath);
        try {
            JSONObject res = langBuilder.evaluate(getParams);

            JSONObject concatAllRes = res.getJSONObject("a");

            Iterator<String> keys = concatAllRes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Entries are merged across firmware paths; a key returned again replaces its
                // earlier list.
                concatsByPath.put(key, concatAllRes.getJSONArray(key));
            }

            String conf = res.getString("b");
            configByPath.put(String.format("/apps/%s/config.js", firmwarePath), conf);

            final JSONArray dirs = res.getJSONArray("c");

            for (int i = 0; i < dirs.length(); i++) {
                final JSONObject theme = dirs.getJSONObject(i);

                // The trailing slash is added to both sides, so a mapping for "a" gives "a/" to
                // "b/".
                pathReplacements.put(
                        theme.getString("dst") + "/",
                        theme.getString("src") + "/");
            }

            // English strings are loaded only on the first successful run, while langLoaded is
            // still false.
            if (!langLoaded) {
                loadLang("eng.js");
            }

        } catch (JSONException | AutoconfException e) {
            AppLog.logError(logTag, "Answer parse error " + e.getMessage());
            throw new AutoconfException("ERRor occured while run js scripts");
        }
    }

    /**
     * Succeeds only for the exact path stored by runAutoconfScripts for a firmware that has
     * already been applied.
     */
    private WebResourceResponse buildConfigResponse(String pathString) throws AutoconfException {
        String res = configByPath.get(pathString);
        if (res == null) {
            throw new AutoconfException("getConfig AutoConfError");
        }
        return new WebResourceResponse(
                mimeType("js"),
                StandardCharsets.UTF_8.name(),
                new ByteArrayInputStream(res.getBytes()));
    }

    /**
     * Joins the listed assets, in array order, into one response body through SequenceInputStream.
     * An empty list gives an empty body. A null or unknown path throws. The extension argument
     * only chooses the MIME type.
     */
    private WebResourceResponse buildConcatResponse(
            Context context, String pathString, String extension)
            throws AutoconfException {
        if (!concatsByPath.containsKey(pathString)) {
            throw new AutoconfException("Path not found: " + pathString);
        }

        Vector<InputStream> streams = new Vector<>();
        JSONArray jsonStrings = concatsByPath.get(pathString);

        if (jsonStrings != null) {
            for (int i = 0; i < jsonStrings.length(); i++) {
                try {
                    String path = jsonStrings.getString(i);
                    // Each asset is opened before the response is built, so one non-string element
                    // aborts the whole request.
                    streams.add(openAsset(context, path, "anweb"));
                } catch (JSONException e) {
                    throw new AutoconfException(
                            "Element in array for " + pathString + " at index " + i + " isn't string");
                }
            }
        }

        return new WebResourceResponse(
                mimeType(extension),
                StandardCharsets.UTF_8.name(),
                new SequenceInputStream(streams.elements()));
    }

    /**
     * Only the path of the parsed URI is tested, so query parameters never affect the match. A
     * null URL returns false.
     */
    private boolean matchesSuffix(String urlString) {
        if (urlString == null) {
            return false;
        }
        Uri url = Uri.parse(urlString);
        for (String end : allowedSuffixes) {
            if (url.getPath() != null && url.getPath().endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isFirmwareFolder(String firmware) {
        // True only when the inherited directorySymlinks map has a non-null entry for this name.
        return directorySymlinks != null && directorySymlinks.get(firmware) != null;
    }

    @Override
    public boolean isUrlHandled(String urlString) {
        return autoconfScript != null && matchesSuffix(urlString);
    }

    @Override
    public boolean isReady() {
        return autoconfScript != null;
    }

    @Override
    public WebResourceResponse interceptRequest(Context context, Uri url)
            throws AutoconfException {
        // The base class gets the first chance; any non-null answer from it wins.
        WebResourceResponse superResponse = super.interceptRequest(context, url);
        if (superResponse != null) {
            return superResponse;
        }

        String path = url.getPath();
        if (path != null) {
            // These checks are ordered so that config.js and concat requests are built here
            // instead of being served as plain assets.
            if (path.endsWith("config.js")) {
                return buildConfigResponse(path);
            }
            if (path.endsWith("concat")) {
                // A concat URL carries its key and type as query parameters, for example
                // "concat?path=/a&type=js".
                String pathString = url.getQueryParameter("path");
                String type = url.getQueryParameter("type");
                return buildConcatResponse(context, pathString, type);
            }
            if (matchesSuffix(path)) {
                return assetResponse(context, path);
            }
        }

        throw new AutoconfException("Unable to intercept: " + url.toString());
    }

    @Override
    public void applyConfig(String fw) throws IOException {
        if (loadedPaths.contains(fw)) {
            return;
        }
        try {
            // Each new firmware gets a new session built from the current autoconfScript, and the
            // prepared script then replaces that field.
            langBuilder = new AutoconfSession(context, namesJson, autoconfScript);
            autoconfScript = langBuilder.prepare();
            runAutoconfScripts(fw);
            // The firmware is recorded only after its scripts succeed.
            loadedPaths.add(fw);
        } catch (AutoconfException e) {
            AppLog.logError(logTag, "Autoconf init failed! Switch to remote sources.");
            // This turns the handler off: isReady and isUrlHandled return false from now on.
            autoconfScript = null;
        }
    }
}
