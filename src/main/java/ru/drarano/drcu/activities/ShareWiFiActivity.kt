/*
 * Carries the connection, device info, credentials and a list of Wi-Fi networks from start() to
 * the new activity as intent extras, then reads them back in readIntent() on every creation. On a
 * fresh start it asks the activity-scoped ShareWifiViewModel to load networks and puts the network
 * list fragment into the container. onNetworkSelected swaps in the details fragment for one
 * network on the back stack, so Back and the up arrow both return to the list. The extra keys
 * written in start() must match those read in readIntent().
 */
package ru.drarano.drcu.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import ru.drarano.drcu.R
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.sharewifi.ShareWifiViewModel
import ru.drarano.drcu.sharewifi.details.WiFiDetailsFragment
import ru.drarano.drcu.sharewifi.details.WiFiNetworksFragment

class ShareWiFiActivity : AppCompatActivity() {
    /**
     * The four lateinit fields are set only by readIntent(), so reading any of them before
     * onCreate reaches it throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var user: Credentials
    private lateinit var connectionInfo: Connection
    private lateinit var networks: ArrayList<WifiNetwork>

    companion object Launcher {
        fun start(user: Credentials, deviceInfo: DeviceInfo, activity: Activity,
                  connectionInfo: Connection, networks: List<WifiNetwork>) {
            val intent = Intent(activity, ShareWiFiActivity::class.java).also {
                it.putExtra("url_info", connectionInfo)
                it.putExtra("device_info", deviceInfo)
                it.putExtra("user_info", user)
                // The list is copied into an ArrayList because putParcelableArrayListExtra accepts
                // only that type, whatever List the caller passes.
                it.putParcelableArrayListExtra("wifi_networks", ArrayList(networks))
            }
            activity.startActivity(intent)
        }
    }

    private fun readIntent() {
        // Each !! throws NullPointerException when an extra is missing, so the activity works only
        // when started by start() or by an intent carrying the same four keys.
        deviceInfo = intent.getParcelableExtra("device_info")!!
        user = intent.getParcelableExtra("user_info")!!
        connectionInfo = intent.getParcelableExtra("url_info")!!
        networks = intent.getParcelableArrayListExtra("wifi_networks")!!
    }

    fun onNetworkSelected(network: WifiNetwork) {
        // addToBackStack(null) makes Back pop the details and show the list again instead of
        // finishing the activity.
        supportFragmentManager.beginTransaction()
            .replace(R.id.share_wifi_fragmentContainer, WiFiDetailsFragment.newInstance(network))
            .addToBackStack(null)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_wi_fi)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs before the savedInstanceState check because the lateinit fields are not saved, so a
        // recreated activity must read the intent again.
        readIntent()
        // Fragments restored after recreation keep their place; the view model keeps polling.
        if (savedInstanceState == null) {
            // Called only on a fresh start, so a recreated activity does not start a second load
            // on the same view model.
            ViewModelProvider(this).get(ShareWifiViewModel::class.java)
                .loadWiFiNetworks(user, deviceInfo, connectionInfo.resolve(this))
            supportFragmentManager.beginTransaction()
                .replace(R.id.share_wifi_fragmentContainer, WiFiNetworksFragment.newInstance(networks))
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Sending the up arrow to onBackPressed pops the details fragment first, the same as
            // the system Back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
