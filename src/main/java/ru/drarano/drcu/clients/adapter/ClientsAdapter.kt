/*
 * Shows router clients of one connection type as rows in a RecyclerView. The type is fixed for
 * each adapter instance and decides the row icon and whether traffic rates appear.
 * filterByConnectionType picks the matching clients out of a full list before it is submitted.
 * Each row passes a tap to the listener given at construction, with the position and the client's
 * own type. DiffUtil compares clients through ClientDiffCallback, so only rows it reports as
 * changed are rebound.
 */
package ru.drarano.drcu.clients.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.drarano.drcu.R
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.result.DataSize

class ClientsAdapter(
    private val connType: ConnectionType,
    private val onItemClickListener: OnItemClickListener
) : ListAdapter<Client, ClientsAdapter.ClientViewHolder>(ClientDiffCallback()) {

    /**
     * The names must match the strings in Client.connectionType exactly. Filtering compares
     * against name, and onClick uses valueOf, which throws for any other string.
     */
    enum class ConnectionType {
        WiFi, LAN, UNKNOWN
    }

    companion object {
        /**
         * A null list gives an empty ArrayList. For example, LAN keeps only clients whose
         * connectionType is "LAN".
         */
        fun filterByConnectionType(list: List<Client>?, connType: ConnectionType): ArrayList<Client> {
            return list?.filter { it.connectionType == connType.name }
                ?.toCollection(ArrayList()) ?: ArrayList()
        }
    }

    inner class ClientViewHolder(itemView: View, private val onItemClickListener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val connectionTypeImage: ImageView = itemView.findViewById(R.id.connection_type_image)
        val blockedImage: ImageView = itemView.findViewById(R.id.blocked_image)
        val clientName: TextView = itemView.findViewById(R.id.client_name)
        val clientIpAddress: TextView = itemView.findViewById(R.id.client_ip_address)
        val trafficDetails: View = itemView.findViewById(R.id.trafic_details)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A tap while the list is being updated has no position and is ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The type passed is the tapped client's own, parsed from its string, not the
            // adapter's type.
            onItemClickListener.onItemClick(
                adapterPosition,
                ConnectionType.valueOf(getItem(adapterPosition).connectionType)
            )
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, connType: ConnectionType)
    }

    override fun onBindViewHolder(holder: ClientViewHolder, position: Int) {
        val client: Client = getItem(position)
        // The MAC address is shown in place of a host name that is null or empty.
        holder.clientName.text =
            if (client.hostName == null || client.hostName == "") client.macAddress else client.hostName
        holder.clientIpAddress.text = client.ipAddress
        val blockedImage = holder.blockedImage

        if (client.isBlocked) {
            blockedImage.setImageResource(R.drawable.ic_block)
            // A blocked client shows the blocked text where its IP address would be.
            holder.clientIpAddress.text = blockedImage.resources.getString(R.string.blocked)
        } else {
            // Resource 0 clears the icon, so a recycled row that last showed a blocked client does
            // not keep the block icon.
            blockedImage.setImageResource(0)
        }
        val trafficDetails = holder.trafficDetails

        // The adapter's type decides this, not the client's. Rates appear only for unblocked
        // clients in a WiFi list, formatted by DataSize from the received and transmitted byte
        // counts.
        if (client.isBlocked || connType == ConnectionType.LAN || connType == ConnectionType.UNKNOWN) {
            trafficDetails.visibility = View.GONE
        } else {
            trafficDetails.visibility = View.VISIBLE
            trafficDetails.findViewById<TextView>(R.id.download_rate).text =
                DataSize.format(trafficDetails.resources, client.receivedBytes)
            trafficDetails.findViewById<TextView>(R.id.upload_rate).text =
                DataSize.format(trafficDetails.resources, client.transmittedBytes)
        }
        val connectionImage = holder.connectionTypeImage

        when (connType) {
            ConnectionType.WiFi -> {
                // signalLevel must be non-null for WiFi clients. Levels are grouped in steps of
                // 20, so 73 / 20 = 3 selects ic_wifi_3, while 100 / 20 = 5 is moved to 4.
                var simpleSignalLevel = client.signalLevel!! / 20
                // a full signal shares the top icon
                if (simpleSignalLevel == 5) {
                    simpleSignalLevel = 4
                }
                when (simpleSignalLevel) {
                    0 -> connectionImage.setImageResource(R.drawable.ic_wifi_0)
                    1 -> connectionImage.setImageResource(R.drawable.ic_wifi_1)
                    2 -> connectionImage.setImageResource(R.drawable.ic_wifi_2)
                    3 -> connectionImage.setImageResource(R.drawable.ic_wifi_3)
                    4 -> connectionImage.setImageResource(R.drawable.ic_wifi_4)
                }
            }
            // A LAN client counts as reachable when its flag text contains "reachable", and any
            // other flag shows the stale icon.
            ConnectionType.LAN -> if (client.flag.contains("reachable")) connectionImage.setImageResource(
                R.drawable.ic_ethernet_reachable
            ) else connectionImage.setImageResource(
                R.drawable.ic_ethernet_stale
            )
            ConnectionType.UNKNOWN -> connectionImage.setImageResource(R.drawable.ic_unknown_client)
        }
    }

    class ClientDiffCallback : DiffUtil.ItemCallback<Client>() {
        /**
         * Rows are matched by full equality of the Client objects.
         */
        override fun areItemsTheSame(oldItem: Client, newItem: Client): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: Client, newItem: Client): Boolean {
            // A changed signal level or LAN flag changes the row's icon, so it always needs a rebind.
            if (oldItem.signalLevel != newItem.signalLevel || oldItem.flag != newItem.flag) return false
            // Once signal and flag are equal, a row counts as unchanged if either the host name or
            // the IP address is the same. A new IP with the same host name is therefore not
            // rebound, and only a change in both triggers a rebind.
            if (oldItem.hostName == newItem.hostName) {
                return true
            }
            return if (oldItem.ipAddress == newItem.ipAddress) {
                return true
            } else false
        }
    }

    /**
     * Every row inflates the same layout and gets the listener passed to the adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientViewHolder =
        ClientViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.client_rv_item, parent, false),
            onItemClickListener
        )
}
