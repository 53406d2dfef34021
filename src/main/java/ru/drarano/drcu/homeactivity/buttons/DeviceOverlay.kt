/*
 * Plain holder pairing an optional device info with a DeviceIconUpdater overlay.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.homeactivity.DeviceIconUpdater
import ru.drarano.drcu.model.DeviceInfo

class DeviceOverlay(val deviceInfo: DeviceInfo? = null, val overlay: DeviceIconUpdater.DeviceOverlay)
