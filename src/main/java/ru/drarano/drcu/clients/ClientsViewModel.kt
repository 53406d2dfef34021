/*
 * Holds one router's client list for the clients screen and changes a client's blocked state on
 * that router. The device, credentials and connection come from the saved state at construction,
 * and the router connector is obtained once from them. Reads go through listItems, either
 * repeatedly in loadClients or once in onRefresh. Each result or RouterException is posted as a
 * Resource on clientsLiveData. changeAccessibility reports progress on a second live data that
 * createCurrentClientLiveData must create first, and on success patches the matching client in the
 * list already loaded.
 */
package ru.drarano.drcu.clients

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.device.DevInfoService
import ru.drarano.drcu.device.RouterException
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.result.Resource.Companion.success
import ru.drarano.drcu.result.ResourceStatus

class ClientsViewModel(app: Application, private val savedStateHandle: SavedStateHandle) :
    AndroidViewModel(app) {

    private val application = app
    /**
     * All three saved-state entries are required, since the non-null assertions throw at
     * construction if any key is absent.
     */
    private var deviceInfo = savedStateHandle.get<DeviceInfo>("device_info")!!
    private var userInfo = savedStateHandle.get<Credentials>("user_info")!!
    private var connectionInfo = savedStateHandle.get<Connection>("url_info")!!
    /**
     * Only createCurrentClientLiveData assigns this, so calling changeAccessibility before it
     * throws for an uninitialized lateinit property.
     */
    private lateinit var currentClientLiveData : MutableLiveData<Resource<Any>>

    val clientsLiveData = MutableLiveData<Resource<Any>>()
    private var router: DevInfoService = DeviceConnector.getOrCreateDevice(deviceInfo, connectionInfo.resolve(app))


    /**
     * Each call replaces the live data, so observers of an earlier instance get no further
     * updates.
     */
    fun createCurrentClientLiveData(): MutableLiveData<Resource<Any>> {
        currentClientLiveData = MutableLiveData()
        return currentClientLiveData
    }

    // Polls the router for the client list every 7 seconds
    fun loadClients() {
        // The loop ends only when viewModelScope is cancelled as the view model is cleared. A
        // RouterException is posted as an error and polling goes on with the next round.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    clientsLiveData.postValue(
                        success(router.listItems(userInfo.username, userInfo.password)))
                } catch (ex: RouterException) {
                    clientsLiveData.postValue(
                        Resource.error(ex))
                }
                delay(7_000)
            }
        }
    }

    fun onRefresh() {
        // This is a single fetch outside the polling loop, and it posts to the same live data, so
        // observers cannot tell it from a poll.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                clientsLiveData.postValue(
                    success(router.listItems(userInfo.username, userInfo.password)))
            } catch (ex: RouterException) {
                clientsLiveData.postValue(Resource.error(ex))
            }
        }

    }

    fun publishClients(clients: List<Client>) {
        // This sets value directly rather than posting it, so it must be called on the main
        // thread.
        clientsLiveData.value = success(clients)
    }

    fun changeAccessibility(client: Client) {
        // Loading is posted before the coroutine starts, so the observer receives it ahead of the
        // success or error.
        currentClientLiveData.postValue(Resource.loading())
        viewModelScope.launch(Dispatchers.IO) {
            try {
                router.updateClient(userInfo.username, userInfo.password, client)
                currentClientLiveData.postValue(success(client))
                // The local list is patched only after the router accepted the change, so a failed
                // update leaves it as it was.
                updateClient(client)
            } catch (ex: RouterException) {
                currentClientLiveData.postValue(Resource.error(ex))
            }
        }
    }

    // Copies the blocked state onto the matching client of the loaded list
    private fun updateClient(client: Client) {
        val currentList = clientsLiveData.value
        // Only a successfully loaded ArrayList is patched, and otherwise nothing happens. MAC
        // addresses match ignoring case, so "AA:BB" finds "aa:bb". The found client is changed in
        // place and the same list is posted again.
        if (currentList?.status == ResourceStatus.SUCCESS && currentList.data is ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            val items = currentList.data as ArrayList<Client>
            val updatedClient =
                items.firstOrNull { it.macAddress.equals(client.macAddress, ignoreCase = true) }
                    ?: return
            updatedClient.isBlocked = client.isBlocked
            clientsLiveData.postValue(success(items))
        }
    }

}
