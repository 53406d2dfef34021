package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.NetInfo
import ru.drarano.drcu.update2.UpdateInfo

/**
 * Only connectionInfo affects the button model; netInfo and updateInfo may be null and are just
 * carried along.
 */
class DeviceLogin(val connectionInfo: Connection, val deviceInfo: DeviceInfo, val netInfo: NetInfo?, val user: Credentials?, val updateInfo: UpdateInfo?): ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.device_login, ButtonModel.connectionHint(connectionInfo.type))
	}
}
