package ru.drarano.drcu.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.drarano.drcu.ConnectionHelper
import ru.drarano.drcu.R
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.connection.WifiConnection
import ru.drarano.drcu.dialogs.LoginDialog
import ru.drarano.drcu.homeactivity.DeviceIconUpdater
import ru.drarano.drcu.homeactivity.buttons.ButtonProvider
import ru.drarano.drcu.homeactivity.buttons.CancelUpdate
import ru.drarano.drcu.homeactivity.buttons.ChangeNamePassword
import ru.drarano.drcu.homeactivity.buttons.ConnectionStatus
import ru.drarano.drcu.homeactivity.buttons.DetailsAndContinue
import ru.drarano.drcu.homeactivity.buttons.DetailsConnection
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin
import ru.drarano.drcu.homeactivity.buttons.UpdateFirmware
import ru.drarano.drcu.homeactivity.buttons.UpdateState
import ru.drarano.drcu.homeactivity.dialogs.LocationSettingsDialog
import ru.drarano.drcu.homeactivity.dialogs.PermissionRationaleDialog
import ru.drarano.drcu.homeactivity.dialogs.ResetAfterUpdateDialog
import ru.drarano.drcu.homeactivity.dialogs.ResetWarningDialog
import ru.drarano.drcu.homeactivity.dialogs.ServerUnavailableDialog
import ru.drarano.drcu.homeactivity.dialogs.SslErrorDialog
import ru.drarano.drcu.homeactivity.dialogs.WifiDisabledDialog
import ru.drarano.drcu.homeactivity.dialogs.WifiMismatchDialog
import ru.drarano.drcu.homeactivity.fragments.BottomButtonsFragment
import ru.drarano.drcu.homeactivity.fragments.DeviceSettingsFragment
import ru.drarano.drcu.homeactivity.fragments.NavHeaderFragment
import ru.drarano.drcu.homeactivity.mvvm.HomeViewModel
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.prefs.Prefs
import ru.drarano.drcu.update2.UpdateInfo

/**
 * The launcher screen: shows the router the app reaches, its state and the next step, and hands
 * clicks and dialog answers to HomeViewModel.
 */
