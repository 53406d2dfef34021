/*
 * Update-firmware title over the connection hint; device and update info are carried along, but
 * createButton reads only the connection's type.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.update2.UpdateInfo

class UpdateFirmware(val connectionInfo: Connection, val deviceInfo: DeviceInfo, val updateInfo: UpdateInfo): ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.update_fw, ButtonModel.connectionHint(connectionInfo.type))
	}

}
