package ru.drarano.drcu.homeactivity.mvvm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.ConnectionHelper
import ru.drarano.drcu.R
import ru.drarano.drcu.UserRegistry
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.connection.IpConnection
import ru.drarano.drcu.connection.WifiConnection
import ru.drarano.drcu.homeactivity.DeviceIconUpdater
import ru.drarano.drcu.homeactivity.buttons.ChangeNamePassword
import ru.drarano.drcu.homeactivity.buttons.CheckUpdates
import ru.drarano.drcu.homeactivity.buttons.ConnectionHint
import ru.drarano.drcu.homeactivity.buttons.ConnectionStatus
import ru.drarano.drcu.homeactivity.buttons.DetailsConnection
import ru.drarano.drcu.homeactivity.buttons.DeviceOverlay
import ru.drarano.drcu.homeactivity.buttons.DeviceSummary
import ru.drarano.drcu.homeactivity.buttons.UpdateFirmware
import ru.drarano.drcu.homeactivity.dialogs.LocationSettingsDialog
import ru.drarano.drcu.homeactivity.dialogs.PermissionRationaleDialog
import ru.drarano.drcu.homeactivity.dialogs.ServerUnavailableDialog
import ru.drarano.drcu.prefs.Prefs
import ru.drarano.drcu.update.FirmwareDownloader
import ru.drarano.drcu.update2.UpdateInfo

class HomeViewModel {

