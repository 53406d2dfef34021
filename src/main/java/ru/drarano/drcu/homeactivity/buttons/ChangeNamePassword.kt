/*
 * Titles the button with the change name and password text and subtitles it with the
 * connection-dependent hint; device info and credentials are held but not read by createButton.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo

class ChangeNamePassword(val deviceInfo: DeviceInfo, val user: Credentials?, val users: List<Credentials>?, val connectionInfo: Connection): ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.change_name_password, ButtonModel.connectionHint(connectionInfo.type))
	}
}