class HomeActivity : AppCompatActivity(), DeviceSettingsFragment.DeviceSettingsListener,
    NavHeaderFragment.Callback, LocationSettingsDialog.LocationSettingsListener,
    PermissionRationaleDialog.PermissionRationaleListener, ResetAfterUpdateDialog.ResetAfterUpdateListener,
    ResetWarningDialog.ResetWarningListener, ServerUnavailableDialog.ServerUnavailableListener,
    SslErrorDialog.SslErrorListener, WifiDisabledDialog.MobileNetworkListener,
    WifiMismatchDialog.WifiMismatchListener, LoginDialog.LoginListener {

    lateinit var toolbar: Toolbar
    private lateinit var viewModel: HomeViewModel
    private lateinit var iconUpdater: DeviceIconUpdater
    private lateinit var bottomButtons: BottomButtonsFragment
    private lateinit var settings: DeviceSettingsFragment
    private lateinit var navHeader: NavHeaderFragment
    private var state: ButtonProvider? = null
    private var dialog: DialogFragment? = null
    private var accountsMenu: PopupMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_nav_header, NavHeaderFragment())
                .replace(R.id.content_bottom, DeviceSettingsFragment())
                .replace(R.id.fragment_bottom_buttons, BottomButtonsFragment())
                .commitNow()
        }
        navHeader = supportFragmentManager.findFragmentById(R.id.fragment_nav_header) as NavHeaderFragment
        settings = supportFragmentManager.findFragmentById(R.id.content_bottom) as DeviceSettingsFragment
        bottomButtons = supportFragmentManager.findFragmentById(R.id.fragment_bottom_buttons) as BottomButtonsFragment

        iconUpdater = DeviceIconUpdater(this)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { viewModel.onMenuRefresh() }
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
    }

    /**
     * The fragments' views exist from here on, so their buttons and the view model's updates are
     * bound now.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        bottomButtons.setTopClickListener { onTopClick() }
        bottomButtons.setBottomClickListener { onBottomClick() }
        bottomButtons.setRedClickListener { viewModel.cancelConnection() }
        lifecycle.addObserver(viewModel)
        observe()
        viewModel.restoreState(intent.getParcelableExtra<UpdateState>("state"))
        viewModel.resume()
    }

    private fun observe() {
        viewModel.stateLiveData.observe(this) {
            state = it
            iconUpdater.setState(it)
            bottomButtons.applyConfig(it.createButton())
            settings.updateState(it)
        }
        viewModel.browserLiveData.observe(this) { iconUpdater.update(it.deviceInfo, it.overlay) }
        viewModel.deviceLiveData.observe(this) { navHeader.bindData(it.deviceInfo, it.name, it.users) }
        viewModel.messageLiveData.observe(this) { settings.showMessage(it) }
        viewModel.progressLiveData.observe(this) { settings.updatePercent(it) }
        viewModel.clientsLiveData.observe(this) { settings.updateClients(it) }
        viewModel.wifiNetworksLiveData.observe(this) { settings.setWifiNetworks(it ?: emptyList()) }
        viewModel.networkInfoLiveData.observe(this) { settings.updateWanStatus(it) }
        viewModel.reloadLiveData.observe(this) { iconUpdater.setSwipeEnabled(it) }
        viewModel.errorLiveData.observe(this) { showConnectionStatus(it) }
        viewModel.dialogLiveData.observe(this) { navigator ->
            if (navigator == null) {
                dialog?.dismissAllowingStateLoss()
                dialog = null
            } else if (supportFragmentManager.fragments.none { navigator.containsFragment(it) }) {
                dialog = navigator.dialog
                dialog!!.show(supportFragmentManager, DIALOG_TAG)
            }
        }
    }

    private fun showConnectionStatus(status: ConnectionStatus) {
        toolbar.subtitle = listOf(getString(status.textRes), status.description)
            .filter { it.isNotEmpty() }.joinToString(" ")
        toolbar.setLogo(status.iconRes)
    }

    private fun onTopClick() {
        when (val current = state) {
            is UpdateFirmware -> viewModel.showUpdateDialog(current.connectionInfo, current.deviceInfo, current.updateInfo)
            is DetailsConnection, is DetailsAndContinue -> viewModel.showSslErrorDialog()
            is CancelUpdate -> Unit
            is ChangeNamePassword -> LoginDialog.newInstance(current.user?.username).show(supportFragmentManager, LOGIN_TAG)
            is DeviceLogin -> onWebClick(current)
            else -> viewModel.restartAll()
        }
    }

    private fun onBottomClick() {
        when (val current = state) {
            is DetailsAndContinue -> viewModel.restartAll()
            is DeviceLogin -> openConnectionSettings(current.connectionInfo.type)
            else -> openConnectionSettings(Prefs.getCurrentConnection(this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> SettingsActivity.launch(this)
            R.id.menu_about -> SettingsActivity.launchAbout(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun setRefreshing(refreshing: Boolean) {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = refreshing
    }

    /**
     * Opens ConnectionTypeActivity for either type (it shows the saved one checked). Wi-Fi chosen
     * there changes the type; IP changes it and then picks the address on IpAddressActivity, whose
     * answer restarts the connect pass.
     */
    fun openConnectionSettings(type: Connection.ConnectionType?) {
        ConnectionTypeActivity.startForResult(this, REQUEST_CONNECTION_TYPE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CONNECTION_TYPE && resultCode == RESULT_OK && data != null) {
            val type = data.getSerializableExtra("connType") as Connection.ConnectionType
            viewModel.changeConnectionType(type)
            if (type == Connection.ConnectionType.IP_CONNECTION) IpAddressActivity.startForResult(this, REQUEST_IP_ADDRESS)
        } else if ((requestCode == REQUEST_IP_ADDRESS || requestCode == REQUEST_BROWSER) && resultCode == RESULT_OK) {
            viewModel.restartAll()
        } else if (requestCode == REQUEST_DOWNLOAD_FIRMWARE && resultCode == RESULT_OK && data != null) {
            viewModel.showUpdateDialog(data.getParcelableExtra("connection_info")!!,
                data.getParcelableExtra("dev_info")!!, data.getParcelableExtra("update")!!)
        }
    }

    override fun onPause() {
        super.onPause()
        iconUpdater.pauseImageAnimation()
    }

    override fun onResume() {
        super.onResume()
        iconUpdater.resumeImageAnimation()
    }

    override fun onDestroy() {
        iconUpdater.dispose()
        super.onDestroy()
    }

    // DeviceSettingsFragment.DeviceSettingsListener

    override fun onWebClick(deviceState: DeviceLogin) {
        deviceState.user?.let {
            DeviceBrowserActivity.startForResult(this, REQUEST_BROWSER, it, deviceState.deviceInfo, deviceState.connectionInfo)
        }
    }

    override fun onWifiClick(networks: List<WifiNetwork>, deviceState: DeviceLogin) {
        deviceState.user?.let {
            ShareWiFiActivity.start(it, deviceState.deviceInfo, this, deviceState.connectionInfo, networks)
        }
    }

    override fun onClientsClick(deviceState: DeviceLogin, clients: List<Client>) {
        deviceState.user?.let {
            ClientsActivity.start(it, deviceState.deviceInfo, this, deviceState.connectionInfo, ArrayList(clients))
        }
    }

    override fun onUpdateClick(deviceState: DeviceLogin) {
        val update = deviceState.updateInfo
        if (update != null) {
            viewModel.showUpdateDialog(deviceState.connectionInfo, deviceState.deviceInfo, update)
        } else {
            viewModel.restartAll()
        }
    }

    // NavHeaderFragment.Callback

    override fun onExpanded(accounts: List<Credentials>, device: DeviceInfo) {
        accountsMenu = PopupMenu(this, navHeader.requireView().findViewById(R.id.tv_device_user)).apply {
            accounts.forEach { menu.add(it.username) }
            setOnMenuItemClickListener {
                viewModel.menuUserChanged(it.title.toString(), accounts, device)
                true
            }
            show()
        }
    }

    override fun onCollapsed() {
        accountsMenu?.dismiss()
    }

    override fun onLogin(user: Credentials) {
        (state as? ChangeNamePassword)?.let { viewModel.login(it.deviceInfo, user) }
    }

    // Dialog listeners

    override fun onSettings() = Prefs.openLocationSettings(this)

    override fun onOpenSettings() = Prefs.openAppSettings(this)

    override fun onUseIpConnection() = viewModel.switchToIpConnection()

    override fun onRequestPermission() = ActivityCompat.requestPermissions(this,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.restartAll()
    }

    override fun onOpenWifiSettings() = ConnectionHelper.openWifiSettings(this)

    override fun onReset(connection: Connection, device: DeviceInfo, update: UpdateInfo) =
        viewModel.saveConfigAndUpdate(connection, device, update)

    // A dialog's dismiss also reports a cancel after its confirm, so a cancel leaves the screen as it is.
    override fun onResetCancelled() {
    }

    override fun onWifiSelected(connection: WifiConnection, devInfo: DeviceInfo, address: String) =
        DownloadFirmwareActivity.launch(this, devInfo, address, connection, REQUEST_DOWNLOAD_FIRMWARE)

    override fun onMobileNetworkSelected(connection: Connection, info: DeviceInfo) = viewModel.restartAll()

    override fun onContinue() = viewModel.allowHttpsAndReconnect()

    override fun onRetry(connection: Connection, device: DeviceInfo) = viewModel.restartAll()

    override fun onContinue(connection: Connection, device: DeviceInfo) = viewModel.restartAll()

    override fun onCancelled() {
    }

    override fun onConnect(connection: WifiConnection, device: DeviceInfo) =
        viewModel.connectToWiFiOrShowMismatch(connection, device)

    companion object {
        private const val REQUEST_CONNECTION_TYPE = 1
        private const val REQUEST_LOCATION = 2
        private const val REQUEST_IP_ADDRESS = 3
        private const val REQUEST_BROWSER = 4
        private const val REQUEST_DOWNLOAD_FIRMWARE = 5
        private const val DIALOG_TAG = "home_dialog"
        private const val LOGIN_TAG = "login_dialog"
    }
}
