/*
 * Wraps the home screen's access to the device database, preferences, network helpers,
 * notifications and update services around one application context. Database calls switch to
 * Dispatchers.IO, so coroutines on the main thread can call them. Setting connection to a new
 * value saves it to preferences and posts a TYPE event through connectionEvents. Each event is
 * wrapped in OnceValue, and postConnectionChange uses its consumed flag to decide whether an event
 * may replace the pending one. hasConnectionChanged records the last SSID or IP address, and
 * isCurrentConnection reads that record, so its answer is only as fresh as the last
 * hasConnectionChanged call.
 */
package ru.drarano.drcu.homeactivity.mvvm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.ConnectionHelper
import ru.drarano.drcu.NotificationHelper
import ru.drarano.drcu.OnceValue
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.ServerAddress
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.connection.IpConnection
import ru.drarano.drcu.connection.WifiConnection
import ru.drarano.drcu.data.DeviceDatabaseHelper
import ru.drarano.drcu.data.DeviceSummary
import ru.drarano.drcu.update2.UpdateInfo
import ru.drarano.drcu.homeactivity.HomeItemType
import ru.drarano.drcu.prefs.Prefs
import ru.drarano.drcu.services.CheckUpdateService
import ru.drarano.drcu.services.FwUpdateService

/**
 * Model layer of the home screen.
 *
 * Holds the application context and wraps database, preferences and
 * connection helper access.
 */
