/*
 * Maps a connection type, and whether an actual connection is known, to a status text, an icon and
 * a description.
 */
package ru.drarano.drcu.homeactivity.buttons

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection

/**
 * The constructor is private, so instances come only from of or forType.
 */
class ConnectionStatus private constructor(private val connectionType: Connection.ConnectionType,
                                           connectionInfo: Connection?) {

	@StringRes
	val textRes: Int
	@DrawableRes
	val iconRes: Int
	/**
	 * Holds the connection's name, or an empty string when built by forType.
	 */
	val description: String

	companion object {
		/**
		 * Passes the connection along, so text and icon take their connected variants.
		 */
		fun of(connectionInfo: Connection): ConnectionStatus {
			return ConnectionStatus(connectionInfo.type, connectionInfo)
		}

		/**
		 * Without a connection, e.g. IP_CONNECTION yields no_ip_connection and
		 * ic_home_status_no_ip.
		 */
		fun forType(connectionType: Connection.ConnectionType): ConnectionStatus {
			return ConnectionStatus(connectionType, null)
		}
	}

	init {
		description = if (connectionInfo == null) "" else connectionInfo.name

		// These when expressions have no else, so every new ConnectionType needs a branch here to
		// compile.
		textRes = when (connectionType) {
			Connection.ConnectionType.WIFI_CONNECTION ->
				if (connectionInfo == null) R.string.wi_fi_not_connected else R.string.wi_fi_direct_connection
			Connection.ConnectionType.IP_CONNECTION ->
				if (connectionInfo == null) R.string.no_ip_connection else R.string.ip_connection
		}

		iconRes = when (connectionType) {
			Connection.ConnectionType.WIFI_CONNECTION ->
				if (connectionInfo == null) R.drawable.ic_wifi_status_disconnected else R.drawable.ic_wifi_status_blue
			Connection.ConnectionType.IP_CONNECTION ->
				if (connectionInfo == null) R.drawable.ic_home_status_no_ip else R.drawable.ic_ip_status_blue
		}
	}
}
