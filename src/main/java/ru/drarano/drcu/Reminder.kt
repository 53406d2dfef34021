/*
 * Decides whether a device's remind-later period has run out: the next remind time stored for its
 * MAC address is read on the IO dispatcher, and a missing time counts as expired.
 */
package ru.drarano.drcu

import java.sql.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.drarano.drcu.data.DeviceDatabaseHelper
import ru.drarano.drcu.model.DeviceInfo

object Reminder {
    suspend fun isRemindLaterExpired(
        deviceInfo: DeviceInfo,
        deviceDb: DeviceDatabaseHelper
    ): Boolean {
        val nextRemind: Timestamp? = withContext(Dispatchers.IO) {
            deviceDb.getNextRemindTime(deviceInfo.macAddress)
        }
        return nextRemind == null || nextRemind.time < System.currentTimeMillis()
    }
}
