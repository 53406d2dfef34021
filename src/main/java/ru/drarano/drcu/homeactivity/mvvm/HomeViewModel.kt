/*
 * Drives a home screen that connects to a network device over Wi-Fi or IP, signs in, checks for
 * firmware updates and publishes every visible state through LiveData fields that the screen
 * observes. Connection events, network callbacks and user actions all lead into startReconnect,
 * whose reconnectCoroutine walks a fixed chain of steps and stops at the first one that needs the
 * user, posting a button, overlay, message or dialog. For modern models the chain ends by
 * preloading a web view and starting three polling loops, which run until the private isActive
 * flag turns false. Coroutine handles are kept in fields so restartAll can cancel them.
 * listenerPending decides whether onResume re-adds the network callback; update paths clear it and
 * then follow progress through handleState.
 */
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
import ru.drarano.drcu.homeactivity.DeviceIconUpdater.DeviceOverlay as OverlayState
import ru.drarano.drcu.homeactivity.buttons.ButtonProvider
import ru.drarano.drcu.homeactivity.buttons.CancelUpdate
import ru.drarano.drcu.homeactivity.buttons.ConnectionHint
import ru.drarano.drcu.homeactivity.buttons.ConnectionStatus
import ru.drarano.drcu.homeactivity.buttons.ContinueOnly
import ru.drarano.drcu.homeactivity.buttons.DetailsAndContinue
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin
import ru.drarano.drcu.homeactivity.buttons.DeviceOverlay
import ru.drarano.drcu.homeactivity.buttons.DeviceSummary
import ru.drarano.drcu.homeactivity.buttons.EmptyButton
import ru.drarano.drcu.homeactivity.buttons.UpdateFirmware
import ru.drarano.drcu.homeactivity.buttons.UpdateState
import ru.drarano.drcu.prefs.Prefs
import ru.drarano.drcu.services.FwUpdateService
import ru.drarano.drcu.update2.UpdateInfo
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import kotlinx.coroutines.coroutineScope
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.UserRegistry
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.device.config.ConfigurationManager
import ru.drarano.drcu.connection.IpConnection
import ru.drarano.drcu.homeactivity.DeviceIconUpdater
import ru.drarano.drcu.homeactivity.buttons.ChangeNamePassword
import ru.drarano.drcu.homeactivity.buttons.CheckUpdates
import ru.drarano.drcu.homeactivity.buttons.DetailsConnection
import ru.drarano.drcu.homeactivity.dialogs.LocationSettingsDialog
import ru.drarano.drcu.homeactivity.dialogs.PermissionRationaleDialog
import ru.drarano.drcu.homeactivity.dialogs.ServerUnavailableDialog
import ru.drarano.drcu.update.FirmwareDownloader

/**
 * Homepage view view model
 */

