package ru.drarano.drcu.homeactivity.mvvm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.ConnectionHelper
import ru.drarano.drcu.R
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.device.DevInfoService
import ru.drarano.drcu.irouter.SessionFactory
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.NetInfo
import ru.drarano.drcu.model.ServerAddress
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.connection.Connection.ConnectionType
import ru.drarano.drcu.connection.WifiConnection
import ru.drarano.drcu.homeactivity.HomeItemType
import ru.drarano.drcu.homeactivity.HomeNavigator
import ru.drarano.drcu.homeactivity.dialogs.ResetAfterUpdateDialog
import ru.drarano.drcu.homeactivity.dialogs.ResetWarningDialog
import ru.drarano.drcu.homeactivity.dialogs.SslErrorDialog
import ru.drarano.drcu.homeactivity.dialogs.WifiMismatchDialog
import ru.drarano.drcu.homeactivity.overlay.OverlayState
import ru.drarano.drcu.homeactivity.buttons.ButtonProvider
import ru.drarano.drcu.homeactivity.buttons.CancelUpdate
import ru.drarano.drcu.homeactivity.buttons.ConnectionHint
import ru.drarano.drcu.homeactivity.buttons.ConnectionStatus
import ru.drarano.drcu.homeactivity.buttons.ContinueOnly
import ru.drarano.drcu.homeactivity.buttons.DetailsAndContinue
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin
import ru.drarano.drcu.homeactivity.states.DeviceOverlay
import ru.drarano.drcu.homeactivity.buttons.DeviceSummary
import ru.drarano.drcu.homeactivity.buttons.EmptyButton
import ru.drarano.drcu.homeactivity.buttons.UpdateFirmware
import ru.drarano.drcu.homeactivity.buttons.UpdateState
import ru.drarano.drcu.prefs.Prefs
import ru.drarano.drcu.services.FwUpdateService
import ru.drarano.drcu.update2.UpdateInfo

/**
 * Homepage view view model
 */

