/*
 * Runs conversion and diff functions from a bundled JavaScript module inside one LiquidCore
 * JSContext. The constructor evaluates the asset autoconf/js_modules.js once, so jsModules exists
 * as a global. Each call then evaluates a short script that stores its result in a global variable
 * and reads it back as JSON.
 */
package ru.drarano.drcu.dsysinit

import android.content.Context
import org.json.JSONObject
import org.liquidplayer.javascript.JSContext

class JsConfigConverter(private val context: Context) {
    private val jsContext: JSContext = JSContext()

    init {
        jsContext.evaluateScript(loadModulesScript())
    }

    private fun loadModulesScript(): String {
        return context.assets.open("autoconf/js_modules.js")
            .bufferedReader()
            .use { it.readText() }
    }

    fun convertToNative(data: String): JSONObject {
        // data is spliced in as raw source text, so it must already be a valid JavaScript
        // expression such as JSON text.
        val script = "var nativeConfig = " +
                "jsModules.converters.macfilter.dsysinitToNative.config({config: $data})"

        jsContext.evaluateScript(script)
        // The same global is overwritten on each call, so results must be read before the next
        // call on this instance.
        return JSONObject(jsContext.property("nativeConfig").toJSON())
    }

    fun diffConfig(nativeConfig: String, newNativeConfig: String, attrs: String):JSONObject {
        val script = "var diffConfig = " +
                "jsModules.funcs.macfilterDsysinitDiffConfig($nativeConfig, $newNativeConfig, $attrs)"
        jsContext.evaluateScript(script)
        return JSONObject(jsContext.property("diffConfig").toJSON())
    }
}
