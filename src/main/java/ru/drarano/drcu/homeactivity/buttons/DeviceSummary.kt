/*
 * Plain holder of a name, device info and credential list, each nullable.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo

class DeviceSummary(val name: String?, val deviceInfo: DeviceInfo?, val users: List<Credentials>?)
