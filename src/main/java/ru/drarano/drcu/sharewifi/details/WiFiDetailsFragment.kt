/*
 * Shows one shared Wi-Fi network as its SSID, a password revealed on tap and a QR code, and keeps
 * it current from the activity-scoped ShareWifiViewModel. The network passed in the arguments is
 * read in onCreate and drawn once the view exists. Each later list the view model posts is matched
 * by index and band, and a match replaces the shown network and redraws it. An error shows a toast
 * and closes the activity, and a missing match opens a non-cancelable dialog.
 */
package ru.drarano.drcu.sharewifi.details

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.R
import ru.drarano.drcu.activities.ShareWiFiActivity
import ru.drarano.drcu.device.RouterException
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.result.ResourceStatus
import ru.drarano.drcu.result.isNotPsk
import ru.drarano.drcu.result.toBitmap
import ru.drarano.drcu.sharewifi.ShareWifiViewModel

class WiFiDetailsFragment : Fragment() {


	private lateinit var wiFiNetwork: WifiNetwork

	private var passwordVisible = false
	private var dialogShown = false

	/**
	 * Registered with the fragment as lifecycle owner, so it gets values only while the fragment
	 * is started, and the latest value is redelivered when it starts again.
	 */
	private val networkObserver = object : Observer<Resource<Any>> {
		override fun onChanged(res: Resource<Any>) {
			AppLog.logInfo("Wi-Fi retrieving problem: ", res.data.toString())
			if (res.status == ResourceStatus.ERROR) {
				// Every ERROR carries a RouterException in data; the view model posts other
				// failures as a connection error.
				Toast.makeText(activity, (res.data as RouterException).getErrorMessage(requireContext()), Toast.LENGTH_LONG).show()
				requireActivity().finish()
			} else {
				@Suppress("UNCHECKED_CAST")
				val network = matchNetwork(res.data as List<WifiNetwork>)
				// Null means no entry has this index and band any more; dialogShown keeps repeated
				// polls from stacking dialogs while one is open.
				if (network == null) {
					if (!dialogShown) {
						showNotAvailableDialog()
					}
				} else {
					showNetwork(network)
				}
			}
		}
	}

	companion object {

		/**
		 * The network goes into the arguments under the key that readArguments reads back, so the
		 * fragment must be created here.
		 */
		fun newInstance(network: WifiNetwork) =
			WiFiDetailsFragment().apply {
				arguments = Bundle().apply {
					putParcelable("wifi_network", network)
				}
			}
	}

	private fun setPasswordFieldHidden(hidden: Boolean) {
		val visibility = if (hidden) View.GONE else View.VISIBLE
		requireView().findViewById<TextView>(R.id.password_value).visibility = visibility
		requireView().findViewById<TextView>(R.id.password_title).visibility = visibility
	}

	/**
	 * Builds the WIFI: payload and encodes it as a 200 by 200 QR code; an SSID a;b with password p
	 * gives WIFI:T:WPA;S:a\;b;P:p;;.
	 */
	private fun createQrCode(network: WifiNetwork): Bitmap? {
		val encryption = if (network.authMode.isNotPsk()) "nopass" else "WPA"
		// The WIFI: format takes \ ; , " : in the SSID and password escaped with a backslash.
		val escape = { text: String? -> text?.replace(Regex("""([\\;,":])"""), """\\$1""") }
		val wifiForQrCode = "WIFI:T:$encryption;S:${escape(network.ssid)};P:${escape(network.password)};;"
		val bitMatrix = MultiFormatWriter().encode(wifiForQrCode, BarcodeFormat.QR_CODE,
			200, 200)

		return bitMatrix.toBitmap()
	}

	/**
	 * Without arguments wiFiNetwork stays unset, and the access in onCreateView then throws
	 * UninitializedPropertyAccessException.
	 */
	private fun readArguments() {
		val args = arguments
		if (args != null) {
			wiFiNetwork = args.getParcelable("wifi_network")!!
		}
	}

	/**
	 * Matches by index and band rather than SSID, so a renamed network still matches; storing the
	 * match keeps later redraws on the fresh data.
	 */
	private fun matchNetwork(list: List<WifiNetwork>): WifiNetwork? {
		for (network in list) {
			if (network.index == wiFiNetwork.index
				&& network.is5GHz == wiFiNetwork.is5GHz) {
				return network.also { wiFiNetwork = network }
			}
		}
		return null
	}

	/**
	 * When hidden, the text is left as laid out until tapped; the tap sets passwordVisible, so
	 * every redraw after the next poll binds the password directly.
	 */
	private fun bindPassword(visible: Boolean, view: TextView, password: String) {
		if (visible) {
			view.setTextColor(ContextCompat.getColor(requireActivity(), R.color.design_default_color_on_secondary))
			view.text = password
		} else {
			view.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View) {
					view.setTextColor(ContextCompat.getColor(requireActivity(), R.color.design_default_color_on_secondary))
					view.text = password
					passwordVisible = true
				}
			})
		}
	}

	private fun showNotAvailableDialog() {
		dialogShown = true
		val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
		builder.setMessage(resources.getString(R.string.network_is_not_awilable_info))
		builder.setTitle(resources.getString(R.string.network_is_not_awilable))
		builder.setCancelable(false)
		// Clearing the flag before leaving lets a later missing match show the dialog again.
		builder.setPositiveButton("OK") { _, _ ->
			dialogShown = false
			requireActivity().supportFragmentManager.popBackStack()
		}
		builder.setIcon(R.drawable.ic_warning)
		builder.create().show()
	}

	/**
	 * Runs on each matching poll result as well as on first display, so it must stay repeatable;
	 * non-PSK networks hide the password rows.
	 */
	private fun showNetwork(network: WifiNetwork) {
		if ((requireActivity() as ShareWiFiActivity).supportActionBar != null) {
			(requireActivity() as ShareWiFiActivity).supportActionBar!!.setTitle(network.ssid)
		}

		setPasswordFieldHidden(network.authMode.isNotPsk())
		requireView().findViewById<ImageView>(R.id.qr_code_image).setImageBitmap(createQrCode(network))
		requireView().findViewById<TextView>(R.id.ssid_value).text = network.ssid
		bindPassword(passwordVisible, requireView().findViewById(R.id.password_value), network.password)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		readArguments()

		// Scoped to the activity, so this fragment observes the same networks LiveData that the
		// activity's other users post to.
		val viewModel = ViewModelProviders.of(requireActivity()).get(ShareWifiViewModel::class.java)
		viewModel.networks.observe(this, networkObserver)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_wi_fi_network_details, container, false)
		val supportActionBar = (requireActivity() as ShareWiFiActivity).supportActionBar!!
		supportActionBar.setTitle(wiFiNetwork.ssid)

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Draws the network from the arguments at once, before any poll result arrives.
		showNetwork(wiFiNetwork)
	}
}
