/*
 * Shows a settings panel for a connected device, with a web tile, a clients tile, a Wi-Fi tile, a
 * firmware update row, WAN status and a message line, and forwards taps to the host through
 * DeviceSettingsListener. The host pushes data in through the public methods. updateState sets or
 * clears the DeviceLogin, updatePercent drives the web tile, and updateClients and setWifiNetworks
 * store the lists that the click handlers later pass on. Fields survive activity recreation
 * because the instance is retained, and onViewCreated reapplies the web tile from the saved
 * progress. Most updates call requireView, so they must run while the view exists.
 */
package ru.drarano.drcu.homeactivity.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.R
import ru.drarano.drcu.activities.HomeActivity
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.homeactivity.buttons.ButtonProvider
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin
import ru.drarano.drcu.model.NetInfo
import ru.drarano.drcu.model.WifiNetwork

class DeviceSettingsFragment : Fragment() {
    
    /**
     * Assigned in onAttach from the host context; every tap handler forwards through it.
     */
    private lateinit var listener: DeviceSettingsListener
    
    /**
     * Assigned only when updateState receives a DeviceLogin, so a tap that reads it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceState: DeviceLogin
    /**
     * Web loading percentage. Because the instance is retained, it outlives the view, and
     * onViewCreated uses it to restore the web tile.
     */
    private var progress: Int = 0
    /**
     * Null until updateClients runs, and set back to null when updateState gets a state that is
     * not a login.
     */
    private var clients: List<Client>? = null
    private lateinit var wifiNetworks: List<WifiNetwork>
    
