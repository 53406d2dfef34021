/*
 * Shows the router's clients in three sections: Wi-Fi, LAN and unknown connection type. Data comes
 * from a ClientsViewModel scoped to the host activity. onCreate reads the initial list from the
 * "clients" argument, seeds the view model if it holds nothing, and observes its LiveData. Every
 * emission, and the current value in onViewCreated, goes through updateClients, which splits the
 * list, caches the three sublists and shows or hides each section. Swipe-to-refresh asks the view
 * model to reload, and a tap maps the adapter position back to the cached sublist of that section
 * before passing the client to ClientsActivity.
 */
package ru.drarano.drcu.clients.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.R
import ru.drarano.drcu.activities.ClientsActivity
import ru.drarano.drcu.clients.ClientsViewModel
import ru.drarano.drcu.clients.adapter.ClientsAdapter
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.device.RouterException
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.result.ResourceStatus

/**
 * Implements the adapter's click callback and the swipe refresh callback itself. newInstance must
 * be used to create it, because onCreate requires the "clients" argument.
 */
@Suppress("UNCHECKED_CAST")
class ClientsFragment : Fragment(), ClientsAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Replaced with the latest client list on each SUCCESS result.
     */
    private lateinit var clients: List<Client>
    /**
     * These sublists stay null until the first SUCCESS. onItemClick indexes them by adapter
     * position, so they must be the same lists submitted to the adapters.
     */
    private var wifiClients: ArrayList<Client>? = null
    private var lanClients: ArrayList<Client>? = null
    private var unknownClients: ArrayList<Client>? = null
    /**
     * The view model uses the activity's store, so its LiveData outlives a recreated fragment.
     */
    private val viewModel: ClientsViewModel by createViewModelLazy(ClientsViewModel::class, {requireActivity().viewModelStore}, {requireActivity().defaultViewModelProviderFactory})

    companion object Factory {
        fun newInstance(clients: ArrayList<Client>): ClientsFragment {
            with(ClientsFragment()) {
                arguments = Bundle().apply { putParcelableArrayList("clients", clients) }
                return this
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // The !! makes a missing "clients" argument fail here.
        clients = arguments?.getParcelableArrayList<Client>("clients")!!
        // Seeds the view model before observing, so the first emission and the value read in
        // onViewCreated reflect the passed list; a recreated fragment keeps the list it holds.
        if (viewModel.clientsLiveData.value == null) viewModel.publishClients(clients)
        // LiveData delivers only while the fragment is at least started, which comes after
        // onViewCreated, so updateClients can call requireView.
        viewModel.clientsLiveData.observe(this) { updateClients(it) }
    }

    private fun setSectionVisible(recycler: RecyclerView, title: TextView, isVisible: Boolean) {
        recycler.visibility = if (isVisible) View.VISIBLE else View.GONE
        title.visibility = if (!isVisible) View.GONE else View.VISIBLE
    }


    /**
     * Visibility depends on AppUtils.isEmpty.
     */
    private fun showSection(
            items: ArrayList<Client>,
            connectionType: ClientsAdapter.ConnectionType,
            recycler: RecyclerView,
            title: TextView
    ) {
        if (!AppUtils.isEmpty(items)) {
            setSectionVisible(recycler, title, true)
            // The adapter and layout manager are created once per RecyclerView, and later updates
            // only submit a new list to the existing adapter.
            if (recycler.adapter == null) {
                with(recycler) {
                    layoutManager = LinearLayoutManager(requireContext())
                    adapter = ClientsAdapter(connectionType, this@ClientsFragment)
                }
            }
            (recycler.adapter as ClientsAdapter).submitList(items)
        } else {
            setSectionVisible(recycler, title, false)
        }
    }

    private fun updateClients(clientRes : Resource<*>) {
        // The refresh spinner is cleared for every status, including errors.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

        when (clientRes.status) {
            ResourceStatus.SUCCESS -> {
                clients = clientRes.data as List<Client>
                // Each client lands in the section of its type. For example, two Wi-Fi clients and
                // one LAN client give a Wi-Fi list of 2, a LAN list of 1, and a hidden unknown
                // section.
                val wifi = ClientsAdapter.filterByConnectionType(clients, ClientsAdapter.ConnectionType.WiFi)
                wifiClients = wifi
                val lan = ClientsAdapter.filterByConnectionType(clients, ClientsAdapter.ConnectionType.LAN)
                lanClients = lan
                val unknown = ClientsAdapter.filterByConnectionType(clients, ClientsAdapter.ConnectionType.UNKNOWN)
                unknownClients = unknown

                with(requireView()) {
                    showSection(
                            wifi,
                            ClientsAdapter.ConnectionType.WiFi,
                            findViewById(R.id.wifi_clients_RV),
                            findViewById(R.id.wifi_clients_title)
                    )

                    showSection(
                            lan,
                            ClientsAdapter.ConnectionType.LAN,
                            findViewById(R.id.lan_clients_RV),
                            findViewById(R.id.lan_clients_title)
                    )

                    showSection(
                            unknown,
                            ClientsAdapter.ConnectionType.UNKNOWN,
                            findViewById(R.id.unknown_clients_RV),
                            findViewById(R.id.unknown_clients_title)
                    )
                }
            }
            ResourceStatus.ERROR -> {
                // On ERROR the payload is expected to be a RouterException rather than a client
                // list.
                val err = clientRes.data as RouterException
                Toast.makeText(activity, err.getErrorMessage(requireContext()), Toast.LENGTH_LONG).show()
                // After an error the toast is shown and the whole activity is closed, not just
                // this fragment.
                requireActivity().finish()
            }
            else -> { }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val viewOfLayout = inflater.inflate(R.layout.fragment_clients, container, false)
        // The host must be a ClientsActivity with a support action bar, or the cast or the !!
        // throws.
        with (requireActivity() as ClientsActivity) { supportActionBar!!.setTitle(R.string.clients )}
        return viewOfLayout
    }

    /**
     * The new result comes back through the observer registered in onCreate, which also stops the
     * spinner.
     */
    override fun onRefresh() {
        viewModel.onRefresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)) {
            setColorSchemeResources(R.color.colorPrimary)
            setOnRefreshListener(this@ClientsFragment)
        }
        // onCreate seeds the LiveData whenever it is empty, so the value is non-null here.
        val clientRes = viewModel.clientsLiveData.value!!
        updateClients(clientRes)
    }

    /**
     * pos is relative to the tapped section. For example, position 1 in the LAN section resolves
     * to lanClients[1], not clients[1].
     */
    override fun onItemClick(pos: Int, connType : ClientsAdapter.ConnectionType) {
        val client = when (connType) {
            ClientsAdapter.ConnectionType.WiFi -> { wifiClients!![pos] }
            ClientsAdapter.ConnectionType.LAN -> { lanClients!![pos] }
            ClientsAdapter.ConnectionType.UNKNOWN -> { unknownClients!![pos] }
        }
        with (requireActivity() as ClientsActivity) { showClientDetails(client) }
    }
}