class HomeModel(
    val appContext: Context
) {
    /**
     * Last seen values, written only by hasConnectionChanged; null until its first call or when
     * the helper reports none.
     */
    private var lastIpAddress: String? = null
    private var lastSsid: String? = null
    /**
     * Starts from the saved preference, so the choice survives restarts.
     */
    var connection: Connection.ConnectionType = Prefs.getCurrentConnection(appContext)
        set(value) {
            // Assigning the same value does nothing: no preference write, no log and no event.
            if (value != field) {
                field = value
                Prefs.setCurrentConnection(appContext, value)
                AppLog.logInfo(TAG, "Connection changed: $value")
                // TYPE is the one change type that postConnectionChange never drops, so a type
                // switch always reaches observers.
                postConnectionChange(HomeItemType.TYPE)
            }
        }
    /**
     * Holds the latest event; observers mark it consumed through OnceValue, and
     * postConnectionChange reads that flag.
     */
    private val connectionChanges = MutableLiveData<OnceValue<HomeItemType>>()
    private val db = DeviceDatabaseHelper.getInstance(appContext)

    val connectionEvents: LiveData<OnceValue<HomeItemType>>
        get() = connectionChanges

    // ══════════════ Database ══════════════

    suspend fun getDevice(mac: String): DeviceSummary? = withContext(Dispatchers.IO) {
        // Returns null when the database has no summary for this MAC address.
        db.getDeviceSummary(mac)
    }

    suspend fun getLoginInfo(mac: String): Credentials? = withContext(Dispatchers.IO) {
        db.getCurrentUser(mac)
    }

    suspend fun getLastIpConnection(): Connection? = withContext(Dispatchers.IO) {
        db.lastConnection
    }

    suspend fun saveCurrentUser(info: DeviceInfo, login: String) {
        withContext(Dispatchers.IO) {
            db.setCurrentUser(info.macAddress, login)
        }
    }

    suspend fun saveLoginInfo(mac: String, user: Credentials) {
        withContext(Dispatchers.IO) {
            db.saveCredentials(mac, user)
        }
    }

    suspend fun updateDeviceInfo(mac: String, deviceInfo: DeviceInfo, currentConn: Connection) {
        withContext(Dispatchers.IO) {
            db.updateDeviceInfo(mac, deviceInfo, currentConn)
        }
    }

    suspend fun updateServerAddress(mac: String, address: String) {
        withContext(Dispatchers.IO) {
            db.updateServer(mac, address)
        }
    }

    suspend fun updateDefaultWifi(mac: String, networks: List<WifiNetwork>) {
        withContext(Dispatchers.IO) {
            db.updateDefaultWifiSettings(mac, networks)
        }
    }

    // ══════════════ Preferences ══════════════

    fun isPermissionRequested(): Boolean = Prefs.isPermissionRequested(appContext)

    fun isSupportedBannerDisabled(): Boolean = Prefs.isSupportedBannerDisabled(appContext)

    fun allowHttps() {
        Prefs.setHttpsAllowed(appContext, true)
    }

    fun disableSupportedBanner() {
        Prefs.setSupportedBannerDisabled(appContext, true)
    }

    fun setPermissionRequested() {
        Prefs.markPermissionRequested(appContext)
    }

    // ══════════════ Connection management ══════════════

    fun postConnectionChange(changeType: HomeItemType) {
        // Reads and writes LiveData.value directly, which LiveData allows only on the main thread,
        // so this method and the connection setter must run there.
        val current = connectionChanges.value
        // A pending, unconsumed event blocks any other non-TYPE event, which is only logged and
        // lost. TYPE always replaces it, and once the pending event is consumed any type is
        // posted.
        if (current != null && !current.isConsumed && changeType != HomeItemType.TYPE) {
            AppLog.logInfo(TAG, "Dismissing connection change: ${changeType.name}")
        } else {
            AppLog.logInfo(TAG, "Posting connection change: ${changeType.name}")
            connectionChanges.value = OnceValue(changeType)
        }
    }

    // ══════════════ Receivers and network callbacks ══════════════

    fun unbindProcessNetwork() {
        ConnectionHelper.unbindProcessNetwork(appContext)
    }

    fun removeListener(callback: ConnectivityManager.NetworkCallback) {
        ConnectionHelper.unregisterCallback(appContext, callback)
    }

    fun registerReceiver(receiver: BroadcastReceiver) {
        // Listens only for broadcasts carrying this exact action string.
        appContext.registerReceiver(receiver, IntentFilter("ru.drarano.drcu.services.receiver"))
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, a
        // RuntimeException, so calling this twice is harmless.
        try {
            appContext.unregisterReceiver(receiver)
        } catch (_: RuntimeException) {
            // Ignore if not registered
        }
    }

    fun watchNetworkProperties(callback: ConnectionHelper.NoNetworkCallback) {
        ConnectionHelper.watchNetwork(appContext, callback)
    }

    fun bindProcessToWifi() {
        ConnectionHelper.bindProcessToWifi(appContext)
    }

    // ══════════════ Notifications ══════════════

    fun cancelCheckNotification() {
        NotificationHelper.cancelCheckNotification(appContext)
    }

    fun cancelUpdateNotification() {
        NotificationHelper.cancelUpdateNotification(appContext)
    }

    // ══════════════ Network status ══════════════

    fun hasConnectionChanged(): Boolean {
        // Only WIFI_CONNECTION and IP_CONNECTION are checked; any other type returns false.
        val type = connection
        if (type == Connection.ConnectionType.WIFI_CONNECTION) {
            val ssid = ConnectionHelper.getSsidIfKnown(appContext)
            // A null SSID counts as a change on every call. For example, last "A" and now "A"
            // gives false; now null gives true each time, and lastSsid becomes null.
            if (lastSsid != ssid || ssid == null) {
                lastSsid = ssid
                return true
            }
        } else if (type == Connection.ConnectionType.IP_CONNECTION) {
            val ipAddr = ConnectionHelper.getLocalIpAddress(appContext)
            // Same rule for the address: a new value or a null value reports a change and is
            // stored.
            if (lastIpAddress != ipAddr || ipAddr == null) {
                lastIpAddress = ipAddr
                return true
            }
        }
        return false
    }

    /**
     * Compares against the SSID stored by hasConnectionChanged, not a fresh reading.
     */
    fun isCurrentConnection(connectionInfo: WifiConnection): Boolean = lastSsid == connectionInfo.ssid

    fun isMobileNetworkAvailable(): Boolean = ConnectionHelper.isSimReady(appContext)

    /**
     * No active network info at all means offline.
     */
    private fun isOffline(): Boolean = ConnectionHelper.getActiveNetworkInfo(appContext) == null

    suspend fun getConnectionInfo(
        itemType: Connection.ConnectionType,
        protocol: String = "http"
    ): Connection? {
        // Returns null when offline, whatever the type.
        if (isOffline()) {
            return null
        }
        // Every type other than IP_CONNECTION is handled as Wi‑Fi, giving null when the SSID is
        // unknown.
        if (itemType != Connection.ConnectionType.IP_CONNECTION) {
            val ssid = ConnectionHelper.getSsidIfKnown(appContext)
            return if (ssid != null) WifiConnection(ssid, protocol) else null
        }
        // A saved connection from the database takes priority over the device's current local
        // address. It is cast to IpConnection, so any other stored type throws ClassCastException.
        val connection: Connection? = getLastIpConnection()
        if (connection == null) {
            val address = ConnectionHelper.getLocalIpAddress(appContext)
            return if (address != null) {
                IpConnection(ServerAddress(protocol, address))
            } else {
                // Fixed fallback address used when the local IP address cannot be read.
                IpConnection(ServerAddress(protocol, "192.168.0.1"))
            }
        } else {
            (connection as IpConnection).setScheme(protocol)
        }
        // The saved connection is returned with its scheme changed to the requested protocol.
        return connection
    }

    // ══════════════ Updates ══════════════

    fun startUpdate(connectionInfo: Connection, info: DeviceInfo, updateInfo: UpdateInfo) {
        FwUpdateService.startUpdate(appContext, connectionInfo, info, updateInfo)
    }

    fun performAvailableUpdatesCheck() {
        // Clearing the first-start flag first makes the default schedule run once; later calls do
        // nothing.
        if (Prefs.isFirstStart(appContext)) {
            Prefs.markFirstStartDone(appContext)
            CheckUpdateService.scheduleDefault(appContext)
        }
    }

    // ══════════════ Resources ══════════════

    fun getString(resId: Int): String =
        appContext.getString(resId)

    /**
     * Spreads the vararg so each argument fills its own format placeholder in the string resource.
     */
    fun getString(resId: Int, vararg arg: Any?): String =
        appContext.getString(resId, *arg)

    companion object {
        private const val TAG = "HomeModel"
    }
}
