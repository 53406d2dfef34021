/*
 * Check-updates title over a hint picked by connection type, e.g. Wi-Fi gives select device.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection

class CheckUpdates(val connectionType: Connection.ConnectionType) : ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.check_updates, ButtonModel.connectionHint(connectionType))
	}
}
