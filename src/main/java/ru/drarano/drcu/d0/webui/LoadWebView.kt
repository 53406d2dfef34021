/*
 * Loads a device's web interface into a wrapped WebView and publishes load progress through a
 * LiveData integer. load resolves the server address. If the wrapper is alive and has not started,
 * load first fetches, in parallel on the IO dispatcher, the Wi-Fi networks, theme colors, support
 * manifest, router check, SSL preference, local domain name and an autoconf handler, then hands
 * them all to wrapper.configure. It then starts or joins the page load and suspends until a
 * listener sees progress 100 or a failure. load and its listener share the status field and both
 * write progress into it.
 */
package ru.drarano.drcu.d0.webui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONException
import org.json.JSONObject
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.MaybeValue
import ru.drarano.drcu.device.DevInfoService
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.ServerAddress
import ru.drarano.drcu.model.ThemeColors
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.status.ModuleLoader
import ru.drarano.drcu.status.StatusSource
import ru.drarano.drcu.d0.webui.autoconf.AutoconfHandler
import ru.drarano.drcu.d0.webui.autoconf.FullAutoconfHandler
import ru.drarano.drcu.d0.webui.autoconf.LanguageAutoconfHandler
import ru.drarano.drcu.prefs.Prefs

class LoadWebView(
        val wrapper: WebViewWrapper,
        private val appContext: Context,
        private val connectionInfo: Connection,
        private val deviceInfo: DeviceInfo,
        private val user: Credentials,
        private val helper: DevInfoService
) : StatusSource {
    /**
     * Backing value for state; written with setValue by load and LoadListener, so both must run on
     * the main thread.
     */
    private val status: MutableLiveData<Int> = MutableLiveData()
    override val state: MutableLiveData<Int>
        get() = status

    /**
     * An already fully loaded page returns at once with 100. Configuration only happens while the
     * wrapper is alive and at zero progress, so a page already loading is not configured again.
     * The destroyed check after initWrapper catches a wrapper torn down while the fetches ran.
     */
    override suspend fun load() {
        if (wrapper.progress == 100) {
            status.setValue(100)
            return
        }
        val urlInfo = connectionInfo.resolve(appContext)
                ?: throw LoadException("No urlInfo")
        if (!wrapper.isDestroyed && wrapper.isProgressZero)
            initWrapper(urlInfo)
        if (wrapper.isDestroyed) {
            throw LoadException("WebView destroyed")
        }
        // Checked again after configuration, since the page may have finished in the meantime;
        // refreshDialog is then called just as the listener does at 100.
        if (wrapper.progress == 100) {
            wrapper.refreshDialog()
            status.setValue(100)
            return
        }
        // Zero progress means no load is running, so one starts here; otherwise the current
        // progress is published and the running load is awaited.
        if (wrapper.isProgressZero)
            wrapper.load(urlInfo)
        else
            status.setValue(wrapper.progress)

        // Suspends until the wrapper reports full progress or a load failure
        suspendCoroutine<Int> { cont ->
            wrapper.setLoadListener(LoadListener(cont, this))
        }
    }

    /**
     * Links wrapper callbacks to the suspended load call. Both paths clear the wrapper's listener
     * before resuming, so a later callback cannot resume the same continuation twice, which would
     * throw IllegalStateException.
     */
    private class LoadListener(
            private val continuation: Continuation<Int>,
            private val owner: LoadWebView
    ) : WebViewWrapper.LoadListener {
        override fun onProgress(progress: Int) {
            owner.status.setValue(progress)
            if (progress == 100) {
                owner.wrapper.setLoadListener(null)
                owner.wrapper.refreshDialog()
                // load ignores the value 1; only the resumption matters.
                continuation.resume(1)
            }
        }

        override fun onLoadFailed() {
            owner.wrapper.setLoadListener(null)
            owner.wrapper.unload()
            continuation.resumeWithException(LoadException("WebView load error"))
        }
    }

    /**
     * coroutineScope waits for all seven tasks; if any throws, for example loadWifiNetworks with
     * LoadException, it cancels the rest and the exception leaves load.
     */
    private suspend fun initWrapper(u: ServerAddress) = coroutineScope {
        val wifiNetworksD = async(Dispatchers.IO) { loadWifiNetworks(u) }
        val colorsD = async(Dispatchers.IO) { loadColors(u) }
        val insecureSslAllowedD = async(Dispatchers.IO) { isInsecureSslAllowed() }
        val drcuSupportJsonD = async(Dispatchers.IO) { readSupportInfo(u) }
        val isRouterD = async(Dispatchers.IO) { isRouterHost(u) }
        val localDomainNameD = async(Dispatchers.IO) { localDomainNameOf(u) }
        val loaderD = async(Dispatchers.IO) { buildLoader(u) }

        wrapper.configure(
                wifiNetworksD.await(),
                colorsD.await(),
                drcuSupportJsonD.await(),
                isRouterD.await(),
                insecureSslAllowedD.await(),
                localDomainNameD.await(),
                loaderD.await())
    }

    /**
     * A local address counts as the router. Otherwise the host must equal the IP of the first lan
     * entry from fetchNetInfo. Any exception, such as a missing lan array, yields true.
     */
    private fun isRouterHost(address: ServerAddress): Boolean {
        return try {
            if (address.isLocal) true else {
                val areaNet = helper.fetchNetInfo(address)
                val lan = areaNet.getJSONArray("lan")
                val lanIp = lan.getJSONObject(0).getString("ip")
                if (address.host != lanIp) false else true
            }
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Device type SOMOV2 overrides the preference and gets a handler with null arguments. AUTO
     * picks full autoconf only when the router's web UI is older than the bundled one. Modes are
     * compared by identity, and an unmatched mode falls back to the null-argument handler.
     */
    private fun buildLoader(address: ServerAddress): AutoconfHandler {
        val mode = Prefs.getAnwebMode(appContext)
        if (deviceInfo.deviceType == DeviceConnector.DeviceModel.SOMOV2) {
            return FullAutoconfHandler(null, null, null)
        } else if (mode === WorkMode.EMBEDDED) {
            AppLog.logInfo(TAG, "ROUTER WEBVIEW LOADED")
            return LanguageAutoconfHandler(address, appContext, helper)
        } else if (mode === WorkMode.AUTO) {
            return if (isRouterWebOutdated(address)) {
                FullAutoconfHandler(address, appContext, helper)
            } else LanguageAutoconfHandler(address, appContext, helper)
        } else if (mode === WorkMode.EXTERNAL) {
            return FullAutoconfHandler(address, appContext, helper)
        }
        return FullAutoconfHandler(null, null, null)
    }

    /**
     * Any exception yields an empty value, so a domain-name failure never aborts the load.
     */
    private fun localDomainNameOf(address: ServerAddress): MaybeValue<String> {
        try {
            if (address.isLocal) {
                return MaybeValue.ofNullable(address.host)
            } else {
                val host = DeviceConnector.getOrCreateDevice(deviceInfo, address)
                return MaybeValue.ofNullable(host.getDomainName(user.username, user.password))
            }
        } catch (e: Exception) {
            return MaybeValue.empty()
        }
    }

    private fun loadColors(address: ServerAddress): ThemeColors {
        val u = address.withPath("/style.json")
        var res: ThemeColors?
        try {
            val json = helper.fetchRaw(u)
            if (json != null) {
                val obj = JSONObject(json)
                val statusBarColor: String
                statusBarColor = if (obj.has("@drcuStatusBar"))
                    obj.getString("@drcuStatusBar")
                else {
                    obj.getString("@palette800")
                }
                val toolbarColor = obj.getString("@mainColor")
                res = ThemeColors(toolbarColor, statusBarColor)
            } else
                res = null
        } catch (e: JSONException) {
            res = null
        }
        return res ?: ThemeColors.defaultThemeColors(appContext)
    }

    /**
     * Unlike the other fetches, failures here are fatal: a null device or a null or empty list
     * throws LoadException, which aborts initWrapper.
     */
    private fun loadWifiNetworks(address: ServerAddress): List<WifiNetwork> {
        val host = DeviceConnector.getOrCreateDevice(deviceInfo, address)
                ?: throw LoadException("Router retrieving error")
        val wifiNetworks = host.listEntries(user.username, user.password)
        if (wifiNetworks == null || wifiNetworks.size == 0)
            throw LoadException("Wi-Fi networks retrieving error")
        return wifiNetworks
    }

    private fun isInsecureSslAllowed(): Boolean {
        return Prefs.isHttpsAllowed(appContext)
    }

    /**
     * A router version of -1 counts as outdated. Example: router 5 and bundled asset 7 gives true,
     * so AUTO mode picks the full handler.
     */
    private fun isRouterWebOutdated(address: ServerAddress): Boolean {
        val u = address.withPath("/version.json")
        val curVersion = helper.fetchRaw(u)
        val cur = AppUtils.parseUiVersion(curVersion).version
        return if (cur != -1) {
            val standAloneVersion = AppUtils.readStream(appContext.assets.open("anweb/version.json"))
            val standalone = AppUtils.parseUiVersion(standAloneVersion).version
            cur < standalone
        } else true
    }

    private fun readSupportInfo(address: ServerAddress): ModuleLoader {
        val u = address.withPath("/drcu_support.json")
        // A missing support file becomes an empty string, so ModuleLoader never receives null.
        val json = helper.fetchRaw(u) ?: ""
        return ModuleLoader(json)
    }

    companion object {
        private const val TAG = "LoadWebView"
    }
}
