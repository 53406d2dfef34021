/*
 * Local handler that claims only language-related URLs and answers them through the base class. It
 * builds its script in the constructor, and applyConfig does nothing more than load English.
 * isReady is true only until a language has been loaded.
 */
package ru.drarano.drcu.d0.webui.autoconf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.model.ServerAddress;

/**
 * Serves only language files, flag images and names.json locally; it never claims a firmware
 * folder.
 */
public class LanguageAutoconfHandler extends AutoconfHandler {

    private static final String logTag = AppLog.prefixTag("LanguageAutoconfHandler");

    public LanguageAutoconfHandler(
            ServerAddress serverAddress, Context context, DevInfoService devInfoService) {
        super(serverAddress, context, devInfoService);
        // The script is built right away, so isUrlHandled can answer before applyConfig runs.
        autoconfScript = buildAutoconf(serverAddress);
    }


    @Override
    public boolean isFirmwareFolder(String firmwareName) {
        return false;
    }

    @Override
    public boolean isUrlHandled(String urlString) {
        if (!isValidScript(autoconfScript)) {
            return false;
        }

        final Uri uri = Uri.parse(urlString);
        String uriString = uri.toString();
        // The test runs on the full URI string, so "lang/x.js?v=1" does not match because it does
        // not end in ".js". A language file such as ".../general/lang/rus.js" is claimed only
        // while "rus.js" is not yet a value in loadedLangs.
        return uriString.endsWith("autoconf.js") ||
                (uriString.contains("general/lang") && uriString.endsWith(".js")
                        && !loadedLangs.containsValue(uri.getLastPathSegment())) ||
                (uriString.contains("general/img/lang") && uriString.endsWith(".png")) ||
                (uriString.endsWith("general/lang/names.json"));
    }

    @Override
    public boolean isReady() {
        // Becomes false once langLoaded is set, even though the script remains.
        return autoconfScript != null && !langLoaded;
    }

    @Override
    public WebResourceResponse interceptRequest(Context context, Uri uri)
            throws AutoconfException {
        WebResourceResponse superResponse = super.interceptRequest(context, uri);
        if (superResponse != null) {
            return superResponse;
        }

        // This handler has no resources of its own, so anything the base class does not serve is
        // an error.
        throw new AutoconfException("Unable to intercept: " + uri.toString());
    }

    @Override
    public void applyConfig(String fw) throws IOException {
        // The firmware argument is ignored. A script failure is logged but not thrown, so the
        // caller carries on.
        if (!isValidScript(autoconfScript)) {
            return;
        }
        try {
            loadLang("eng.js");
        } catch (AutoconfException e) {
            AppLog.logError(logTag, "JS execution error " + e.getMessage());
        }
    }

}