class HomeViewModel(private val app: Application) : AndroidViewModel(app), CoroutineScope,
                                                    LifecycleObserver {

  companion object {
    private val TAG = AppLog.prefixTag("HomeViewModel")
    val tagValue: String
      get() = TAG
  }

  //Lifecycle

  private var isResumed: Boolean = false

  private var isActive: Boolean = false

  private var reconnectJob: Job? = null

  private var connectionJob: Job? = null

  private var webViewJob: Job? = null

  private var connectionListenerJob: Job? = null

  private var wifiConnectJob: Job? = null

//  Coroutines

  override val coroutineContext: CoroutineContext
    get() = job

  private var users: ArrayList<Credentials>? = null

  private var userName: String? = null

  private val job = SupervisorJob()

  private val repository: HomeModel = HomeModel(app)

  val stateLiveData = MutableLiveData<ButtonProvider>()

  val browserLiveData = MutableLiveData<DeviceOverlay>()

  val deviceLiveData = MutableLiveData<DeviceSummary>()

  val messageLiveData = MutableLiveData<String>()

  val loadingLiveData = MutableLiveData<Boolean>()

  val errorLiveData = MutableLiveData<ConnectionStatus>()

  val dialogLiveData = MutableLiveData<HomeNavigator>()

  val reloadLiveData = MutableLiveData<Boolean>()

  val progressLiveData = MutableLiveData<Int>()

  val clientsLiveData = MutableLiveData<List<Client>>()

  val networkInfoLiveData = MutableLiveData<NetInfo>()

  val wifiNetworksLiveData = MutableLiveData<List<WifiNetwork>>()

  private val connectionListener = NetCallback(this)

  private val stateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val extras = intent.extras
      extras?.getParcelable<UpdateState>("state")?.apply { handleState(this) }
    }
  }

  /**
   * While a firmware update is running, the connectivity listener is not added on resume. Update
   * paths keep this false and register the network callback themselves.
   */
  private var listenerPending = !FwUpdateService.isUpdating

  init {

    repository.checkForUpdates()

    repository.getConnectionEvents().observeForever { event ->

      val currentType = Prefs.getCurrentConnection(app)

      AppLog.logVerbose(TAG, "Current connection type $currentType")

      val itemType = event.take()
      // always queried, also when the event type alone decides
      val connectionChanged = repository.hasConnectionChanged()

      // Events that are not TYPE, with the connection unchanged, only reload the page. Everything
      // else drops the cached user selection and restarts from scratch.
      if (itemType != HomeItemType.TYPE && !connectionChanged) { //loading
        reloadIfReady()

      } else {

        AppLog.logInfo(TAG, "Start reconnection")

        users = null
        userName = null

        cancelJob()
        startReconnect()
      }
    }
    reloadLiveData.setValue(true)
  }

  private fun reloadIfReady() {
    if (Prefs.consumeAnwebModeChanged(app)) {
      reloadWebView()
    } else {
      // The web view is reloaded only if no reconnect was ever started or one is still running. A
      // finished or cancelled reconnect falls through with no action.
      if (reconnectJob == null || reconnectJob!!.isActive) {
        reloadWebView()
      }
    }
  }

  private fun reloadWebView() {

    val current = stateLiveData.value

    // Reloading needs the connection, device and credentials held by a DeviceLogin state. Any
    // other state has nothing to reload from, so a reconnect starts instead.
    if (current is DeviceLogin) {

      AppLog.logInfo(TAG, "checkWebViewNotDestroyed browser is ready")

      // The previous preload is cancelled first, so only one preload feeds progressLiveData at a
      // time.
      webViewJob?.cancel()
      webViewJob = launch(Dispatchers.Main) {
        progressLiveData.setValue(0)
        preloadWebView(current.connectionInfo, current.deviceInfo, current.auth, current.user,
                       current.updateInfo)
      }
    } else {
      AppLog.logInfo(TAG, "checkWebViewNotDestroyed reconnect")

      startReconnect()
    }

  }

  private fun postMessageById(textId: Int) {
    messageLiveData.value = repository.getResourceString(textId)
  }

  private fun postMessageFormatted(textId: Int, vararg format: Any) {
    messageLiveData.value = repository.getFormattedString(textId, *format)
  }

  private fun postMessage(message: String) {
    messageLiveData.value = message
  }

  private fun clearMessage() {
    messageLiveData.value = ""
  }

  private fun setActiveFlags(active: Boolean) {
    isActive = active
    isResumed = active
  }

  fun resume() {
    listenerPending = true
    repository.addConnectivityListener(connectionListener)
    restartAll()
  }

  fun connect(connectionInfo: Connection, deviceInfo: DeviceInfo) {
    connectionJob = launch(Dispatchers.IO) {
      setActiveFlags(true)
      withContext(Dispatchers.Main) {
        preloadWebView(connectionInfo, deviceInfo, null, null, null)
      }
    }
  }

  fun checkUpdate(connectionInfo: Connection, deviceInfo: DeviceInfo,
                  updateInfo: UpdateInfo) {

    launch(Dispatchers.IO) {
      withContext(Dispatchers.Main) {
        applyConnection(connectionInfo, deviceInfo, updateInfo)
      }
    }
  }

  private fun applyConnection(connectionInfo: Connection, device: DeviceInfo,
                              updateInfo: UpdateInfo) {

    // An update path now owns connectivity handling, so onResume must not add the listener again.
    listenerPending = false

    cancelJob()

    dialogLiveData.setValue(null)
    repository.registerNetworkCallback(connectionListener)

    repository.stopBackgroundWork()
    repository.startBackgroundWork()

    repository.startFirmwareUpdate(connectionInfo, device, updateInfo)
  }

  fun showUpdateDialog(connectionInfo: Connection, deviceInfo: DeviceInfo,
                       updateInfo: UpdateInfo) {

    val status = updateInfo.checkUpdate(deviceInfo.version)


    if (status == UpdateInfo.UpdateStatus.NO) {
      applyConnection(connectionInfo, deviceInfo, updateInfo)
    } else {
      dialogLiveData.setValue(
          ResetWarningDialog.createFactory(status, deviceInfo, connectionInfo, updateInfo))
    }
  }

  //Network Events

  fun disconnect() {
    repository.enableUpdates()
    startReconnect()
  }

  fun switchToIpConnection() {
    // LiveData.setValue is called below on the IO dispatcher. It must run on the main thread, so
    // these calls throw unless they are moved to Main.
    launch(Dispatchers.IO) {

      dialogLiveData.setValue(null)
      browserLiveData.setValue(DeviceOverlay(null, OverlayState.LOAD))

      val ipConnection = repository.getLastIpConnection()

      // A missing IP connection triggers a reconnect, yet the type is still switched to
      // IP_CONNECTION afterwards.
      if (ipConnection == null) {
        startReconnect()
      }

      withContext(Dispatchers.Main) {
        repository.setConnection(ConnectionType.IP_CONNECTION)
      }
    }
  }

  fun onNetworkChanged(wifi: Boolean, connected: Boolean, connectionType: ConnectionType,
                       ssid: String?) {

    // A change of type is only recorded here. Status handling waits for a later event with the
    // matching type.
    if (repository.connection !== connectionType) {
      repository.setConnection(connectionType)
      return
    }

    // Only a lost connection with no SSID counts as a disconnect. A network that is not connected
    // but still reports an SSID falls into the reconnect branch.
    val disconnected = !connected && ssid == null

    if (disconnected) {
      if (wifi) {
        //reload WebView
        webViewDestroyed()
      }
    } else { //connected
      startReconnect()
    }
  }

  private fun webViewDestroyed() { //get current model
    // This cast throws ClassCastException if the current state is not DeviceLogin or is null.
    // Callers should reach this only while a login is shown.
    val login = stateLiveData.value as DeviceLogin

    webViewJob?.cancel()
    webViewJob = launch(Dispatchers.Main) {
      preloadWebView(login.connectionInfo, login.deviceInfo, login.auth, login.user,
                     login.updateInfo)
    }
  }

  fun changeConnectionType(type: ConnectionType) {
    if (!FwUpdateService.isUpdating) {
      repository.setConnection(type)
    } else {
      AppLog.logError(TAG, "Attempt to change connection type during update")
    }
  }

  fun onMenuRefresh() {
    repository.enableWifiAutoConnect()
  }

  fun reconnect() {
    startReconnect()
  }

  fun connectToWiFiOrShowMismatch(connectionInfo: WifiConnection, deviceInfo: DeviceInfo) {

    // This runs on the scope's default context, a bare SupervisorJob with no dispatcher, so the
    // setValue calls below execute on Dispatchers.Default.
    wifiConnectJob = launch {

      browserLiveData.setValue(DeviceOverlay(deviceInfo, OverlayState.LOAD))

      postMessage(app.getString(R.string.connecting_to_ssid, connectionInfo.ssid))

      stateLiveData.setValue(EmptyButton())

      connectToWifi(connectionInfo)

      val actual = ConnectionHelper.getCurrentSsid(app)

      // A null SSID never matches, so it always goes to the mismatch branch.
      if (actual == connectionInfo.ssid) {
        startReconnect()
      } else {
        browserLiveData.setValue(DeviceOverlay(deviceInfo, OverlayState.ERROR))
        stateLiveData.setValue(ConnectionHint(connectionInfo.connectionType))
        postMessageById(R.string.error_device_unavailable)
        dialogLiveData.setValue(WifiMismatchDialog.createFactory(deviceInfo, connectionInfo))
      }
    }
  }

  internal suspend fun connectToWifi(wifi: WifiConnection) {

    // Both phases share one 30 s budget: polling the SSID every 2 s, then waiting for an address
    // every 2 s. When the budget runs out, a TimeoutCancellationException reaches the caller.
    withTimeout(30000) {
      while (true) {
        if (ConnectionHelper.getCurrentSsid(app) != wifi.ssid) {
          // isActive here is the view model's own flag, not the coroutine's, because the private
          // property shadows the kotlinx extension. Once setActiveFlags(false) has run, the loop
          // returns without asking for the network again.
          if (isActive) {
            ConnectionHelper.connectToWifi(app, wifi.ssid)
          } else {
            return@withTimeout
          }
        } else {
          break
        }
        delay(2000)
      }
      // Binding happens only after the current SSID matches. An early return leaves the process
      // unbound, and it also skips the address lookup.
      ConnectionHelper.bindProcessToWifi(app) //bind HTTP to wifi network

      var connection = wifi.resolve(app)
      while (connection == null) {
        if (!isActive) {
          return@withTimeout
        }
        delay(2000) //obtain address
        connection = wifi.resolve(app)
      }
    }
  }

  fun menuUserChanged(userName: String, usersList: List<Credentials>,
                      deviceInfo: DeviceInfo) {

    launch(Dispatchers.IO) {

      // This unchecked cast fails if the caller passes a List that is not an ArrayList.
      this@HomeViewModel.users = usersList as ArrayList<Credentials>
      this@HomeViewModel.userName = userName

      browserLiveData.setValue(DeviceOverlay(null, OverlayState.LOAD))
      stateLiveData.setValue(EmptyButton())

      repository.saveCurrentUser(deviceInfo, userName)

      withContext(Dispatchers.Main) {
        startReconnect()
      }
    }
  }

  fun startReconnect() {
    reconnectJob = launch(Dispatchers.IO) {
      withContext(Dispatchers.Main) {
        browserLiveData.setValue(DeviceOverlay(null, OverlayState.LOAD))
        stateLiveData.setValue(EmptyButton())
      }
    }
  }

  fun restartAll() {

    repository.stopBackgroundWork()

    cancelJob()
    webViewJob?.cancel()
    cancelConnectJob()
    wifiConnectJob?.cancel()
    cancelConnectionJob()

    startReconnect()
  }

  private fun cancelJob() {
    reconnectJob?.cancel()
  }

  private fun cancelConnectJob() {
    connectionListenerJob?.cancel()
  }

  private fun cancelConnectionJob() {
    connectionJob?.cancel()
  }

  override fun onCleared() {
    super.onCleared()
    // Cancelling the SupervisorJob ends every coroutine launched from this scope.
    job.cancel()
  }

  /**
   * Cancel connection and update
   */
  fun cancelConnection() {
    postMessageById(R.string.cancel_in_process)
    cancelConnectionJob()
    FwUpdateService.cancelUpdate()
  }

  /**
   * Restore update process
   *
   * @param cached cached update
   */
  fun restoreState(cached: UpdateState?) {
    if (cached != null) {

      listenerPending = false

      repository.registerNetworkCallback(connectionListener)

      handleState(cached)
    }
  }

  /**
   * Show update state
   *
   * @param state current state
   */
  fun handleState(state: UpdateState?) {

    if (state == null) {
      return
    }

    val info = state.deviceInfo

    val c = state.connectionInfo

    val updateInfo = state.updateInfo

    val status = state.status

    var overlay: DeviceOverlay
    var button: ButtonProvider

    when (status) {

      UpdateState.Status.IN_PROGRESS -> {
        overlay = DeviceOverlay(info, OverlayState.LOAD)
        // A disabled update shows no button, so it cannot be cancelled part way through.
        button = if (state.isEnabled) CancelUpdate() else EmptyButton()
      }

      UpdateState.Status.ERROR, UpdateState.Status.CANCELLED -> {

        overlay = DeviceOverlay(info, OverlayState.ERROR)
        button = ContinueOnly()
      }

      UpdateState.Status.COMPLETE -> {

        overlay = DeviceOverlay(info, OverlayState.COMPLETE)

        // After completion the device version is checked again. If a further update still applies,
        // details are offered.
        button = if (state.updateInfo.checkUpdate(
            state.deviceInfo.version) == UpdateInfo.UpdateStatus.NO) {
          ContinueOnly()
        } else DetailsAndContinue()

      }

      UpdateState.Status.AVAILABLE -> {

        overlay = DeviceOverlay(info, OverlayState.NONE)

        button = UpdateFirmware(c, info, updateInfo)

        // The mismatch dialog is shown only when the Wi-Fi of the update is not the one in use.
        if (c is WifiConnection && !repository.isCurrentConnection(c)) {
          dialogLiveData.setValue(WifiMismatchDialog.createFactory(info, c))
        }
      }
    }

    // Reloading is allowed in every state except while an update is in progress.
    reloadLiveData.setValue(state.status != UpdateState.Status.IN_PROGRESS)

    postMessage(state.description)
    browserLiveData.setValue(overlay)
    stateLiveData.setValue(button)
    deviceLiveData.setValue(DeviceSummary(null, info, null))

    errorLiveData.setValue(ConnectionStatus.fromConnection(c))

  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  fun onPause() {
    // On pause the network callback is registered rather than removed, so network events keep
    // arriving while paused.
    repository.registerNetworkCallback(connectionListener)
    repository.unregisterReceiver(stateReceiver)
    isResumed = false
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume() {
    AppLog.logInfo(TAG, "onResume need listener $listenerPending")
    if (listenerPending) {
      repository.addConnectivityListener(connectionListener)
    }
    repository.registerReceiver(stateReceiver)
    isResumed = true
  }

  internal suspend fun updateNetInfo(user: Credentials,
                                     connector: DevInfoService) {
    // This loop reads the private isActive flag, not the coroutine's state. When isResumed is
    // false nothing suspends, so the loop spins without any delay until it is resumed or
    // deactivated.
    while (isActive) {
      if (isResumed) {
        AppLog.logVerbose(TAG, "NetInfo request $this")
        networkInfoLiveData.value = connector.getNetInfo(user)
        delay(7000)
      }
    }
  }

  internal suspend fun updateWiFiNetworks(user: Credentials,
                                          connector: DevInfoService) {
    // The same busy-wait applies as in updateNetInfo. Any request failure publishes null, so
    // observers must treat null as "list unavailable".
    while (isActive) {
      if (isResumed) {
        try {
          AppLog.logVerbose(TAG, "WiFiNetworks request $this")
          wifiNetworksLiveData.setValue(
              connector.listEntries(user.username, user.password))
        } catch (ignore: Exception) {
          wifiNetworksLiveData.setValue(null)
        }
        delay(10000)
      }
    }
  }

  internal suspend fun preloadClients(connector: DevInfoService, credentials: Credentials) {
    // The same busy-wait applies. A failed listItems call publishes null clients rather than
    // keeping the last list.
    while (isActive) {
      if (isResumed) {
        try {
          AppLog.logVerbose(TAG, "in Preload $this")
          clientsLiveData.setValue(
              connector.listItems(credentials.username, credentials.password))
        } catch (ignore: Exception) {
          clientsLiveData.setValue(null)
        }

        delay(7000)
      }
    }
  }

  internal suspend fun preloadWebView(connection: Connection?, info: DeviceInfo?,
                                      netInfo: NetInfo?, auth: Credentials?,
                                      updateInfo: UpdateInfo?) {

    val connector = SessionFactory.createSession(info, repository.getSessionContext(), auth,
                                                 connection)

    clearMessage()

    stateLiveData.value = DeviceLogin(connection, info, netInfo, auth, updateInfo)
    browserLiveData.value = DeviceOverlay(info, OverlayState.NONE)

    // With no live session, the DeviceLogin state and overlay stay set but nothing loads.
    if (connector.isConnected) {

      val settings = connector.settings

      try {

        // A new observer is added on every preload and never removed, so repeated preloads stack
        // observers onto any shared state.
        settings.state.observeForever { state: Int? ->
          if (state != null) {
            progressLiveData.setValue(state)
          }
        }

        settings.load()

      } catch (e: Exception) {
        AppLog.logErrorWithCause(TAG, "WebView load error", e)
        // A load failure resets the screen to loading through a reconnect, with no retry limit.
        startReconnect()
      }
    }
  }

  private fun createBrowserDevice(info: DeviceInfo?, address: ServerAddress): DevInfoService? {
    if (info == null) {
      return null
    }
    return try {
      // This changes the scheme of the address passed in by the caller, not a copy.
      address.setScheme(info.scheme)
      SessionFactory.getOrCreateDevice(info, address)
    } catch (e: Exception) { //Unexpected error while selecting browser
      null
    }
  }

  fun stopAll() {
    repository.clearPreferences()
    dialogLiveData.value = null
  }

  fun showDefaultDialog() {
    dialogLiveData.setValue(SslErrorDialog.createFactory())
  }

  fun showDefaultDialogV2() {
    dialogLiveData.setValue(ResetAfterUpdateDialog.createFactory())
  }

  /**
   * Passes network availability changes to the view model
   */
  class NetCallback @RequiresApi(VERSION_CODES.LOLLIPOP) constructor(
    private val viewModel: HomeViewModel) : NetworkCallback() {

    /**
     * WiFi or IP connected
     */
    override fun onAvailable(network: Network) {
      AppLog.logInfo(TAG, "onAvailable network")
      viewModel.startReconnect()
    }

    override fun onLost(network: Network) {

      AppLog.logInfo(TAG, "LostCellular")

      // A lost network is reported as Wi-Fi, disconnected, with no SSID and the current type. This
      // takes the web view reload path in onNetworkChanged.
      viewModel.onNetworkChanged(true, false, viewModel.repository.connection, null)
    }
  }
}
