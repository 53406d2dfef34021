/*
 * Hosts the clients screen. A caller starts it through the companion launcher, which packs the
 * connection, device, credentials and client list into the intent. onCreate unpacks those extras,
 * seeds a saved-state view model with everything except the client list, and loads clients only on
 * a fresh start. It then shows either the list fragment or the fragment at the top of the restored
 * back stack. Hosted fragments can lock back navigation through setBackLocked.
 */
package ru.drarano.drcu.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import ru.drarano.drcu.R
import ru.drarano.drcu.clients.ClientsViewModel
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.clients.ui.ClientDetailsFragment
import ru.drarano.drcu.clients.ui.ClientsFragment
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo

class ClientsActivity : AppCompatActivity() {
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var user: Credentials
    private lateinit var connectionInfo: Connection
    private lateinit var clients: ArrayList<Client>
    private lateinit var viewModel: ClientsViewModel
    private var allowBack = true

    companion object Launcher {
        fun start(user: Credentials, deviceInfo: DeviceInfo, activity: Activity,
                  connectionInfo: Connection, clients: List<Client>) {
            val intent = Intent(activity, ClientsActivity::class.java).also {
                it.putExtra("url_info", connectionInfo)
                it.putExtra("device_info", deviceInfo)
                it.putExtra("user_info", user)
                // The cast means callers must pass an ArrayList; any other List implementation
                // throws ClassCastException here.
                it.putParcelableArrayListExtra("clients", clients as ArrayList<Client>)
            }
            activity.startActivity(intent)
        }
    }

    private fun readIntent() {
        // Each extra is required, and !! throws on a missing key, so the activity must be started
        // with all four extras, as the launcher does.
        deviceInfo = intent.getParcelableExtra("device_info")!!
        user = intent.getParcelableExtra("user_info")!!
        connectionInfo = intent.getParcelableExtra("url_info")!!
        clients = intent.getParcelableArrayListExtra("clients")!!
    }

    private fun showInitialFragment(savedInstanceState: Bundle?) {
        // Tag used on a fresh start and on a restore with an empty back stack, where the list
        // fragment is on top.
        var tag = "clients_fragment_tag"
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().also {
                val clientsFragment = ClientsFragment.newInstance(clients)
                it.replace(R.id.clients_fragmentContainer, clientsFragment, tag)
            }.commit()
        } else {
            val stackCount = supportFragmentManager.backStackEntryCount
            if (stackCount != 0) {
                // Back-stack entry names equal fragment tags, so the top entry's name finds the
                // fragment that was showing.
                tag =
                    supportFragmentManager.getBackStackEntryAt(stackCount - 1).name!!
            }
            val fragment =
                supportFragmentManager.findFragmentByTag(tag)

            supportFragmentManager.beginTransaction().also {
                // The fragment manager has already restored this fragment; !! throws if no
                // fragment carries the tag.
                it.replace(R.id.clients_fragmentContainer, fragment!!, tag)
            }.commit()
        }
    }

    fun setBackLocked(bLocked: Boolean) {
        // Stored inverted: while locked, both the system back press and the up button do nothing.
        allowBack = !bLocked
    }

    fun showClientDetails(client: Client) {
        supportFragmentManager.beginTransaction().also {
            val fragment = ClientDetailsFragment.newInstance(client)
            // The entry name matches the tag so showInitialFragment can find this fragment again
            // after recreation.
            it.replace(R.id.clients_fragmentContainer, fragment, "client_details_fragment_tag")
                .addToBackStack("client_details_fragment_tag")
        }.commit()
    }

    override fun onBackPressed() {
        if (allowBack) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clients)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        readIntent()
        // Only these three values go into the view model's default state; the client list goes to
        // the fragment instead.
        val savedState = bundleOf().also {
            it.putParcelable("device_info", deviceInfo)
            it.putParcelable("user_info", user)
            it.putParcelable("url_info", connectionInfo)
        }
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(application, this, savedState))
            .get(ClientsViewModel::class.java)
        // Loading runs only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) viewModel.loadClients()
        showInitialFragment(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, the up button included, is treated as a back press, so it also respects
        // the back lock.
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
