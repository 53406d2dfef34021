/*
 * Fragment that lists the Wi-Fi networks passed in its arguments as two sections, split by
 * NetworkAdapter.filterByFlag, each with a header and a RecyclerView. The list is seeded into an
 * activity-scoped ShareWifiViewModel, so the fragment and its host activity observe the same
 * networks value. Every update goes through handleResult: an ERROR shows a toast and finishes the
 * activity, and any other status rebuilds both section lists and redraws them. A tap maps the
 * adapter position back into the matching section list and passes that network to
 * ShareWiFiActivity.
 */
package ru.drarano.drcu.sharewifi.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.R
import ru.drarano.drcu.activities.ShareWiFiActivity
import ru.drarano.drcu.device.RouterException
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.result.ResourceStatus
import ru.drarano.drcu.sharewifi.ShareWifiViewModel
import ru.drarano.drcu.sharewifi.list.NetworkAdapter

class WiFiNetworksFragment :
    Fragment(),
    NetworkAdapter.OnItemClickListener {

    /**
     * Holds the latest list handled, the arguments list until the first view model update; the two
     * lists below are derived from it and must stay in step with what the adapters show.
     */
    private lateinit var wiFiNetworks: List<WifiNetwork>
    private lateinit var wiFi24GhzNetworks: ArrayList<WifiNetwork>
    private lateinit var wifi5GhzNetworks: ArrayList<WifiNetwork>

    companion object {

        // The list is stored under "wifi_networks", the same key onCreate reads back, so the two
        // must match.
        fun newInstance(wiFiNetworks: ArrayList<WifiNetwork>) =
            WiFiNetworksFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("wifi_networks", wiFiNetworks)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The !! throws if the fragment was created without the "wifi_networks" argument, for
        // example when newInstance was bypassed.
        wiFiNetworks = arguments?.getParcelableArrayList<WifiNetwork>("wifi_networks")!!
        val viewModel: ShareWifiViewModel =
            ViewModelProviders.of(requireActivity()).get(ShareWifiViewModel::class.java)
        // The list is seeded only when the view model has no value yet, so a recreated fragment
        // keeps whatever the activity-scoped model published later.
        if (viewModel.networks.value == null) viewModel.publishNetworks(wiFiNetworks)
        viewModel.networks.observe(
            this
        ) { networks: Resource<Any> -> handleResult(networks) }
    }

    private fun handleResult(networks: Resource<Any>) {
        // On ERROR the data is expected to be a RouterException. Showing the message then closes
        // the whole activity.
        if (networks.status === ResourceStatus.ERROR) {
            Toast.makeText(
                activity,
                (networks.data as RouterException).getErrorMessage(requireContext()),
                Toast.LENGTH_LONG
            ).show()
            requireActivity().finish()
        } else {
            // Any non-ERROR status is treated as a list of networks; this cast is unchecked.
            wiFiNetworks = networks.data as List<WifiNetwork>
            // false yields the 2.4 GHz section and true the 5 GHz section, matching the is5Ghz
            // flag that onItemClick receives.
            wiFi24GhzNetworks = NetworkAdapter.filterByFlag(wiFiNetworks, false)
            wifi5GhzNetworks = NetworkAdapter.filterByFlag(wiFiNetworks, true)
            showNetworks(
                wiFi24GhzNetworks,
                requireView().findViewById(R.id.wifi_2_4ghz_RV),
                requireView().findViewById(R.id.wifi_2_4ghz_title)
            )
            showNetworks(
                wifi5GhzNetworks,
                requireView().findViewById(R.id.wifi_5ghz_RV),
                requireView().findViewById(R.id.wifi_5ghz_title)
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wi_fi_networks, container, false)
        val actionBar = (requireActivity() as ShareWiFiActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.share_wi_fi)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first render uses the stored list directly, since the view now exists for the
        // findViewById calls inside handleResult.
        handleResult(Resource.success(wiFiNetworks))
    }

    private fun showNetworks(
        networks: ArrayList<WifiNetwork>,
        rvNetworksList: RecyclerView,
        tvHeader: TextView
    ) {
        // An empty section is hidden as a whole: if no network lands in the 5 GHz list, its header
        // and list both become GONE while the 2.4 GHz section still shows.
        if (!AppUtils.isEmpty(networks)) {
            setSectionVisible(rvNetworksList, tvHeader, true)
            // The adapter and layout manager are created once per RecyclerView; later updates only
            // submit a new list to the same adapter.
            if (rvNetworksList.adapter == null) {
                val networkAdapter = NetworkAdapter(this@WiFiNetworksFragment)
                rvNetworksList.layoutManager = LinearLayoutManager(requireContext())
                rvNetworksList.adapter = networkAdapter
            }
            (rvNetworksList.adapter as NetworkAdapter).submitList(networks)
        } else {
            setSectionVisible(rvNetworksList, tvHeader, false)
        }
    }

    private fun setSectionVisible(
        rvNetworksList: RecyclerView,
        tvHeader: TextView,
        visibility: Boolean
    ) {
        rvNetworksList.visibility = if (visibility) View.VISIBLE else View.GONE
        tvHeader.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    /**
     * position indexes the section list most recently submitted to that adapter, so it stays valid
     * only while the lists are rebuilt together with submitList.
     */
    override fun onItemClick(position: Int, is5Ghz: Boolean) {
        val selectedNetwork: WifiNetwork
        selectedNetwork = if (is5Ghz) {
            wifi5GhzNetworks[position]
        } else {
            wiFi24GhzNetworks[position]
        }
        (requireActivity() as ShareWiFiActivity).onNetworkSelected(selectedNetwork)
    }
}
