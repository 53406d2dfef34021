/*
 * Shows the details of one network client, passed in as a Parcelable argument, and keeps them
 * current through the view model shared with the host activity. Two observers feed the screen.
 * clientsObserver receives the full client list, finds the matching entry by MAC address and
 * redraws it. clientViewStateObserver follows an access change (block or allow) started by the
 * button: it shows a progress indicator and locks back navigation while the request runs. The
 * client must be read in onCreate before anything uses it, and the loading flag is saved so that a
 * recreation during a request brings the progress state back.
 */
package ru.drarano.drcu.clients.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.R
import ru.drarano.drcu.activities.ClientsActivity
import ru.drarano.drcu.clients.ClientsViewModel
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.device.RouterException
import ru.drarano.drcu.result.DataSize
import ru.drarano.drcu.result.DurationFormatter
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.result.ResourceStatus

class ClientDetailsFragment : Fragment() {
    /**
     * activityViewModels gives the same ClientsViewModel instance as the host activity, so list
     * updates and access-change results arrive from there.
     */
    private val viewModel: ClientsViewModel by activityViewModels()
    /**
     * Set by readClient in onCreate. Reading it before then, or when the arguments are null,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var client: Client
    /**
     * Mirrors whether the progress indicator is showing. onSaveInstanceState stores it as
     * "is_loading".
     */
    private var isLoading = false
    /**
     * False while an access change is in progress, so list updates do not redraw over the progress
     * view. Only blockBackButton changes it.
     */
    private var canShowClient = true

