/*
 * Details title with the connection-dependent hint as subtitle, so only the hint varies by type.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection

class DetailsConnection(val connectionType: Connection.ConnectionType) : ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.details, ButtonModel.connectionHint(connectionType))
	}

}