class HomeViewModel(private val app: Application) : AndroidViewModel(app), CoroutineScope,
                                                    LifecycleObserver {

  /**
   * TAG is built once through AppLog.prefixTag; tagValue only exposes it to other classes.
   */
  companion object {
    private val TAG = AppLog.prefixTag("HomeViewModel")
    val tagValue: String
      get() = TAG
  }

  //Lifecycle

  private var isResumed: Boolean = false

  /**
   * Set false at the start of every reconnect pass and true by setActiveFlags; this flag, not the
   * coroutine state, ends the polling loops and the waits in connectToWifi. Inside this class the
   * name resolves to this property and hides the CoroutineScope.isActive extension, which is why
   * reconnectCoroutine checks scope.isActive explicitly.
   */
  private var isActive: Boolean = false

  /**
   * Holds the latest startReconnect coroutine. The web view and polling jobs launched by
   * reconnectCoroutine are its children, so it stays active while they run, and cancelling it
   * stops them too; reloadIfReady relies on that active state.
   */
  private var reconnectJob: Job? = null

  /**
   * Set only by connect(); cancelConnection and restartAll cancel it.
   */
  private var connectionJob: Job? = null

  /**
   * Web view preload on the main thread; reloadWebView and webViewDestroyed cancel the previous
   * one before relaunching.
   */
  private var webViewJob: Job? = null

  /**
   * Runs reconnect(), the polling session for modern models; restartAll cancels it through
   * cancelConnectJob.
   */
  private var connectionListenerJob: Job? = null

  /**
   * The Wi-Fi join started by connectToWiFiOrShowMismatch; restartAll cancels it.
   */
  private var wifiConnectJob: Job? = null

//  Coroutines

  override val coroutineContext: CoroutineContext
    get() = job

  /**
   * Cached user list for the menu. Taken from the UserRegistry only while null, replaced after a
   * successful sign-in, set by menuUserChanged and cleared when the init observer starts a
   * reconnect.
   */
  private var users: ArrayList<Credentials>? = null

  /**
   * Name picked in the user menu; when sign-in is needed it is offered with a null password
   * instead of the registry's last user.
   */
  private var userName: String? = null

  /**
   * Parent of every coroutine launched on this scope. As a SupervisorJob, a failing child does not
   * cancel its siblings, and since it carries no dispatcher, launch without one runs on
   * Dispatchers.Default. onCleared cancels it.
   */
  private val job = SupervisorJob()

  /**
   * Device, preference and network binding work goes through this model; it also emits the
   * connection events observed in init.
   */
  private val repository: HomeModel = HomeModel(app)

  /**
   * Current action button. A DeviceLogin value means a web view preload has run, and reloadWebView
   * and webViewDestroyed replay its fields.
   */
  val stateLiveData = MutableLiveData<ButtonProvider>()

  val browserLiveData = MutableLiveData<DeviceOverlay>()

  val deviceLiveData = MutableLiveData<DeviceSummary>()

  val messageLiveData = MutableLiveData<String>()

  /**
   * reconnectCoroutine posts false at the start of each pass and true for unsupported devices or
   * missing updates, unless repository.isSupportedBannerDisabled() is true.
   */
  val loadingLiveData = MutableLiveData<Boolean>()

  val errorLiveData = MutableLiveData<ConnectionStatus>()

  /**
   * Dialog factory to show; null means no dialog, and most paths post null before deciding again.
   */
  val dialogLiveData = MutableLiveData<HomeNavigator>()

  /**
   * True when pull to refresh may run; handleState sets it false while an update is in progress.
   */
  val reloadLiveData = MutableLiveData<Boolean>()

  /**
   * Web view load progress copied from the loader's state; reset to 0 before a reload.
   */
  val progressLiveData = MutableLiveData<Int>()

  val clientsLiveData = MutableLiveData<List<Client>>()

  val networkInfoLiveData = MutableLiveData<NetInfo>()

  /**
   * Wi-Fi entries from listEntries; null when a polling request failed or the device returned
   * none.
   */
  val wifiNetworksLiveData = MutableLiveData<List<WifiNetwork>>()

  /**
   * Network callback handed to the repository on resume and removed on pause or when an update
   * starts.
   */
  private val connectionListener = NetCallback(this)

  /**
   * Receives update progress as an UpdateState parcelable under the state extra and passes it to
   * handleState; registered in onResume and unregistered in onPause.
   */
  private val stateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val extras = intent.extras
      extras?.getParcelable<UpdateState>("state")?.apply { handleState(this) }
    }
  }

  /**
   * While a firmware update is running, the connectivity listener is not added on resume. Update
   * paths keep this false and remove the network callback themselves.
   */
  private var listenerPending = !FwUpdateService.updating

  init {

    // Starts the available update check once per view model, before any connection event is
    // handled.
    repository.performAvailableUpdatesCheck()

    // Every connection event either reloads the current page or starts a new reconnect pass,
    // depending on the item type taken from the event and whether the connection changed.
    repository.connectionEvents.observeForever { event ->

      val currentType = Prefs.getCurrentConnection(app)

      AppLog.logVerbose(TAG, "Current connection type $currentType")

      val itemType = event.take()
      // always queried, also when the event type alone decides
      val connectionChanged = repository.hasConnectionChanged()

      // Example: an item other than TYPE with an unchanged connection only reloads; a TYPE item,
      // or any event after the connection changed, drops the chosen user and list and reconnects
      // from scratch.
      if (itemType != HomeItemType.TYPE && !connectionChanged) { //loading
        reloadIfReady()

      } else {

        AppLog.logInfo(TAG, "Start reconnection")

        users = null
        userName = null

        // The running pass and its child jobs are cancelled first, because startReconnect itself
        // does not stop an earlier pass.
        cancelJob()
        startReconnect()
      }
    }
    // Pull to refresh starts out allowed.
    reloadLiveData.setValue(true)
  }

  /**
   * A pending web mode change, read and cleared by consumeAnwebModeChanged, forces a reload.
   * Otherwise the reload runs only while no reconnect has been started or one is still active;
   * after a pass has finished, the event is ignored.
   */
  private fun reloadIfReady() {
    if (Prefs.consumeAnwebModeChanged(app)) {
      reloadWebView()
    } else {
      if (reconnectJob == null || reconnectJob!!.isActive) {
        reloadWebView()
      }
    }
  }

  /**
   * Reuses the last sign-in result when there is one instead of contacting the device again.
   */
  private fun reloadWebView() {

    val current = stateLiveData.value

    if (current is DeviceLogin) {

      AppLog.logInfo(TAG, "checkWebViewNotDestroyed browser is ready")

      webViewJob?.cancel()
      // The restart runs on the main thread because preloadWebView writes LiveData with setValue.
      webViewJob = launch(Dispatchers.Main) {
        progressLiveData.setValue(0)
        preloadWebView(current.connectionInfo, current.deviceInfo, current.netInfo, current.user,
                       current.updateInfo)
      }
    } else {
      AppLog.logInfo(TAG, "checkWebViewNotDestroyed reconnect")

      // Any other button state means there is no session to replay, so a full pass runs.
      startReconnect()
    }

  }

  /**
   * The message helpers use postValue, so they may be called from any dispatcher.
   */
  private fun postMessageById(textId: Int) {
    messageLiveData.postValue(repository.getString(textId))
  }

  private fun postMessageFormatted(textId: Int, vararg format: Any) {
    messageLiveData.postValue(repository.getString(textId, *format))
  }

  private fun postMessage(message: String) {
    messageLiveData.postValue(message)
  }

  /**
   * An empty string clears the message line.
   */
  private fun clearMessage() {
    messageLiveData.postValue("")
  }

  /**
   * Turning both on lets the polling loops run and make requests even if onResume has not run yet.
   */
  private fun setActiveFlags(active: Boolean) {
    isActive = active
    isResumed = active
  }

  /**
   * Unlike onResume, this always adds the network callback, marks it pending for later resumes and
   * restarts every job.
   */
  fun resume() {
    listenerPending = true
    repository.watchNetworkProperties(connectionListener)
    restartAll()
  }

  fun connect(connectionInfo: Connection, deviceInfo: DeviceInfo) {
    // The flags are turned on, then the web view is preloaded on the main thread with only
    // connection and device info, since no sign-in, network or update data exist yet.
    connectionJob = launch(Dispatchers.IO) {
      setActiveFlags(true)
      withContext(Dispatchers.Main) {
        preloadWebView(connectionInfo, deviceInfo, null, null, null)
      }
    }
  }

  fun checkUpdate(connectionInfo: Connection, deviceInfo: DeviceInfo,
                  updateInfo: UpdateInfo) {

    // Switches to the main thread because startUpdate writes dialogLiveData with setValue.
    launch(Dispatchers.IO) {
      withContext(Dispatchers.Main) {
        startUpdate(connectionInfo, deviceInfo, updateInfo)
      }
    }
  }

  /**
   * Hands the device to the firmware update. Clearing listenerPending keeps onResume from
   * re-adding the network callback, and removing the callback stops network changes from starting
   * passes mid-update. The process is unbound and then bound to Wi-Fi before the repository starts
   * the update.
   */
  private fun startUpdate(connectionInfo: Connection, device: DeviceInfo,
                              updateInfo: UpdateInfo) {

    listenerPending = false

    cancelJob()

    dialogLiveData.setValue(null)
    repository.removeListener(connectionListener)

    repository.unbindProcessNetwork()
    repository.bindProcessToWifi()

    repository.startUpdate(connectionInfo, device, updateInfo)
  }

  /**
   * Compares the device version with updateInfo; status NO starts the update at once, while any
   * other status goes to ResetWarningDialog together with the data needed to start it later.
   */
  fun showUpdateDialog(connectionInfo: Connection, deviceInfo: DeviceInfo,
                       updateInfo: UpdateInfo) {

    val status = updateInfo.checkUpdate(deviceInfo.version)


    if (status == UpdateInfo.UpdateStatus.NO) {
      startUpdate(connectionInfo, deviceInfo, updateInfo)
    } else {
      dialogLiveData.setValue(
          ResetWarningDialog.createFactory(status, deviceInfo, connectionInfo, updateInfo))
    }
  }

  //Network Events

  fun allowHttpsAndReconnect() {
    // Stores consent for HTTPS, after which the SSL step in reconnectCoroutine no longer stops the
    // pass.
    repository.allowHttps()
    startReconnect()
  }

  fun switchToIpConnection() {
    // This runs on the IO dispatcher, so LiveData is written with postValue.
    launch(Dispatchers.IO) {

      dialogLiveData.postValue(null)
      browserLiveData.postValue(DeviceOverlay(null, OverlayState.LOAD))

      // Only when no previous IP connection is stored does this method start a pass; in both cases
      // the type is then switched to IP on the main thread.
      val ipConnection = repository.getLastIpConnection()

      if (ipConnection == null) {
        startReconnect()
      }

      withContext(Dispatchers.Main) {
        repository.connection = ConnectionType.IP_CONNECTION
      }
    }
  }

  /**
   * A type different from the repository's current one is only stored, with no reconnect. For the
   * same type, no connection with a null SSID is a disconnect, which rebuilds the web view only
   * for Wi-Fi; every other combination starts a pass. Example: onLost passes (true, false, current
   * type, null) and lands in webViewDestroyed.
   */
  fun onNetworkChanged(wifi: Boolean, connected: Boolean, connectionType: ConnectionType,
                       ssid: String?) {

    if (repository.connection !== connectionType) {
      repository.connection = connectionType
      return
    }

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

  /**
   * Relies on the current button being a DeviceLogin; its fields are replayed into a new preload
   * after the previous one is cancelled.
   */
  private fun webViewDestroyed() { //get current model
    val login = stateLiveData.value as DeviceLogin

    webViewJob?.cancel()
    webViewJob = launch(Dispatchers.Main) {
      preloadWebView(login.connectionInfo, login.deviceInfo, login.netInfo, login.user,
                     login.updateInfo)
    }
  }

  /**
   * The connection type stays fixed while FwUpdateService reports an update; the request is only
   * logged.
   */
  fun changeConnectionType(type: ConnectionType) {
    if (!FwUpdateService.updating) {
      repository.connection = type
    } else {
      AppLog.logError(TAG, "Attempt to change connection type during update")
    }
  }

  /**
   * Posts a NETWORK item to the repository's connection change stream.
   */
  fun onMenuRefresh() {
    repository.postConnectionChange(HomeItemType.NETWORK)
  }

  fun reconnect() {
    startReconnect()
  }

    // ========== Logic ==========

    suspend fun reconnect(devInfoService: DevInfoService, credentials: Credentials) {
        // Runs the polling session for a modern model and returns only after all three loops have
        // ended.
        withContext(Dispatchers.IO) {
            // coroutineScope waits for every child, so onReconnected below runs only after all
            // loops leave through a false isActive flag. If a child throws or the scope is
            // cancelled, the other children are cancelled and onReconnected is skipped.
            coroutineScope {
                setActiveFlags(true)
                // The three loaders run in parallel
                launch {
                    // attach must finish before preloadClients, so both stay in one launch; status
                    // and settings do not wait for it.
                    devInfoService.onAttach(app)
                    preloadClients(devInfoService, credentials)
                }
                launch {
                    updateNetInfo(credentials, devInfoService)
                }
                launch {
                    updateWiFiNetworks(credentials, devInfoService)
                }
            }
            // The Handler is created on the main thread, so it posts onto the main looper, and
            // onReconnected sets LiveData there after 100 ms.
            withContext(Dispatchers.Main) {
                Handler().postDelayed({ onReconnected() }, 100L)
            }
        }
    }

    private fun onReconnected() {
        // The polling session is over: reloading (pull to refresh) is allowed again.
        reloadLiveData.value = true
    }

    /**
     * Saves the device configuration before the firmware update. Any exception, including one from
     * startUpdate, is caught: the overlay shows an error, the cancel message is posted and only
     * Continue is offered.
     */
    fun saveConfigAndUpdate(connection: Connection, deviceInfo: DeviceInfo, updateInfo: UpdateInfo) {
        launch(Dispatchers.IO) {
            try {
                ConfigurationManager.downloadAndSave(app, connection, deviceInfo)
                withContext(Dispatchers.Main) {
                    startUpdate(connection, deviceInfo, updateInfo)
                }
            } catch (e: Exception) {
                AppLog.logError(TAG, "Unable to save config and start update: ${e.message}")
                browserLiveData.postValue(DeviceOverlay(deviceInfo, OverlayState.ERROR))
                postMessage(app.getString(R.string.update_canceled_due_config_save_error))
                stateLiveData.postValue(ContinueOnly())
            }
        }
    }

  /**
   * Joins the given Wi-Fi network, then either reconnects to the device or reports that the
   * network is not the expected one.
   */
  fun connectToWiFiOrShowMismatch(connectionInfo: WifiConnection, deviceInfo: DeviceInfo) {

    // This runs on the scope's default context, a bare SupervisorJob with no dispatcher, so the
    // LiveData writes below run on Dispatchers.Default and use postValue.
    wifiConnectJob = launch {

      browserLiveData.postValue(DeviceOverlay(deviceInfo, OverlayState.LOAD))

      postMessage(app.getString(R.string.connecting_to_ssid, connectionInfo.ssid))

      stateLiveData.postValue(EmptyButton())

      // If the 30 s timeout in connectToWifi expires, it throws TimeoutCancellationException,
      // which ends this coroutine quietly, so neither branch below runs.
      connectToWifi(connectionInfo)

      val actual = ConnectionHelper.getCurrentSsid(app)

      // The SSID is read again because connectToWifi also returns early when the active flag is
      // false, without having joined.
      if (actual == connectionInfo.ssid) {
        startReconnect()
      } else {
        browserLiveData.postValue(DeviceOverlay(deviceInfo, OverlayState.ERROR))
        stateLiveData.postValue(ConnectionHint(connectionInfo.type))
        postMessageById(R.string.error_device_unavailable)
        dialogLiveData.postValue(WifiMismatchDialog.createFactory(deviceInfo, connectionInfo))
      }
    }
  }

  /**
   * Both loops share one 30 s timeout with 2 s rounds, so there are about 15 rounds at most in
   * total: first until the current SSID matches, asking the system to connect each round, then
   * until the connection resolves to an address.
   */
  internal suspend fun connectToWifi(wifi: WifiConnection) {

    withTimeout(30000) {
      while (true) {
        if (ConnectionHelper.getCurrentSsid(app) != wifi.ssid) {
          // The view model's own flag, not the coroutine's: once setActiveFlags(false) has run,
          // the loop returns without asking for the network again.
          if (this@HomeViewModel.isActive) {
            ConnectionHelper.connectToWifi(app, wifi.ssid)
          } else {
            return@withTimeout
          }
        } else {
          break
        }
        delay(2000)
      }
      // Binding happens only once the SSID matches, so later HTTP requests use the Wi-Fi network.
      ConnectionHelper.bindProcessToWifi(app) //bind HTTP to wifi network

      var connection = wifi.resolve(app)
      while (connection == null) {
        if (!this@HomeViewModel.isActive) {
          return@withTimeout
        }
        delay(2000) //obtain address
        connection = wifi.resolve(app)
      }
    }
  }

  /**
   * Remembers the user chosen in the menu and reconnects, so reconnectCoroutine offers that name
   * when sign-in is needed.
   */
  fun menuUserChanged(userName: String, usersList: List<Credentials>,
                      deviceInfo: DeviceInfo) {

    launch(Dispatchers.IO) {

      // The cast needs the caller to pass an ArrayList.
      this@HomeViewModel.users = usersList as ArrayList<Credentials>
      this@HomeViewModel.userName = userName

      browserLiveData.postValue(DeviceOverlay(null, OverlayState.LOAD))
      stateLiveData.postValue(EmptyButton())

      // The chosen name is saved for this device before the new pass starts.
      repository.saveCurrentUser(deviceInfo, userName)

      withContext(Dispatchers.Main) {
        startReconnect()
      }
    }
  }

  /**
   * Stores the credentials typed for the router's MAC and runs the connect pass again, which then
   * tries them first.
   */
  fun login(deviceInfo: DeviceInfo, user: Credentials) {
    launch(Dispatchers.Main) {
      // restartAll follows so the next pass reads the stored login for this MAC first.
      repository.saveLoginInfo(deviceInfo.macAddress, user)
      restartAll()
    }
  }

  /**
   * Does not cancel an earlier pass by itself; callers that need that call cancelJob or restartAll
   * first.
   */
  fun startReconnect() {
    reconnectJob = launch(Dispatchers.IO) {
      // Overlay and button are reset on the main thread before any device work.
      withContext(Dispatchers.Main) {
        browserLiveData.setValue(DeviceOverlay(null, OverlayState.LOAD))
        stateLiveData.setValue(EmptyButton())
      }
      // The job's own scope is passed so the pass can check cancellation between steps and launch
      // its web view and polling jobs as children.
      reconnectCoroutine(this)
    }
  }

    /**
     * Runs one connection pass. Each step either posts its result and returns or moves on, and
     * scope.isActive checks between steps stop it quietly after cancellation. Results reach the
     * screen only through the LiveData fields.
     */
    private suspend fun reconnectCoroutine(scope: CoroutineScope) {
        val tag = "ConnectTask"
        // Clearing the flag ends the polling loops of an earlier pass at their next round and
        // stops connectToWifi waits.
        isActive = false
        DeviceConnector.disconnect()
        if (!scope.isActive) return
        val connectionType = repository.connection

        // The screen returns to its initial state: no dialog, no banner, a connection hint and an
        // empty device summary.
        dialogLiveData.postValue(null)
        loadingLiveData.postValue(false)
        stateLiveData.postValue(ConnectionHint(connectionType))
        deviceLiveData.postValue(DeviceSummary(null, null, null))
        // On API 27 and above, a Wi-Fi pass needs fine location permission and location turned on;
        // without either, a dialog is posted and the pass ends there.
        if (connectionType == Connection.ConnectionType.WIFI_CONNECTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // The argument is true when the permission has not been requested before.
                dialogLiveData.postValue(PermissionRationaleDialog.createFactory(!repository.isPermissionRequested()))
                return
            }
            if (ConnectionHelper.isLocationOff(app))
            {
                dialogLiveData.postValue(LocationSettingsDialog.createFactory())
                return
            }
        }
        postMessageById(R.string.connecting_to_device)
        browserLiveData.postValue(DeviceOverlay(null, DeviceIconUpdater.DeviceOverlay.LOAD))
        if (!scope.isActive) return
        // No stored connection for the type ends the pass with an error status and a type-specific
        // message.
        val connection = repository.getConnectionInfo(connectionType)
        if (connection == null) {
            errorLiveData.postValue(ConnectionStatus.forType(connectionType))
            browserLiveData.postValue(DeviceOverlay(null, DeviceIconUpdater.DeviceOverlay.ERROR))
            postMessageById(if (connectionType == Connection.ConnectionType.WIFI_CONNECTION) R.string.connection_needed_for_continue else R.string.connection_needed_for_continue_ip)
            return
        }
        errorLiveData.postValue(ConnectionStatus.of(connection))
        // Wi-Fi binds the process to the Wi-Fi network, while IP unbinds it.
        if (connectionType == Connection.ConnectionType.WIFI_CONNECTION) {
            repository.bindProcessToWifi()
        } else {
            repository.unbindProcessNetwork()
        }
        postMessageById(R.string.getting_device_info)
        if (!scope.isActive) return
        // A null address means the connection could not be resolved, which ends the pass.
        var serverAddress = connection.resolve(app)
        if (serverAddress == null) {
            browserLiveData.postValue(DeviceOverlay(null, DeviceIconUpdater.DeviceOverlay.ERROR))
            postMessage(app.getString(R.string.ip_address_retrieve_failed))
            return
        }
        if (!scope.isActive) return
        // SSL use must be agreed to before talking to such a device
        if (!Prefs.isHttpsAllowed(app) && AppUtils.checkUrlReachable(serverAddress)) {
            postMessageById(R.string.agreement_ssl_use_needed_to_continue)
            browserLiveData.postValue(DeviceOverlay(null, DeviceIconUpdater.DeviceOverlay.SSL_ERROR))
            stateLiveData.postValue(DetailsConnection(connectionType))
            return
        }
        if (!scope.isActive) return
        var info = DeviceConnector.query(serverAddress)
        if (!scope.isActive) return
        // A null device, from null info or from any exception while creating it, is treated as
        // unsupported.
        val device = createBrowserDevice(info, serverAddress)
        if (device == null) {
            browserLiveData.postValue(DeviceOverlay(null, DeviceIconUpdater.DeviceOverlay.UNSUPPORTED))
            // The message depends on the connection class; other classes get no message.
            if (connection is WifiConnection) {
                postMessageById(R.string.unsupported_device)
            } else if (connection is IpConnection) {
                postMessageFormatted(R.string.unsupported_ip_devices, connection.name)
            }
            if (!repository.isSupportedBannerDisabled()) {
                loadingLiveData.postValue(true)
            }
            stateLiveData.postValue(ConnectionHint(connectionType))
            return
        }
        browserLiveData.postValue(DeviceOverlay(info, DeviceIconUpdater.DeviceOverlay.LOAD))
        deviceLiveData.postValue(DeviceSummary(null, info, null))
        val macAddress = info.macAddress
        val protocol = info.scheme
        // This second lookup uses the protocol the device reported, not the one it was reached on.
        val connectionInfo = repository.getConnectionInfo(connectionType, protocol)
        // A null here ends the pass the same way as the first lookup.
        if (connectionInfo == null) {
            errorLiveData.postValue(ConnectionStatus.forType(connectionType))
            browserLiveData.postValue(DeviceOverlay(null, DeviceIconUpdater.DeviceOverlay.ERROR))
            postMessageById(if (connectionType == Connection.ConnectionType.WIFI_CONNECTION) R.string.connection_needed_for_continue else R.string.connection_needed_for_continue_ip)
            return
        }
        AppUtils.logSupportInfo(app, info)
        if (!scope.isActive) return
        // A reset registry is used to pick credentials; the cached users list is taken from it
        // only while null.
        val registry = UserRegistry(device)
        registry.reset()
        if (users == null) {
            users = registry.users
        }
        var user = repository.getLoginInfo(macAddress)
        var credentials: Credentials
        // The saved login is used only when it has a password and the device accepts it. Otherwise
        // the registry entry with the same username is tried, falling back to its current user.
        // Example: a saved user with a stale password plus a registry entry with a working one
        // means that entry is saved for the MAC and used.
        if (user != null && user.password != null && device.hasAccess(user.username, user.password)) {
            credentials = registry.mergeUser(user)
        } else {
            val last = if (user == null) registry.currentUser else registry.getUser(user.username) ?: registry.currentUser
            // No password, or a rejected one, stops the pass on the name and password form.
            if (last.password == null || !device.hasAccess(last.username, last.password)) {
                credentials = last
                browserLiveData.postValue(DeviceOverlay(info, DeviceIconUpdater.DeviceOverlay.NONE))
                val users = users
                deviceLiveData.postValue(DeviceSummary(null, info, users))
                postMessageById(R.string.authorization_needed)
                // A name chosen in the menu is offered with a null password, so the user must type
                // it.
                val offeredUser = if (userName == null) last else Credentials(userName, null)
                stateLiveData.postValue(ChangeNamePassword(info, offeredUser, users, connectionInfo))
                return
            }
            repository.saveLoginInfo(macAddress, last)
            credentials = registry.mergeUser(last)
        }
        // Reloading with the chosen credentials refreshes the list that replaces the cache.
        registry.reload(credentials)
        users = registry.users
        deviceLiveData.postValue(DeviceSummary(credentials.username, info, users))
        info.setUiVersion(AppUtils.readVersionInfo(device, app))
        info.currentUser = credentials.username
        repository.updateDeviceInfo(macAddress, info, connectionInfo)
        AppUtils.logSupportInfo(app, info)
        if (!scope.isActive) return
        // For a device still on factory settings with at least one Wi-Fi entry, the entries are
        // saved as default Wi-Fi for its MAC.
        val upgradeProfile = device.isFactorySettings(credentials.username, credentials.password)
        val networks = device.listEntries(credentials.username, credentials.password)
        wifiNetworksLiveData.postValue(networks)
        if (upgradeProfile && networks != null && networks.size > 0) {
            repository.updateDefaultWifi(macAddress, networks)
        }
        if (!scope.isActive) return
        postMessage(app.getString(R.string.update_checking))
        val updateInfo: UpdateInfo?
        val modernModel = DeviceConnector.isModernModel(info)
        // The remote update profile and the network info are both read before branching; modern
        // models pass the profile to the web view as its update info.
        val profile = device.checkForUpdate(credentials.username, credentials.password)
        val netInfo = device.loadNetInfo(credentials)
        AppLog.logVerbose(tag, "Update status: $profile")
        if (modernModel) {
            // Both jobs are children of this pass, so cancelling reconnectJob stops the preload
            // and the polling session; the pass returns while they keep running.
            webViewJob = scope.launch(Dispatchers.Main) {
                preloadWebView(connectionInfo, info, netInfo, credentials, profile)
            }
            connectionListenerJob = scope.launch(Dispatchers.IO) {
                reconnect(device, credentials)
            }
            return
        } else if (profile != null) {
            browserLiveData.postValue(DeviceOverlay(info, DeviceIconUpdater.DeviceOverlay.NONE))
            postMessageFormatted(R.string.new_version_available_remote, profile.version)
            stateLiveData.postValue(UpdateFirmware(connectionInfo, info, profile))
            return
        }
        if (!scope.isActive) return
        // Without an update server there is nothing more to check; pull to refresh is allowed
        // again after 100 ms and the pass ends.
        val updateServer: String? = device.getUpdateServer(credentials.username, credentials.password)
        if (updateServer == null) {
            withContext(Dispatchers.Main) {
                Handler().postDelayed({ onReconnected() }, 100L)
            }
            return
        }
        if (!scope.isActive) return
        repository.updateServerAddress(macAddress, updateServer)
        val downloader = FirmwareDownloader()
        // An unreachable server counts as no update found.
        if (downloader.isServerAvailable(updateServer))
        {
            updateInfo = downloader.checkForUpdate(info.version, info.id, updateServer)
        }
        else
        {
            updateInfo = null
        }
        if (updateInfo == null)
        {
            // Without an update: if wasDislocationFound reports true or the connection is IP, no
            // updates is shown with a check button; for Wi-Fi, ServerUnavailableDialog is posted
            // along with whether mobile data is available.
            if (downloader.wasDislocationFound() || connectionInfo is IpConnection)
            {
                browserLiveData.postValue(DeviceOverlay(info, DeviceIconUpdater.DeviceOverlay.ERROR))
                postMessage(app.getString(R.string.no_updates))
                stateLiveData.postValue(CheckUpdates(connectionType))
                if (!repository.isSupportedBannerDisabled())
                {
                    loadingLiveData.postValue(true)
                }
                return
            } else if (connectionInfo is WifiConnection)
            {
                browserLiveData.postValue(DeviceOverlay(info, DeviceIconUpdater.DeviceOverlay.NONE))
                postMessageFormatted(R.string.update_needed_before_cont, info.name)
                stateLiveData.postValue(CheckUpdates(connectionType))
                dialogLiveData.postValue(ServerUnavailableDialog.createFactory(connectionInfo, info, updateServer, repository.isMobileNetworkAvailable()))
                return
            }
        }
        // For Wi-Fi and IP connections, reaching this point means an update was found, and it is
        // offered.
        AppLog.logVerbose(tag, updateInfo!!.toString())
        browserLiveData.postValue(DeviceOverlay(info, DeviceIconUpdater.DeviceOverlay.NONE))
        postMessageFormatted(R.string.new_version_available, updateInfo.version)
        stateLiveData.postValue(UpdateFirmware(connectionInfo, info, updateInfo))
    }

  /**
   * Unbinds the process from any network, cancels every tracked job and starts a new pass.
   */
  fun restartAll() {

    repository.unbindProcessNetwork()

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
    // Cancels all coroutines of this scope, including passes and loops still running.
    job.cancel()
  }

  /**
   * Cancel connection and update
   */
  fun cancelConnection() {
    postMessageById(R.string.cancel_in_process)
    // Only the job from connect() is cancelled here; a running reconnect pass is not touched.
    cancelConnectionJob()
    FwUpdateService.cancelUpdate()
  }

  /**
   * Restore update process
   *
   * @param cached cached update
   */
  fun restoreState(cached: UpdateState?) {
    // A cached state means an update was running, so the network callback is removed and kept off
    // on resume before the state is shown.
    if (cached != null) {

      listenerPending = false

      repository.removeListener(connectionListener)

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

    val connection = state.connectionInfo

    val updateInfo = state.updateInfo

    val status = state.status

    var overlay: DeviceOverlay
    var button: ButtonProvider

    // Each status maps to one overlay and one button.
    when (status) {

      UpdateState.Status.IN_PROGRESS -> {
        overlay = DeviceOverlay(info, OverlayState.LOAD)
        // enabled decides whether the update may still be cancelled.
        button = if (state.enabled) CancelUpdate() else EmptyButton()
      }

      UpdateState.Status.ERROR, UpdateState.Status.CANCELLED -> {

        overlay = DeviceOverlay(info, OverlayState.ERROR)
        button = ContinueOnly()
      }

      UpdateState.Status.COMPLETE -> {

        overlay = DeviceOverlay(info, OverlayState.COMPLETE)

        // After completion the version is checked again; NO offers only Continue, any other status
        // also offers details.
        button = if (state.updateInfo.checkUpdate(
            state.deviceInfo.version) == UpdateInfo.UpdateStatus.NO) {
          ContinueOnly()
        } else DetailsAndContinue()

      }

      UpdateState.Status.AVAILABLE -> {

        overlay = DeviceOverlay(info, OverlayState.NONE)

        button = UpdateFirmware(connection, info, updateInfo)

        // An update available for a Wi-Fi network other than the current one also opens the
        // mismatch dialog.
        if (connection is WifiConnection && !repository.isCurrentConnection(connection)) {
          dialogLiveData.setValue(WifiMismatchDialog.createFactory(info, connection))
        }
      }
    }

    // Pull to refresh is blocked only while the update is in progress.
    reloadLiveData.setValue(state.status != UpdateState.Status.IN_PROGRESS)

    postMessage(state.description)
    // setValue needs the main thread; a receiver registered without a handler runs there.
    browserLiveData.setValue(overlay)
    stateLiveData.setValue(button)
    deviceLiveData.setValue(DeviceSummary(null, info, null))

    errorLiveData.setValue(ConnectionStatus.of(connection))

  }

  /**
   * While paused, the polling loops keep running but skip their requests because isResumed is
   * false.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  fun onPause() {
    // On pause the network callback is removed.
    repository.removeListener(connectionListener)
    repository.unregisterReceiver(stateReceiver)
    isResumed = false
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume() {
    AppLog.logInfo(TAG, "onResume need listener $listenerPending")
    // Skipped while an update is running, so network changes do not start passes during it.
    if (listenerPending) {
      repository.watchNetworkProperties(connectionListener)
    }
    repository.registerReceiver(stateReceiver)
    isResumed = true
  }

  /**
   * Publishes network info every 7 s. Unlike the other two loops, an exception from loadNetInfo is
   * not caught here.
   */
  internal suspend fun updateNetInfo(user: Credentials,
                                     connector: DevInfoService) {
    // This loop reads the private isActive flag, not the coroutine's state. While isResumed is
    // false it only waits for the next round.
    while (isActive) {
      if (isResumed) {
        AppLog.logVerbose(TAG, "NetInfo request $this")
        networkInfoLiveData.postValue(connector.loadNetInfo(user))
      }
      delay(7000)
    }
  }

  /**
   * Publishes Wi-Fi entries every 10 s.
   */
  internal suspend fun updateWiFiNetworks(user: Credentials,
                                          connector: DevInfoService) {
    // It waits as updateNetInfo does. Any request failure publishes null, so
    // observers must treat null as "list unavailable".
    while (isActive) {
      if (isResumed) {
        try {
          AppLog.logVerbose(TAG, "WiFiNetworks request $this")
          wifiNetworksLiveData.postValue(
              connector.listEntries(user.username, user.password))
        } catch (ignore: Exception) {
          wifiNetworksLiveData.postValue(null)
        }
      }
      delay(10000)
    }
  }

  /**
   * Publishes connected clients every 7 s.
   */
  internal suspend fun preloadClients(connector: DevInfoService, credentials: Credentials) {
    // It waits as updateNetInfo does. A failed listItems call publishes null clients rather than
    // keeping the last list.
    while (isActive) {
      if (isResumed) {
        try {
          AppLog.logVerbose(TAG, "in Preload $this")
          clientsLiveData.postValue(
              connector.listItems(credentials.username, credentials.password))
        } catch (ignore: Exception) {
          clientsLiveData.postValue(null)
        }
      }
      delay(7000)
    }
  }

  /**
   * Must run on the main thread, since it writes LiveData with setValue. It creates a device
   * session with the given credentials, shows the DeviceLogin button and a clear overlay, and
   * loads the page only if the session reports it is connected.
   */
  internal suspend fun preloadWebView(connection: Connection, info: DeviceInfo,
                                      netInfo: NetInfo?, auth: Credentials?,
                                      updateInfo: UpdateInfo?) {

    val connector = DeviceConnector.createSession(info, repository.appContext, auth,
                                                 connection)

    clearMessage()

    stateLiveData.value = DeviceLogin(connection, info, netInfo, auth, updateInfo)
    browserLiveData.value = DeviceOverlay(info, OverlayState.NONE)

    if (connector.isConnected) {

      val loader = connector.createLoader()

      try {

        // Each load registers a new observer that copies non-null loader progress into
        // progressLiveData.
        loader.state.observeForever { state: Int? ->
          if (state != null) {
            progressLiveData.setValue(state)
          }
        }

        loader.load()

      } catch (e: Exception) {
        AppLog.logErrorWithCause(TAG, "WebView load error", e)
        // A load failure falls back to a full reconnect pass.
        startReconnect()
      }
    }
  }

  /**
   * Returns null for null info or any exception. The address scheme is switched to the one the
   * device reported before the device object is looked up.
   */
  private fun createBrowserDevice(info: DeviceInfo?, address: ServerAddress): DevInfoService? {
    if (info == null) {
      return null
    }
    return try {
      address.setScheme(info.scheme)
      DeviceConnector.getOrCreateDevice(info, address)
    } catch (e: Exception) { //Unexpected error while selecting browser
      null
    }
  }

  /**
   * Cancels the update check notification and closes any dialog.
   */
  fun stopAll() {
    repository.cancelCheckNotification()
    dialogLiveData.value = null
  }

  fun showSslErrorDialog() {
    dialogLiveData.setValue(SslErrorDialog.createFactory())
  }

  fun showResetAfterUpdateDialog() {
    dialogLiveData.setValue(ResetAfterUpdateDialog.createFactory())
  }

  /**
   * Passes network availability changes to the view model
   */
  class NetCallback @RequiresApi(VERSION_CODES.LOLLIPOP) constructor(
    private val viewModel: HomeViewModel) : ConnectionHelper.NoNetworkCallback() {

    /**
     * WiFi or IP connected
     */
    override fun onAvailable(network: Network) {
      AppLog.logInfo(TAG, "onAvailable network")
      // Any network becoming available starts a new pass without cancelling a running one.
      viewModel.startReconnect()
    }

    override fun onLost(network: Network) {

      AppLog.logInfo(TAG, "LostCellular")

      // Passing the repository's own type skips the type check in onNetworkChanged, so this is
      // handled as a Wi-Fi disconnect that rebuilds the web view.
      viewModel.onNetworkChanged(true, false, viewModel.repository.connection, null)
    }
  }
}
