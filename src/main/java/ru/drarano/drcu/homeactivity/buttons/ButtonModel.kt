package ru.drarano.drcu.homeactivity.buttons

import androidx.annotation.StringRes
import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection

// -1 marks a label that is not shown
class ButtonModel(@StringRes val title: Int = -1, @StringRes val subtitle: Int = -1, @StringRes val button: Int = -1){
	/**
	 * connectionHint throws IllegalArgumentException for any connection type besides
	 * WIFI_CONNECTION and IP_CONNECTION, so callers must pass one of those two.
	 */
	companion object {
		// Secondary action label that depends on how the device is reached
		@StringRes
		fun connectionHint(connectionType: Connection.ConnectionType): Int =
			when(connectionType) {
				Connection.ConnectionType.WIFI_CONNECTION -> R.string.select_device
				Connection.ConnectionType.IP_CONNECTION -> R.string.change_address
				else -> throw IllegalArgumentException("Unknown connection type")
			}
	}
}
