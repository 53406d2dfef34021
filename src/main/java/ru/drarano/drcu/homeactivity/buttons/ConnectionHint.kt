/*
 * Model with only a subtitle, the connection hint; title and button label stay hidden.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.connection.Connection

class ConnectionHint(val connectionType: Connection.ConnectionType): ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(subtitle = ButtonModel.connectionHint(connectionType))
	}
}