    /**
     * Runs one full connect pass and publishes each step to the LiveData fields. Every early
     * return leaves the UI in the state set just before it. The scope.isActive checks between
     * blocking calls stop a cancelled pass from publishing anything further.
     */
    private suspend fun reconnectCoroutine(scope: CoroutineScope) {
        val tag = "ConnectTask"
        // Cleared before the disconnect so nothing treats the old session as live while this pass
        // rebuilds it.
        isActive = false
        DeviceConnector.disconnect()
        if (!scope.isActive) return
        val connectionType = repository.connection

        // Resets dialog, progress, hint and device summary first, so nothing from a previous pass
        // stays on screen if this one returns early.
        dialogLiveData.value = null
        progressLiveData.value = false
        stateLiveData.value = ConnectionHint(connectionType)
        deviceLiveData.value = DeviceSummary(null, null, null)
        // On Wi-Fi from API 27 on, fine location permission and location services are both
        // required. Either one missing ends the pass with a dialog and no connect attempt.
        if (connectionType == Connection.ConnectionType.WIFI_CONNECTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // The rationale dialog is told whether update checks are disabled.
                dialogLiveData.value = PermissionRationaleDialog.createFactory(!repository.isUpdateCheckEnabled)
                return
            }
            if (ConnectionHelper.isLocationOff(app))
            {
                dialogLiveData.value = LocationSettingsDialog.createFactory()
                return
            }
        }
        showMessageById(R.string.connecting_to_device)
        browserLiveData.value = DeviceOverlay(null, DeviceIconUpdater.IconState.LOAD)
        if (!scope.isActive) return
        // A null result means no usable link of this type exists. The wording of the message
        // depends on whether the link is Wi-Fi or IP.
        val connection = repository.getConnectionInfo(connectionType)
        if (connection == null) {
            errorLiveData.value = ConnectionStatus.ofError(connectionType)
            browserLiveData.value = DeviceOverlay(null, DeviceIconUpdater.IconState.ERROR)
            showMessageById(if (connectionType == Connection.ConnectionType.WIFI_CONNECTION) R.string.connection_needed_for_continue else R.string.connection_needed_for_continue_ip)
            return
        }
        errorLiveData.value = ConnectionStatus.ofConnection(connection)
        // Wi-Fi clears the stored network state, while IP starts monitoring instead.
        if (connectionType == Connection.ConnectionType.WIFI_CONNECTION) {
            repository.clearNetworkState()
        } else {
            repository.startMonitoring()
        }
        showMessageById(R.string.getting_device_info)
        if (!scope.isActive) return
        var serverAddress = connection.resolve(app)
        if (serverAddress == null) {
            browserLiveData.value = DeviceOverlay(null, DeviceIconUpdater.IconState.ERROR)
            val ip = app.getString(R.string.ip_address_retrieve_failed)
            showMessage(ip)
            return
        }
        if (!scope.isActive) return
        // SSL use must be agreed to before talking to such a device
        if (!Prefs.isHttpsAllowed(app) && AppUtils.checkUrlReachable(serverAddress)) {
            showMessageById(R.string.agreement_ssl_use_needed_to_continue)
            browserLiveData.value = DeviceOverlay(null, DeviceIconUpdater.IconState.SSL_ERROR)
            stateLiveData.value = DetailsConnection(connectionType)
            return
        }
        if (!scope.isActive) return
        var info = DeviceConnector.query(serverAddress)
        if (!scope.isActive) return
        // A null device means the queried info is not a supported model. The message names the IP
        // target only for IP connections.
        val device = createDevice(info, serverAddress)
        if (device == null) {
            browserLiveData.value = DeviceOverlay(null, DeviceIconUpdater.IconState.UNSUPPORTED)
            if (connection is WifiConnection) {
                showMessageById(R.string.unsupported_device)
            } else if (connection is IpConnection) {
                showMessageFormatted(R.string.unsupported_ip_devices, connection.shortDescription)
            }
            // The progress flag is raised here when updates are not allowed.
            if (!repository.isUpdateAllowed) {
                progressLiveData.value = true
            }
            stateLiveData.value = ConnectionHint(connectionType)
            return
        }
        browserLiveData.value = DeviceOverlay(info, DeviceIconUpdater.IconState.LOAD)
        deviceLiveData.value = DeviceSummary(null, info, null)
        val macAddress = info.macAddress
        val address = info.address
        // This second lookup uses the address the device reported, not the one it was reached on.
        val connectionInfo = repository.getConnectionForDevice(connectionType, address)
        if (connectionInfo == null) {
            errorLiveData.value = ConnectionStatus.ofError(connectionType)
            browserLiveData.value = DeviceOverlay(null, DeviceIconUpdater.IconState.ERROR)
            showMessageById(if (connectionType == Connection.ConnectionType.WIFI_CONNECTION) R.string.connection_needed_for_continue else R.string.connection_needed_for_continue_ip)
            return
        }
        // Logged now with the raw info, and again further down once the UI version and config URL
        // are filled in.
        AppUtils.logSupportInfo(app, info)
        if (!scope.isActive) return
        val registry = UserRegistry(device)
        registry.reset()
        // The user list is taken from the registry only on the first pass. After a successful
        // login it is refreshed from the reloaded registry.
        if (users == null) {
            users = registry.users
        }
        var user = repository.getLoginInfo(macAddress)
        var credentials: Credentials
        // Stored credentials are used only when they carry a password and the device accepts them.
        if (user != null && user.password != null && device.hasAccess(user.username, user.password)) {
            credentials = registry.getUserWithHomeUrl(user)
        } else {
            // Without a stored user, or when the stored name is unknown to the registry, the
            // default user is tried instead.
            val last = if (user == null) registry.defaultUser else registry.tryGetUserByName(user.username) ?: registry.defaultUser
            // If the fallback user also fails, the pass stops and asks for credentials. A known
            // userName is offered with a null password.
            if (last.password == null || !device.hasAccess(last.username, last.password)) {
                credentials = last
                browserLiveData.value = DeviceOverlay(info, DeviceIconUpdater.IconState.NONE)
                val users = users
                deviceLiveData.value = DeviceSummary(null, info, users)
                showMessageById(R.string.authorization_needed)
                val credentials1 = if (userName == null) last else Credentials(userName, null)
                stateLiveData.value = ChangeNamePassword(info, credentials1, users, connectionInfo)
                return
            }
            // The fallback is saved only after the device has accepted it, so later passes try it
            // first.
            repository.saveLoginInfo(macAddress, last)
            credentials = registry.getUserWithHomeUrl(last)
        }
        registry.reload(credentials)
        users = registry.users
        deviceLiveData.value = DeviceSummary(credentials.username, info, users)
        info.setUiVersion(AppUtils.readVersionInfo(device, app))
        info.configUrl = credentials.username
        repository.updateDeviceInfo(macAddress, info, connectionInfo)
        AppUtils.logSupportInfo(app, info)
        if (!scope.isActive) return
        // Its boolean result decides whether the default Wi-Fi list gets stored.
        val upgradeProfile = device.deleteItem(credentials.username, credentials.password)
        val networks = device.listEntries(credentials.username, credentials.password)
        wifiNetworksLiveData.value = networks
        // The list is stored only when that flag is set and the list is non-empty.
        if (upgradeProfile && networks != null && networks.size > 0) {
            repository.updateDefaultWifi(macAddress, networks)
        }
        if (!scope.isActive) return
        val message = app.getString(R.string.update_checking)
        showMessage(message)
        val updateInfo: UpdateInfo?
        val modernModel = DeviceConnector.isModernModel(info)
        val profile = device.loadProfile(credentials.username, credentials.password)
        val netInfo = device.getNetInfo(credentials)
        AppLog.logVerbose(tag, "Update status: $profile")
        // Modern models hand the rest of the work to a Main job and an IO job. The return keeps
        // the legacy update check below from running as well.
        if (modernModel) {
            webViewJob = scope.launch(Dispatchers.Main) {
                reconnectScope(connectionInfo, info, netInfo, credentials, profile)
            }
            connectJob = scope.launch(Dispatchers.IO) {
                reconnectLaunchBlock(device, credentials)
            }
            return
        } else if (profile != null) {
            browserLiveData.value = DeviceOverlay(info, DeviceIconUpdater.IconState.NONE)
            showMessageFormatted(R.string.new_version_available_remote, profile.version)
            stateLiveData.value = UpdateFirmware(connectionInfo, info, profile)
            return
        }
        if (!scope.isActive) return
        val serverAddress1: String? = device.getSecret(credentials.username, credentials.password)
        // Without a server address there is nothing to check against, so a delayed refresh is
        // scheduled on the main thread.
        if (serverAddress1 == null) {
            withContext(Dispatchers.Main) {
                reconnectDelayedRefresh()
            }
            return
        }
        if (!scope.isActive) return
        repository.updateServerAddress(macAddress, serverAddress1)
        val downloader = FirmwareDownloader()
        // An unavailable server is treated the same as "no update found".
        if (downloader.isServerAvailable(serverAddress1))
        {
            updateInfo = downloader.checkForUpdate(info.version, info.id, serverAddress1)
        }
        else
        {
            updateInfo = null
        }
        if (updateInfo == null)
        {
            // When nothing is found, IP connections, or a found dislocation, end with "no
            // updates". Wi-Fi otherwise asks the user to update before going on.
            if (downloader.wasDislocationFound() || connectionInfo is IpConnection)
            {
                browserLiveData.value = DeviceOverlay(info, DeviceIconUpdater.IconState.ERROR)
                val line = app.getString(R.string.no_updates)
                showMessage(line)
                stateLiveData.value = CheckUpdates(connectionType)
                if (!repository.isUpdateAllowed)
                {
                    progressLiveData.value = true
                }
                return
            } else if (connectionInfo is WifiConnection)
            {
                browserLiveData.value = DeviceOverlay(info, DeviceIconUpdater.IconState.NONE)
                showMessageFormatted(R.string.update_needed_before_cont, info.name)
                stateLiveData.value = CheckUpdates(connectionType)
                dialogLiveData.value = ServerUnavailableDialog.createFactory(connectionInfo, info, serverAddress1, repository.isConnected())
                return
            }
        }
        AppLog.logVerbose(tag, updateInfo!!.toString())
        browserLiveData.value = DeviceOverlay(info, DeviceIconUpdater.IconState.NONE)
        showMessageFormatted(R.string.new_version_available, updateInfo.version)
        stateLiveData.value = UpdateFirmware(connectionInfo, info, updateInfo)
    }

}
