/*
 * Shows Wi-Fi networks in a RecyclerView as an SSID with a lock icon and lets ListAdapter diff
 * each submitted list. A tap reports the item's position and band to the listener given to the
 * constructor. filterByFlag builds the single-band lists that are submitted.
 */
package ru.drarano.drcu.sharewifi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.drarano.drcu.R
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.result.isNotPsk

class NetworkAdapter(private val listener: OnItemClickListener) : ListAdapter<WifiNetwork, NetworkAdapter.NetworkViewHolder>(NetworkDiffCallback()) {

	/**
	 * Both checks use equals, so any changed field makes a network a different item, removed and
	 * inserted rather than updated in place.
	 */
	class NetworkDiffCallback : DiffUtil.ItemCallback<WifiNetwork>() {

		override fun areItemsTheSame(oldItem: WifiNetwork, newItem: WifiNetwork): Boolean {
			return oldItem == newItem
		}

		override fun areContentsTheSame(oldItem: WifiNetwork, newItem: WifiNetwork): Boolean {
			return oldItem == newItem
		}
	}

	companion object {

		/**
		 * Keeps order and returns an empty list for null; with A on 2.4 GHz, B on 5 GHz and C on
		 * 2.4 GHz, false gives A and C.
		 */
		fun filterByFlag(list: List<WifiNetwork>?, flag: Boolean): ArrayList<WifiNetwork> {
			val filtered = ArrayList<WifiNetwork>()
			if (list != null) {
				for (network in list) {
					if (network.is5GHz == flag) {
						filtered.add(network)
					}
				}
			}
			return filtered
		}
	}

	interface OnItemClickListener {
		fun onItemClick(item: Int, is5GHz: Boolean)
	}

	/**
	 * Inner, so the click handler can read the adapter's current item with getItem.
	 */
	inner class NetworkViewHolder(itemView: View, private val listener: OnItemClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
		val lockImage = itemView.findViewById<ImageView>(R.id.lock_image)
		val ssidText = itemView.findViewById<TextView>(R.id.ssID_name)

		init {
			itemView.setOnClickListener(this)
		}

		override fun onClick(v: View) {
			// A holder being removed or not yet laid out reports NO_POSITION, and getItem would
			// fail on it.
			if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(adapterPosition, getItem(adapterPosition).is5GHz)
		}
	}

	override fun onBindViewHolder(holder: NetworkViewHolder, position: Int) {
		val item = getItem(position)

		holder.ssidText.text = item.ssid

		// Non-PSK networks show the open lock, all others the closed one.
		holder.lockImage.setImageResource(when (item.authMode.isNotPsk()) {
			true -> R.drawable.ic_baseline_lock_open_24
			else -> R.drawable.ic_baseline_lock_24
		})
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkViewHolder {
		val itemView = LayoutInflater.from(parent.context).inflate(R.layout.wifi_network_rv_item, parent, false)
		return NetworkViewHolder(itemView, listener)
	}
}
