package ru.drarano.drcu.homeactivity.mvvm

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.R
import ru.drarano.drcu.device.DevInfoService
import ru.drarano.drcu.device.config.ConfigurationManager
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.homeactivity.buttons.ContinueOnly
import ru.drarano.drcu.homeactivity.buttons.DeviceOverlay
import ru.drarano.drcu.homeactivity.overlay.OverlayState
import ru.drarano.drcu.update2.UpdateInfo

class HomeViewModel(private val app: Application) : AndroidViewModel(app) {

    // ========== Logic ==========

    fun reconnect(devInfoService: DevInfoService, credentials: Credentials) {
        viewModelScope.launch(Dispatchers.IO) {
            // coroutineScope returns only after all three child launches finish, so onReconnected
            // is never posted while a loader is still running; if one throws, the others are
            // cancelled and the post is skipped.
            coroutineScope {
                setReconnecting(true)
                // The three loaders run in parallel
                launch {
                    // attach must finish before loadDeviceInfo, so both stay in one launch; status
                    // and settings do not wait for it.
                    devInfoService.attach(app)
                    loadDeviceInfo(devInfoService, credentials)
                }
                launch {
                    loadStatus(credentials, devInfoService)
                }
                launch {
                    loadSettings(credentials, devInfoService)
                }
            }
            withContext(Dispatchers.Main) {
                // Handler() is created on Main, so it binds to the main looper; onReconnected runs
                // about 100 ms after all loaders finish.
                Handler().postDelayed({ onReconnected() }, 100L)
            }
        }
    }

    fun saveConfigAndUpdate(connection: Connection, deviceInfo: DeviceInfo, updateInfo: UpdateInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The update starts only after the configuration has been saved; any exception
                // here skips startUpdate.
                ConfigurationManager.downloadAndSave(app, connection, deviceInfo)
                withContext(Dispatchers.Main) {
                    startUpdate(connection, deviceInfo, updateInfo)
                }
            } catch (e: Exception) {
                AppLog.logError(TAG, "Unable to save config and start update: ${e.message}")
                browserLiveData.value = DeviceOverlay(deviceInfo, OverlayState.ERROR)
                showMessage(app.getString(R.string.update_canceled_due_config_save_error))
                stateLiveData.value = ContinueOnly()
            }
        }
    }
}