    private fun changeVisibility(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The cast assumes the host is ClientsActivity. Any other host throws ClassCastException.
     */
    private fun blockBackButton(blocked: Boolean) {
        (activity as ClientsActivity).setBackLocked(blocked)
        canShowClient = !blocked
    }

    private fun readClient() {
        arguments?.let {
            // The "client" key is the one written by newInstance. A missing value throws here
            // because of !!.
            client = it.getParcelable("client")!!
        }
    }

    private val clientsObserver = Observer<Resource<Any?>> { resource ->
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                if (canShowClient) {
                    // Unchecked cast: a SUCCESS resource on this LiveData is expected to carry a
                    // List<Client>.
                    val clients: List<Client> = resource.data as List<Client>
                    var updatedClient: Client? = null
                    for (aclient: Client in clients) {
                        // The match ignores case, so a stored "AA:BB:CC:DD:EE:FF" matches
                        // "aa:bb:cc:dd:ee:ff" in the list.
                        if (aclient.macAddress.equals(other = client.macAddress, ignoreCase = true)) {
                            updatedClient = aclient
                            break
                        }
                    }
                    // client is no longer in the list: show the stored one as disconnected
                    if (updatedClient == null) {
                        updatedClient = client
                        // This mutates the stored client field itself, not a copy, so later
                        // renders of that object also show it as disconnected.
                        updatedClient.isConnected = false
                    }
                    showClient(client = updatedClient)
                }
            }
            ResourceStatus.ERROR -> {
                // An error on the list LiveData carries a RouterException. Its message is shown
                // and the whole activity is closed.
                Toast.makeText(
                    /* context = */ activity,
                    /* text = */ (resource.data as RouterException).getErrorMessage(requireContext()
                    ),
                    /* duration = */ Toast.LENGTH_LONG
                ).show()
                requireActivity().finish()
            }
            // Loading and unknown states leave the current screen unchanged.
            ResourceStatus.LOADING -> {}
            ResourceStatus.UNKNOWN -> {}
        }
    }
    /**
     * Set once in onCreate from AppUtils.matchesWlanMac on the client's MAC. When true, showClient
     * hides the blocking button.
     */
    private var blockingUnavailable = false

    /**
     * Toggles the IP address and connection type rows together. Disconnected wireless clients have
     * them hidden.
     */
    private fun hideAddresses(hide: Boolean) { // hide or show
        val view = requireView()
        changeVisibility(
            view.findViewById(R.id.ipAddress_title),
            visible = !hide
        )
        changeVisibility(
            view.findViewById(R.id.ipAddress_value),
            visible = !hide
        )
        changeVisibility(
            view.findViewById(R.id.connectionType_title),
            visible = !hide
        )
        changeVisibility(
            view.findViewById(R.id.connectionType_value),
            visible = !hide
        )
    }

    /**
     * Only fills text. Which rows are visible is decided by the callers.
     */
    private fun initClientView(client: Client) {
        val view = requireView()
        (view.findViewById<View>(R.id.macAddress_value) as TextView).setText(client.macAddress)
        (view.findViewById<View>(R.id.ipAddress_value) as TextView).setText(client.ipAddress)
        (view.findViewById<View>(R.id.networkName_value) as TextView).setText(client.networkName)
        (view.findViewById<View>(R.id.connectionType_value) as TextView).setText(client.connectionType)
    }

    /**
     * Connection time, signal level and rx/tx rows move as a group. The signal icon is handled
     * separately by showClient.
     */
    private fun showSignalLevelFields(show: Boolean) {
        val view = requireView()
        changeVisibility(view.findViewById(R.id.connectionTime_title), show)
        changeVisibility(view.findViewById(R.id.connectionTime_value), show)
        changeVisibility(view.findViewById(R.id.signalLevel_title), show)
        changeVisibility(view.findViewById(R.id.signalLevel_value), show)
        changeVisibility(view.findViewById(R.id.rx_tx_title), show)
        changeVisibility(view.findViewById(R.id.rx_tx_value), show)
    }

    /**
     * show=false does not bring the blocking button back. Its visibility is set at the end of
     * showClient.
     */
    private fun showProgress(show: Boolean) {
        isLoading = show
        val view = requireView()
        if (show) {
            view.findViewById<View>(R.id.client_details_indicator).visibility = View.VISIBLE
            view.findViewById<View>(R.id.client_details_include).visibility = View.GONE
            view.findViewById<View>(R.id.blocking_button).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.client_details_indicator).visibility = View.GONE
            view.findViewById<View>(R.id.client_details_include).visibility = View.VISIBLE
        }
    }

    /**
     * Observes the LiveData from createCurrentClientLiveData, which reports the state of the
     * access change requested by the button.
     */
    private val clientViewStateObserver = Observer<Resource<Any?>> { resource ->
        when (resource.status) {
            ResourceStatus.LOADING -> {
                blockBackButton(blocked = true)
                showProgress(show = true)
            }
            ResourceStatus.SUCCESS -> {
                val view = requireView()
                val button = view.findViewById<Button>(R.id.blocking_button)
                // The label follows the returned client. A blocked client gets "allow access", an
                // unblocked one gets "deny access".
                val clientResult = resource.data as Client
                button.text = button.resources.getString(
                        if (clientResult.isBlocked) R.string.allow_access
                        else R.string.deny_access
                )
                showProgress(show = false)
                // Unlocking also sets canShowClient to true, so the next list update redraws the
                // client.
                blockBackButton(blocked = false)
            }
            ResourceStatus.ERROR -> {
                // Only errors whose message contains "connection error" close the activity. Other
                // errors leave it open after the toast.
                blockBackButton(blocked = false)
                val error = resource.data as RouterException
                Toast.makeText(
                        activity, error.getErrorMessage(requireContext()), Toast.LENGTH_LONG
                ).show()
                if (error.message.orEmpty().contains("connection error")) {
                    requireActivity().finish()
                }
            }
            ResourceStatus.UNKNOWN -> {}
        }
    }
    /**
     * There are three layouts: LAN, disconnected wireless and connected wireless. Rows are reused
     * with changed titles instead of separate views.
     */
    private fun showClient(client: Client) {
        initClientView(client)
        hideAddresses(hide = false)
        showProgress(show = false)
        val view = requireView()
        val connectionTimeString = DurationFormatter.formatDuration(requireContext(), client.connectionTime)

        // For LAN the network name row is retitled as the port number, and the connection time row
        // shows connected or disconnected status.
        if (client.connectionType == "LAN") {
            changeVisibility(view.findViewById(R.id.signalLevel_title), visible = false)
            changeVisibility(view.findViewById(R.id.signalLevel_value), visible = false)
            changeVisibility(view.findViewById(R.id.rx_tx_title), visible = false)
            changeVisibility(view.findViewById(R.id.rx_tx_value), visible = false)
            changeVisibility(
                view.findViewById(R.id.signalLevel_lImage),
                visible = false
            )
            (view.findViewById<View>(R.id.networkName_title) as TextView).text = resources.getString(
                    R.string.port_number
            )
            (view.findViewById<View>(R.id.connectionTime_title) as TextView).text = resources.getString(
                    R.string.status
            )
            (view.findViewById<View>(R.id.connectionTime_value) as TextView).text = resources.getString(
                    if (client.isConnected) R.string.wan_status_connected
                    else R.string.wan_status_disconnected
            )
        } else {
            // A disconnected wireless client uses the network name row for its status, blocked or
            // disconnected, and hides the address rows.
            if (!client.isConnected) {
                showSignalLevelFields(show = false)
                changeVisibility(
                    view.findViewById(R.id.signalLevel_lImage),
                    visible = false
                )
                (view.findViewById<View>(R.id.networkName_title) as TextView).text = resources.getString(R.string.status)
                (view.findViewById<View>(R.id.networkName_value) as TextView).text = resources.getString(
                        if (client.isBlocked) R.string.blocked
                        else R.string.wan_status_disconnected
                )
                hideAddresses(hide = true)
            } else {
                // For a connected wireless client the network name title is restored, because an
                // earlier disconnected render may have replaced it with "status".
                showSignalLevelFields(show = true)
                (view.findViewById<View>(R.id.networkName_title) as TextView).text = resources.getString(
                        R.string.networkName
                )
                (view.findViewById<View>(R.id.connectionTime_value) as TextView).text = connectionTimeString
                (view.findViewById<View>(R.id.signalLevel_value) as TextView).text =
                        "${client.signalLevel}%"

                val imageView = view.findViewById<ImageView>(R.id.signalLevel_lImage)
                changeVisibility(imageView, visible = true)
                // The percentage is bucketed by integer division by 20. For example, 73 gives 3
                // (ic_wifi_3), 19 gives 0, and 100 gives 5, which is clamped to 4. Values of 120
                // or more match no branch and leave the icon as it was. A null level throws
                // because of !!.
                var signalLevel = client.signalLevel!! / 20
                if (signalLevel == 5) signalLevel = 4
                when(signalLevel) {
                    0 -> imageView.setImageResource(R.drawable.ic_wifi_0)
                    1 -> imageView.setImageResource(R.drawable.ic_wifi_1)
                    2 -> imageView.setImageResource(R.drawable.ic_wifi_2)
                    3 -> imageView.setImageResource(R.drawable.ic_wifi_3)
                    4 -> imageView.setImageResource(R.drawable.ic_wifi_4)
                }
                (view.findViewById<View>(R.id.rx_tx_value) as TextView).text = DataSize.formatRange(
                        resources, client.receivedBytes, client.transmittedBytes
                )
            }
        }
        // The button is shown only when blockingUnavailable is false, and its label is set from
        // the client's current blocked flag.
        if (!blockingUnavailable) { // can show blocking button
            val button = view.findViewById<Button>(R.id.blocking_button)
            changeVisibility(button, visible = true)
            button.text = button.resources.getString(
                    if (client.isBlocked) R.string.allow_access else R.string.deny_access
            )
            button.setOnClickListener {
                // Captures the client being shown, which may be the refreshed list entry. The
                // outcome arrives through clientViewStateObserver.
                viewModel.changeAccessibility(client = client)
            }
        } else {
            changeVisibility(
                view.findViewById<Button>(R.id.blocking_button),
                visible = false
            )
        }
    }

    /**
     * readClient must run before matchesWlanMac reads client. Both observers are bound to the
     * fragment lifecycle, so they stay registered until the fragment is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readClient()
        blockingUnavailable = AppUtils.matchesWlanMac(client.macAddress)
        viewModel.clientsLiveData.observe(this, clientsObserver)
        viewModel.createCurrentClientLiveData().observe(this, clientViewStateObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_client_details, container, false)
        // The title falls back to the MAC address when the host name is null or blank.
        val actionBar: ActionBar = (requireActivity() as ClientsActivity).getSupportActionBar()!!
        val hostName: String = client.hostName.orEmpty()
        actionBar.setTitle(
            if (!hostName.isBlank()) hostName
            else client.macAddress
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment was saved mid-request, LOADING is replayed so that the progress view and
        // back lock return. Otherwise the stored client is drawn at once, before any list update
        // arrives.
        if (
            savedInstanceState?.getBoolean("is_loading") == true
        ) {
            clientViewStateObserver.onChanged(
                Resource.loading()
            )
        } else {
            showClient(client = client)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated after recreation.
        outState.putBoolean("is_loading", isLoading)
    }

    companion object {
        /**
         * Stores the client under "client", the key readClient expects.
         */
        fun newInstance(client: Client): ClientDetailsFragment {
            val fragment = ClientDetailsFragment()
            val args = Bundle()
            args.putParcelable("client", client)
            fragment.arguments = args
            return fragment
        }
    }
}
