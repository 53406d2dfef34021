package ru.drarano.drcu.device.lang;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.javascript.JSContext;

import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.d0.webui.autoconf.AutoconfException;

/**
 * One JS context holding the device's autoconf object, the language names of names.json (as
 * langNames) and the functions of compt_autoconf.js (getConcats, getConfig, getTheme,
 * langBuilder); the autoconf handlers run their scripts in it.
 */
public class AutoconfSession {

    private static final String COMPT_AUTOCONF = "autoconf/compt_autoconf.js";

    private final Context context;
    private final String namesJson;
    private final String autoconfScript;
    private JSContext jsContext;

    public AutoconfSession(Context context, String namesJson, String autoconfScript) {
        this.context = context;
        this.namesJson = namesJson;
        this.autoconfScript = autoconfScript;
    }

    /**
     * Runs the autoconf script once; compt_autoconf.js is read from the assets when the script
     * does not already carry it (a script that prepare() returned carries only the object).
     */
    private JSContext scripts() throws AutoconfException {
        // The context is built once and then reused, so code run by evaluate() sees globals left
        // by earlier calls.
        if (jsContext == null) {
            try {
                String compt = AppUtils.readStream(context.getAssets().open(COMPT_AUTOCONF));
                JSContext js = new JSContext();
                // The order is langNames, then the autoconf script, then compt_autoconf.js, so
                // each script finds what the earlier ones defined.
                js.evaluateScript("var langNames = " + namesJson + ";");
                js.evaluateScript(autoconfScript);
                // Evaluating compt_autoconf.js again is skipped when the script already holds its
                // full text.
                if (!autoconfScript.contains(compt)) {
                    js.evaluateScript(compt);
                }
                // It is assigned only after every script succeeds, so after a failure the next
                // call starts over instead of keeping a half-built context.
                jsContext = js;
            } catch (IOException | RuntimeException e) {
                throw new AutoconfException("autoconf script error: " + e.getMessage(), e);
            }
        }
        return jsContext;
    }

    /**
     * Returns the autoconf script to serve as autoconf.js: the autoconf object as the scripts
     * left it.
     */
    public String prepare() throws AutoconfException {
        try {
            return "var autoconf = " + scripts().property("autoconf").toJSON() + ";";
        } catch (RuntimeException e) {
            throw new AutoconfException("autoconf read error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs code that sets the global result, and returns that result.
     */
    public JSONObject evaluate(String code) throws AutoconfException {
        JSContext js = scripts();
        try {
            js.evaluateScript(code);
            // The code must leave the global result as a JSON object; any other value fails in the
            // JSONObject constructor and becomes an AutoconfException.
            return new JSONObject(js.property("result").toJSON());
        } catch (RuntimeException | JSONException e) {
            throw new AutoconfException("autoconf evaluation error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the language object that the expression, e.g. langBuilder.buildLangObject(...),
     * builds.
     */
    public JSONObject buildLang(String code) throws AutoconfException {
        // For example, "langBuilder.buildLangObject(x)" is run as "var result =
        // langBuilder.buildLangObject(x);".
        return evaluate("var result = " + code + ";");
    }
}