    /**
     * Only exactly 100 counts as done, so 99 or 101 both leave the web tap disabled.
     */
    private val isProgressDone: Boolean
        get() = progress == 100
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here surfaces a host that does not implement the listener at attach time instead
        // of on the first tap.
        if (context is DeviceSettingsListener) {
            listener = context
        } else {
            throw IllegalStateException(
                "must implement DeviceSettingsListener")
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps progress, clients and the device state across configuration changes, while the
        // view is still rebuilt each time.
        retainInstance = true
    }
    
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.content_bottom, container, false)
        setupClickListeners(view)
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Right after creation progress is 0, so the spinner shows and the tile is grey until
        // updatePercent reports 100.
        setWebLoading(progress != 100)
    }
    
    private fun setupClickListeners(view: View) {
        val service = view.findViewById<Button>(R.id.button_service)
        // The safe call skips wiring when the layout has no service button; the tap casts the
        // activity to HomeActivity, which throws for any other host.
        service?.setOnClickListener {
            val activity = requireActivity() as HomeActivity
            activity.openConnectionSettings(deviceState.connectionInfo.type)
        }
        
        view.findViewById<RelativeLayout>(R.id.web_container).setOnClickListener {
            if (isProgressDone) {
                listener.onWebClick(deviceState)
            }
        }
        
        view.findViewById<RelativeLayout>(R.id.update_container)
            .setOnClickListener {
                listener.onUpdateClick(deviceState)
            }
        
        view.findViewById<RelativeLayout>(R.id.clients_container)
            .setOnClickListener {
                // The list is passed on only when AppUtils.isEmpty reports it non-empty, which the
                // following !! relies on.
                if (!AppUtils.isEmpty(clients)) {
                    listener.onClientsClick(deviceState, clients!!)
                }
            }
        
        view.findViewById<RelativeLayout>(R.id.wifi_container)
            .setOnClickListener {
                // Requires setWifiNetworks to have run first, otherwise the lateinit read throws.
                listener.onWifiClick(wifiNetworks, deviceState)
            }
    }
    
    /**
     * Stores the list and switches the clients tile between an error icon and a count. For
     * example, three clients show "3" with a blue icon and black label. Both branches hide the
     * spinner that updateState shows when the login is lost.
     */
    fun updateClients(clients: List<Client>?) {
        this.clients = clients
        val colorId: Int
        val colorText: Int
        if (AppUtils.isEmpty(clients)) {
            this.requireView()
                .findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.client_count_text).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.client_error_icon).visibility = View.VISIBLE
            colorId = R.color.settings_grey
            colorText = R.color.settings_grey
        }
        else {
            requireView().findViewById<TextView>(R.id.client_count_text).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.client_error_icon).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.client_count_text).text = clients!!.size.toString()
    
            colorId = R.color.blue
            colorText = android.R.color.black
        }
        // The colours chosen in either branch are applied once here to the label and to the icon
        // background tint.
        requireView().findViewById<TextView>(R.id.clients_text).setTextColor(
            ContextCompat.getColor(requireActivity(), colorText))
        val clientImageIcon = requireView().findViewById<ImageView>(R.id.client_image)
        clientImageIcon.background.setTint(ContextCompat.getColor(requireActivity(), colorId))
    }
    
    /**
     * The tile is updated before progress is stored. A value of 100 turns it blue and enables the
     * web tap, and any other value shows the spinner.
     */
    fun updatePercent(percent: Int) {
        AppLog.logVerbose("DeviceSettings", "percents $percent")
        setWebLoading(percent != 100)
        this.progress = percent
    }
    
    /**
     * Used by updateState when the device is no longer logged in, greying the web tile until
     * loading restarts.
     */
    fun resetProgress() {
        this.progress = 0
        setWebLoading(true)
    }
    
    /**
     * A DeviceLogin becomes the current state and fills the device info block. Any other
     * ButtonProvider clears progress and clients, hides the info block and puts the clients tile
     * back to a spinner with grey colours.
     */
    fun updateState(state: ButtonProvider) {
        val colorId: Int = R.color.settings_grey
        val colorText: Int = R.color.settings_grey
        if (state is DeviceLogin) {
            this.deviceState = state
            this.requireView().findViewById<LinearLayout>(R.id.device_info).visibility = View.VISIBLE
            updateDeviceInfo()
        }
        else {
            resetProgress()
            clients = null
            this.requireView().findViewById<LinearLayout>(R.id.device_info).visibility = View.GONE
    
            this.requireView()
                .findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.client_count_text).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.client_error_icon).visibility = View.GONE
    
            requireView().findViewById<TextView>(R.id.clients_text).setTextColor(ContextCompat.getColor(requireActivity(), colorText))
            val clientImageIcon = this.requireView().findViewById<ImageView>(R.id.client_image)
            clientImageIcon.background.setTint(ContextCompat.getColor(requireActivity(), colorId))
        }
    }
    
    private fun updateDeviceInfo() {
        // The !! throws if resolve returns null for the current connection info.
        this.requireView()
            .findViewById<TextView>(R.id.device_ip).text = deviceState.connectionInfo.resolve(requireActivity())!!.host
        // The WAN status comes from the login's network info, and a null value hides both WAN rows.
        updateWanStatus(deviceState.netInfo)
    
        this.requireView()
            .findViewById<TextView>(R.id.firmware_ver).text = deviceState.deviceInfo.version
        // Runs after the firmware version is set so the update row matches the same deviceState.
        updateFirmwareStatus()
    }
    
    /**
     * Must be called before the Wi-Fi tile is tapped.
     */
    fun setWifiNetworks(wifiNetworks: List<WifiNetwork>) {
        this.wifiNetworks = wifiNetworks
    }
    
    private fun updateFirmwareStatus() {
        // The update row and its tap target are visible only while the login carries update
        // information.
        if (deviceState.updateInfo != null) {
            this.requireView()
                .findViewById<RelativeLayout>(R.id.update_container).visibility = View.VISIBLE
            this.requireView()
                .findViewById<TextView>(R.id.update_ver).text = deviceState.updateInfo?.version
        }
        else {
            this.requireView()
                .findViewById<RelativeLayout>(R.id.update_container).visibility = View.GONE
        }
    }
    
    /**
     * Loading shows the web spinner and greys the icon tint and label. Done hides the spinner,
     * tints the icon blue and turns the label black.
     */
    private fun setWebLoading(isLoading: Boolean) {
        val colorId: Int
        val colorText: Int
        val visibility: Int
        if (isLoading) {
            visibility = View.VISIBLE
            colorId = R.color.settings_grey
            colorText = R.color.settings_grey
        }
        else {
            visibility = View.GONE
            colorId = R.color.blue
            colorText = android.R.color.black
        }
        this.requireView()
            .findViewById<ProgressBar>(R.id.web_progress_bar).visibility = visibility
        val webImage = this.requireView().findViewById<ImageView>(R.id.web_image)
        webImage.background.setTint(ContextCompat.getColor(requireActivity(), colorId))
        
        requireView().findViewById<TextView>(R.id.web_text)
            .setTextColor(ContextCompat.getColor(requireActivity(), colorText))
    }
    
    fun showMessage(message: String?) {
        val messageText = this.requireView().findViewById<TextView>(R.id.message_text)
        messageText.text = message
        // Both null and an empty string hide the line, so either one clears a previous message.
        messageText.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
    
    /**
     * A null netInfo hides both WAN rows through requireView, which throws if the view is already
     * gone.
     */
    fun updateWanStatus(netInfo: NetInfo?) {
        if (netInfo == null) {
            requireView().findViewById<TextView>(R.id.wan_ipv4_title_text_view).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.wan_ipv4_text_view).visibility = View.GONE
            return
        }
        // The view may already be gone here; then nothing is updated
        val wanText = view?.findViewById<TextView>(R.id.wan_ipv4_title_text_view)
        val wan = view?.findViewById<TextView>(R.id.wan_ipv4_text_view) ?: return
        val statusText = netInfo.status
        wanText?.visibility = View.VISIBLE
        wan.visibility = View.VISIBLE
        // Status strings are matched exactly. Any other value leaves both rows visible with
        // whatever text and colour they already had.
        when (statusText) {
            "Disconnected" -> {
                wan.text = getString(R.string.wan_status_disconnected)
                wan.setTextColor(ContextCompat.getColor(requireActivity(), R.color.red))
            }
            "CableDisconnected" -> {
                wan.text = getString(R.string.wan_status_cable_disconnected)
                wan.setTextColor(ContextCompat.getColor(requireActivity(), R.color.red))
            }
            "Connected" -> {
                wan.text = getString(R.string.wan_status_connected)
                wan.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.holo_green_light))
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    /**
     * The host activity must implement this, as enforced in onAttach. Each callback receives the
     * current DeviceLogin along with any list the tap needs.
     */
    interface DeviceSettingsListener {
        fun onWebClick(deviceState: DeviceLogin)
        
        fun onWifiClick(networks: List<WifiNetwork>,
                        deviceState: DeviceLogin)
        
        fun onClientsClick(deviceState: DeviceLogin, clients: List<Client>)
        
        fun onUpdateClick(deviceState: DeviceLogin)
    }
}
