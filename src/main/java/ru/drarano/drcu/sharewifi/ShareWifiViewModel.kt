package ru.drarano.drcu.sharewifi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.drarano.drcu.AppUtils
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.device.RouterException
import ru.drarano.drcu.dsysinit.TransportException
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.ServerAddress
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.result.Resource

class ShareWifiViewModel(app: Application) : AndroidViewModel(app) {

	val networks = MutableLiveData<Resource<Any>>()

	fun loadWiFiNetworks(user: Credentials, devInfo: DeviceInfo, urlInfo: ServerAddress) {
		// The loop never exits on its own; it stops only when viewModelScope is cancelled, and
		// each call starts another parallel loop.
		viewModelScope.launch(Dispatchers.IO) {
			val router = DeviceConnector.getOrCreateDevice(devInfo, urlInfo)

			// Polls the router every 7 seconds while the scope is alive
			do {
				try {
					// The router is built once, so every poll reuses the same address and
					// credentials.
					val data = router.listEntries(user.username, user.password)

					networks.postValue(when {
						// An empty result is reported as a transport error rather than an empty
						// list, so observers never get an empty success.
						AppUtils.isEmpty(data) -> Resource.error(TransportException("connection error"))
						else           -> Resource.success(data)
					})
				} catch (ex: Exception) {
					// Any failure is posted and polling continues; the next success replaces the
					// error; the screens read a RouterException, so any other failure goes as a
					// connection error.
					networks.postValue(Resource.error(ex as? RouterException ?: TransportException("connection error", ex)))
				}

				delay(7 * 1000)
			} while (true)
		}

	}

	fun publishNetworks(networks: List<WifiNetwork>) {
		// Uses setValue, so this must be called on the main thread, unlike the polling loop's
		// postValue.
		this.networks.value = Resource.success(networks)
	}
}
