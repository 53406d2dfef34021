/*
 * Manages one router over HTTP with OkHttp: it logs in, keeps the access token fresh, and reads
 * and writes device parameters. Writes and most reads go as JSON-RPC 2.0 posts to /cpe. Client and
 * firewall data come from /devinfo area queries. A login through hasAccess must come first: it
 * stores the tokens through setEventListener, puts the token in a cookie, and schedules
 * TokenRefreshTask on the shared timer. RPC replies are flattened by toParamMap into a map from
 * parameter name to parameter object, which getStringValue and getBooleanValue read. Session state
 * not declared here (sessionId, encrypted, connectionHash, eventListener) is updated from response
 * headers by readBody and updateSessionId.
 */
package ru.drarano.drcu.dsysinit

import android.content.Context
import android.text.TextUtils
import android.webkit.CookieManager
import com.google.common.net.InetAddresses
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.ConnectionHelper
import ru.drarano.drcu.clients.model.Client
import ru.drarano.drcu.device.DevInfoService
import ru.drarano.drcu.model.Credentials
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.model.NetInfo
import ru.drarano.drcu.model.WifiNetwork
import ru.drarano.drcu.update2.RemoteUpdateInfo
import ru.drarano.drcu.update2.UpdateInfo
import java.io.IOException
import java.net.Inet4Address
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * DevInfoService implementation for devices that speak this /login, /devinfo and /cpe protocol.
 */
class DsysInitClient : DevInfoService() {
	/**
	 * Converts the device's Device.Firewall. tree to and from a native form with a Rules array. It
	 * stays null until onAttach runs, and updateClient, listItems and getFilteredClients
	 * dereference it with !!, so onAttach must come before them.
	 */
	private var firewallConfig: JsConfigConverter? = null
	override fun onAttach(context: Context) {
		firewallConfig = JsConfigConverter(context)
	}

	override fun init() {
		// Cancels any pending token-refresh task, so nothing keeps refreshing a previous session's
		// token.
		timer?.cancel()
	}

	override fun hasAccess(userName: String, password: String): Boolean {
		try {
			// Fetches /devinfo first, so the session id (and, when encrypted, the encryption
			// headers) is known before credentials are sent. Passing null leaves the encrypted
			// flag unchanged.
			prepareSession(null)

			val `object` = JSONObject()
			`object`.put("login", userName)
			`object`.put("password", password)
			`object`.put("staysigned", true)

			val builder = Request.Builder()
			builder.url(device!!.toUrlString() + "/login?")
			// The JSON text passes through encodeBody before it becomes the request body, the same
			// as in sendRpcRequest and the token refresh post.
			val body = ConnectionHelper.createJsonBody(encodeBody(`object`.toString()))
			builder.post(body)
			val request = addCookies(builder)
			val okHttpClient = ConnectionHelper.createHttpClient()
			// Only an exception leads to the oldLogin fallback below. A false result from
			// handleLoginResponse (no body, or no AccessToken) is returned as it is.
			val res = handleLoginResponse(okHttpClient.newCall(request).execute())
			if (res) {
				// The refresh delay comes from the accessTimeout that handleLoginResponse has just
				// stored, so scheduling must follow a successful login.
				scheduleTokenRefresh(userName)
			}
			return res
		} catch (e: IOException) {
			AppLog.logErrorWithCause(TAG, "New Login error", e)
		} catch (e: JSONException) {
			AppLog.logErrorWithCause(TAG, "New Login error", e)
		} catch (e: TransportException) {
			AppLog.logErrorWithCause(TAG, "New Login error", e)
		}

		// the JSON login failed, fall back to the query-string login
		return oldLogin(userName, password)

	}
	/**
	 * Second login path: the same flow as hasAccess, but the credentials go as URL-encoded query
	 * parameters of a GET. Any IOException or TransportException gives false.
	 */
	private fun oldLogin(login: String, s: String): Boolean {
		prepareSession(null)

		try {
			val builder = Request.Builder()
			// encodeQueryValue uses form encoding, so "a b&c" becomes "a+b%26c". A null value
			// would be sent as the text "null".
			builder.url(device!!.toUrlString() + "/login?" + "login=" + encodeQueryValue(login) + "&password=" + encodeQueryValue(s) + "&staysigned=true")
			builder.get()
			val request = addCookies(builder)
			val okHttpClient = ConnectionHelper.createHttpClient()
			val res = handleLoginResponse(okHttpClient.newCall(request).execute())
			if (res) {
				 scheduleTokenRefresh(login)
			}

			return res
		} catch (e: IOException) {
			AppLog.logErrorWithCause(TAG, "Old Login error", e)
		} catch (e: TransportException) {
			AppLog.logErrorWithCause(TAG, "Old Login error", e)
		}
		return false
	}


	override fun getModel(): DeviceInfo {
		return fetchDeviceInfo(device)
	}

	/**
	 * An IOException while fetching the "net" section is swallowed and gives null.
	 */
	override fun loadNetInfo(user: Credentials): NetInfo? {
		var result: NetInfo? = null
		try {
			val response = fetchDevInfo(device, "net")
			result = parseGateway(response)
		} catch (e: IOException) {
		}
		return result
	}

	override fun readFile(login: String?, password: String?): ByteArray? {
		// Sends the current access token as the DMSD-Access-Token cookie. Login and password are
		// asserted non-null.
		return exportFile(login!!, password!!, device!!.withPath("/config_load"), "DMSD-Access-Token=" + eventListener.accessToken)
	}

	override fun  verify(userName: String?, password: String?): Boolean {
		return false
	}

	override fun getUpdateServer(userName: String, password: String): String? {
		return null
	}

	override fun checkForUpdate(userName: String, password: String): UpdateInfo? {
		try {
			// The last flag is true whenever the password is anything other than "admin";
			// CommandRequest decides what it changes.
			val cmd = CommandRequest.applyDifferenceFlag(eventListener, "Device.Services.Autoupdate.Check", true, password != "admin")
			val response = sendRpcRequest(cmd)
			// A missing result or a nonzero Status ends the check with null, without polling.
			if (!response.isResultNull && response.result.getInt("Status") == 0) {
				val versionCmd = CommandRequest.getParamValues(eventListener, "Device.Services.Autoupdate.FirmwareVersion", "Device.Services.Autoupdate.FirmwareStatus")
				var versionResponse = sendRpcRequest(versionCmd)
				var status = getStringValue(toParamMap(versionResponse), "Device.Services.Autoupdate.FirmwareStatus")
				// With at most 8 extra polls 2000 ms apart, the loop waits about 16 s before
				// reading the version.
				var retry = 0
				// poll while the device is still checking for firmware
				while (("Processing" == status) && retry < 8) {
					Thread.sleep(2000)
					val retryCmd = CommandRequest.getParamValues(eventListener, "Device.Services.Autoupdate.FirmwareVersion", "Device.Services.Autoupdate.FirmwareStatus")
					versionResponse = sendRpcRequest(retryCmd)
					status = getStringValue(toParamMap(versionResponse), "Device.Services.Autoupdate.FirmwareStatus")
					retry++
				}
				val version = getStringValue(toParamMap(versionResponse), "Device.Services.Autoupdate.FirmwareVersion")
				// An update is reported only if the final status is exactly "Available" and a
				// version is present. Still "Processing" after 8 retries gives null.
				return if ("Available" == status && !TextUtils.isEmpty(version)) RemoteUpdateInfo(version) else null
			}
		} catch (e: TransportException) {
			AppLog.logWarningWithCause(TAG, "Updates check error", e)
		} catch (e: JSONException) {
			AppLog.logWarningWithCause(TAG, "Updates check error", e)
		} catch (e: IOException) {
			AppLog.logWarningWithCause(TAG, "Updates check error", e)
		} catch (e: InterruptedException) {
			AppLog.logWarningWithCause(TAG, "Updates check error", e)
		}
		return null
	}

	override fun startUpdate(userName: String, password: String, timeout: Int): Boolean {
		try {
			// Reads the firmware URL and MD5 that the device published during checkForUpdate, then
			// passes both to the download command. If either is absent, getStringValue throws
			// TransportException and the result is false.
			val cmd = CommandRequest.getParamValues(eventListener, "Device.Services.Autoupdate.FirmwareMD5", "Device.Services.Autoupdate.FirmwareURL")
			val response = sendRpcRequest(cmd)
			val result = toParamMap(response)
			val url = getStringValue(result, "Device.Services.Autoupdate.FirmwareURL")
			val md5 = getStringValue(result, "Device.Services.Autoupdate.FirmwareMD5")
			val downloadCmd = CommandRequest.downloadRequest(eventListener, url, md5)
			val downloadResponse = sendRpcRequest(downloadCmd)
			// A Status of 0 is treated as success, the same check used in checkForUpdate.
			return !downloadResponse.isResultNull && downloadResponse.result.getInt("Status") == 0
		} catch (e: TransportException) {
			AppLog.logWarningWithCause(TAG, "Remote update error", e)
		} catch (e: JSONException) {
			AppLog.logWarningWithCause(TAG, "Remote update error", e)
		} catch (e: IOException) {
			AppLog.logWarningWithCause(TAG, "Remote update error", e)
		}
		return false
	}

	override fun getDomainName(userName: String, password: String): String? {
		try {
			val cmd = CommandRequest.getParamValues(eventListener, "Device.Network.Group.1.DomainName")
			val response = sendRpcRequest(cmd)
			// Only the domain name of network group 1 is read. A missing parameter throws
			// TransportException and gives null.
			return getStringValue(toParamMap(response), "Device.Network.Group.1.DomainName")
		} catch (e: IOException) {
			AppLog.logWarning(TAG, "Domain name retrieve error")
		} catch (e: JSONException) {
			AppLog.logWarning(TAG, "Domain name retrieve error")
		} catch (e: TransportException) {
			AppLog.logWarning(TAG, "Domain name retrieve error")
		}
		return null
	}

	override fun getUsers(login: String?, password: String?): HashMap<String, Credentials> {
		// The catch below takes every exception, including a NullPointerException from a missing
		// key, so the caller gets whatever users were collected before the failure.
		val settings: HashMap<String, Credentials> = HashMap()
		try {
			val cmd = CommandRequest.getParamValues(eventListener, "Device.Users")
			val response = sendRpcRequest(cmd)
			if (!response.isResultNull) {
				val result = toParamMap(response)
				val activeUser = result["Device.Users.CurrentUser"]!!.getString("Value")
				val userCount = result["Device.Users.User.max_instance"]!!.getInt("Value")
				// Users are numbered 1..max_instance, and a max_instance of 0 gives an empty map.
				// Example: max_instance 2, CurrentUser "Admin", usernames "admin" and "guest" give
				// two entries, and only "admin" gets true as the fourth Credentials argument,
				// because the match ignores case.
				for (i in 1..userCount) {
					val userNameKey = String.format("Device.Users.User.%d.Username", i)
					val userName = result[userNameKey]!!.getString("Value")
					val credentials = if (userName.equals(activeUser, ignoreCase = true)) Credentials(userName, null, "/", true) else Credentials(userName, null, "/", false)
					// The map is keyed by the exact username, so a repeated name replaces the
					// earlier entry.
					settings[userName] = credentials
				}
			}
		} catch (e: Exception) {
			AppLog.logVerboseWithCause(TAG, "Cannot retrieve users", e)
		}
		return settings
	}

	override fun prepareSession(info: DeviceInfo?) {
		try {
			// A plain GET to /devinfo with no cookies. Every exception is swallowed, so a failure
			// leaves the previous session id and flags in place.
			val okHttpClient = ConnectionHelper.createHttpClient()
			val builder = Request.Builder()
			builder.url(device!!.toUrlString() + "/devinfo")
			val request = builder.build()
			val response = okHttpClient.newCall(request).execute()
			if (info != null) {
				// The flag is set before the headers are read, so readEncryptionHeaders follows
				// the new value.
				encrypted = info.isActive
			}
			readEncryptionHeaders(response.headers)
			updateSessionId(response.headers)
		} catch (e: Exception) {

		}
	}

	override fun listEntries(userName: String, password: String): List<WifiNetwork> {
		// Any exception, including a missing max_instance key, is logged, and the networks found
		// so far are returned.
		val networks: MutableList<WifiNetwork> = ArrayList()
		try {
			// One RPC fetches both the access-point profiles and the radios. The nested loops then
			// probe each radio number against each access-point number.
			val cmd = CommandRequest.getParamValues(eventListener, "Device.WiFi.APProfile.", "Device.WiFi.Radio.")
			val response = sendRpcRequest(cmd)
			val result = toParamMap(response)
			var radioNum = 1
			// Both bounds are read again on every pass. Example: Radio.max_instance 2 and
			// APProfile.max_instance 4 give up to 8 (radio, access point) pairs, and pairs without
			// a Profile key are skipped.
			while (radioNum <= result["Device.WiFi.Radio.max_instance"]!!.getInt("Value")) {
				if (hasRadio(result, radioNum)) {
					var apNum = 1
					while (apNum <= result["Device.WiFi.APProfile.max_instance"]!!.getInt("Value")) {
						if (hasAccessPoint(result, radioNum, apNum)) {
							val network = buildWifiNetwork(result, radioNum, apNum)
							// Networks that cannot be built, or that are not enabled, are left
							// out.
							if (network != null && network.isEnabled) {
								networks.add(network)
							}
						}
						apNum++
					}
				}
				radioNum++
			}
		} catch (e: Exception) {
			AppLog.logWarningWithCause(TAG, "Wi-Fi networks retrieving error", e)
		}
		return networks
	}

	override fun updateClient(userName: String, password: String, client: Client) {
		// toggles the client's firewall rule between ACCEPT and DROP, adding a rule if none exists
		fun applyClientRule(nativeConfigJson: JSONObject, client: Client): JSONObject {
			// Works on a copy made through toString, so the native config passed in stays as it
			// was; diffConfig needs the before and after versions.
			val firewallJson = JSONObject(nativeConfigJson.toString())
			val rulesArray = firewallJson.getJSONArray("Rules")
			// The action inverts the client's current state: a blocked client gets ACCEPT, and an
			// unblocked client gets DROP.
			val action = if (client.isBlocked) "ACCEPT" else "DROP"

			for (i in 0 until rulesArray.length()) {
				val rule = rulesArray.getJSONObject(i)
				// MACs match ignoring case, and only the first matching rule is changed.
				if (rule.getString("MACAddress").equals(client.macAddress, true)) {
					firewallJson.getJSONArray("Rules").getJSONObject(i).put("Action", action)
					return firewallJson
				}
			}
			// With no rule for this MAC, an enabled rule named after the client's host name is
			// appended.
			val newRule = JSONObject()
			newRule.put("Action", action)
			newRule.put("Enable", true)
			newRule.put("MACAddress", client.macAddress)
			newRule.put("Name", client.hostName)
			rulesArray.put(newRule)

			return firewallJson
		}

		// On success the local isBlocked flag flips. Every other path ends in a
		// TransportException, either through handleError or through the line after this block.
		try {
			val builder = Request.Builder()
			builder.url(device!!.toUrlString() + "/devinfo?area=|Device.Firewall.&need_auth=1")
			val request = addCookies(builder, "DMSD-Access-Token=" + eventListener.accessToken)
			val okHttpClient = ConnectionHelper.createHttpClient()
			val response = okHttpClient.newCall(request).execute()
			if (response.isSuccessful && response.body != null) {
				val body = readBody(response)
				// The response nests the requested area as result -> "Device.Firewall.".
				val devinfo = JSONObject(body).getJSONObject("result").getJSONObject("Device.Firewall.")

				val native = firewallConfig!!.convertToNative(devinfo.toString())
				val diff = applyClientRule(native, client)
				val firewallNative = getNativeFirewallConfig(eventListener!!)

				// diffConfig compares the old and new native JSON against the parameter attributes
				// from getNativeFirewallConfig. Only the Device.Firewall. subtree of its result is
				// sent back.
				val args = firewallConfig!!.diffConfig(native.toString(), diff.toString(), firewallNative)
				val updateRequest = CommandRequest.applyDifferenceValue(eventListener, "Device.Firewall.", getNestedObject(args, "Device.Firewall."))
				if (sendRpcRequest(updateRequest).isSuccess) {
					// The local flag changes only after the device reports success, so it matches
					// the action written above.
					client.isBlocked = !client.isBlocked
					return
				}
			}
		} catch (e: Exception) {
			handleError(e)
		}
		// Reached when the HTTP response is unsuccessful, has no body, or the RPC is not a
		// success.
		handleError(TransportException("internal error"))
	}

	override fun listItems(userName: String, password: String): List<Client> {
		val result: MutableList<Client> = ArrayList()
		try {
			val request = Request.Builder()
			// One authenticated devinfo query fetches every area the listing and fillClientStatus
			// need: Wi-Fi, firewall, per-radio access-point statistics, neighbours, interfaces and
			// the switch.
			request.url(device!!.toUrlString() + "/devinfo?area=|Device.WiFi.|Device.Firewall.|Device.Statistics.WiFi.Radio.1.AccessPoint.|Device.Statistics.WiFi.Radio.2.AccessPoint.|Device.Statistics.Neighbours.|Device.Network.Interface.|Device.Switch.&need_auth=1")
			val builtRequest = addCookies(request, "DMSD-Access-Token=" + eventListener.accessToken)
			val okHttpClient = ConnectionHelper.createHttpClient()
			val response = okHttpClient.newCall(builtRequest).execute()
			if (response.isSuccessful && response.body != null) {
				val body = readBody(response)
				val root = JSONObject(body)
				val resultObj = root.getJSONObject("result")
				val firewallObj = resultObj.getJSONObject("Device.Firewall.")
				// Holds every firewall rule, not only DROP rules. takeBlockAction removes each
				// rule it matches, so what remains belongs to no listed neighbour.
				val blockedMacs = getFilteredClients(firewallObj)
				AppLog.logVerbose(TAG, "AFTER FILTERED CLIENTS")
				val neighbour = resultObj.getJSONObject("Device.Statistics.Neighbours.")
				val objects = getNestedObject(neighbour, "Device.Statistics.Neighbours")
				val interfaces = resultObj.getJSONObject("Device.Network.Interface.")
				val iter = objects.keys()
				while (iter.hasNext()) {
					// Entries that are not JSON objects are skipped.
					val current = try {
						objects.getJSONObject(iter.next())
					} catch (e: JSONException) {
						continue
					}
					// Neighbours with Flags "failed" or an empty Port are left out.
					if (current.getString("Flags") != "failed" && current.getString("Port") != "") {
						val ip = current.getString("IPAddress")
						val intf = current.getString("Interface")
						// Interface holds a dotted link, resolved inside the interface area;
						// neighbours on the interface named "WAN" are skipped.
						val obj = getNestedObject(interfaces, intf)
						if (obj.getString("Name") != "WAN") {
							// Guava throws IllegalArgumentException for a value that is not an IP
							// literal, which ends the whole listing through handleError. Only IPv4
							// neighbours are kept.
							val ipAddr = InetAddresses.forString(ip)
							if (ipAddr is Inet4Address) {
								val mac = current.getString("MACAddress").uppercase(Locale.ROOT)
								val blocked = takeBlockAction(mac, blockedMacs)
								// Any Port link containing "WiFi" counts as wireless; everything
								// else counts as LAN. fillClientStatus relies on this split.
								val connectionType = if (current.getString("Port").contains("WiFi")) "WiFi" else "LAN"
								val `object` = Client(current.getString("Hostname"), mac, ip, connectionType, null, 0, null, current.getString("Port"), current.getString("Flags"), false, blocked)
								// Missing status data throws TransportException("internal error")
								// and aborts the whole listing, not just this client.
								fillClientStatus(resultObj, `object`)
								result.add(`object`)
							}
						}
					}
				}
				// Firewall rules that matched no online neighbour are added as extra entries, so
				// devices with rules still appear while offline.
				fillBlockedClients(result, blockedMacs)
			}
		} catch (e: Exception) {
			handleError(e)
		}
		// handleError always throws, so an empty list here means the HTTP response was
		// unsuccessful or had no body.
		return result
	}

	/**
	 * This always throws. Socket errors map to "connection error". IO, transport and
	 * JSON errors map to "connection error" only when the message is "Connection problem", and to
	 * "internal error" otherwise. Anything else maps to "unknown error ".
	 */
	private fun handleError(e: Exception): Nothing {
		when (e) {
			is SocketTimeoutException,
			is SocketException
			-> {
				AppLog.logError(TAG, "connection error + SocketTimeoutException")
				throw TransportException("connection error", e)
			}
			is IOException, is TransportException, is JSONException ->
				if (e.message.equals("Connection problem", true)) {
					AppLog.logError(TAG, "connection error " + e.message)
					throw TransportException("connection error")
				} else {
					AppLog.logError(TAG, "internal error " + e.message)
					throw TransportException("internal error")
				}
			else                    -> {
				AppLog.logError(TAG, "UNKNOWN ERROR " + e.message)
				throw TransportException("unknown error ")
			}
		}
	}

	override fun isFactorySettings(userName: String, password: String): Boolean {
		try {
			// An anonymous request with no session. Any IO, JSON or transport failure gives false.
			val cmd = CommandRequest.getValuesRequestAnon("Device.DeviceInfo.DefaultConfig")
			val response = sendRpcRequest(cmd)
			return getBooleanValue(toParamMap(response), "Device.DeviceInfo.DefaultConfig")
		} catch (e: IOException) {
			AppLog.logWarningWithCause(TAG, "Default settings flag retrieve error", e)
		} catch (e: JSONException) {
			AppLog.logWarningWithCause(TAG, "Default settings flag retrieve error", e)
		} catch (e: TransportException) {
			AppLog.logWarningWithCause(TAG, "Default settings flag retrieve error", e)
		}
		return false
	}

	override fun exportFile(userName: String, password: String, url: String, cookie: String): ByteArray? {
		try {
			val builder = Request.Builder()
			// The body is returned as raw bytes and not passed through readBody, so no decoding or
			// session-id update applies to it. Non-2xx responses and IOExceptions give null.
			builder.url(device!!.toUrlString() + "/config_load")
			builder.get()
			val request = addCookies(builder, cookie)

			val okHttpClient = ConnectionHelper.createHttpClient()
			val response = okHttpClient.newCall(request).execute()
			if (response.isSuccessful && response.body != null) {
				return response.body!!.bytes()
			}
		} catch (e: IOException) {
			AppLog.logWarningWithCause(TAG, "Config save error", e)
		}
		return null
	}

	private fun getFilteredClients(firewallObj: JSONObject): MutableList<JSONObject> {
		AppLog.logVerbose(TAG, "REQUEST FILTERED CLIENTS")
		// The list is mutable because takeBlockAction removes matched rules from it.
		val filtered: MutableList<JSONObject> = ArrayList()

		val firewall = firewallConfig!!.convertToNative(firewallObj.toString())
		val clients = firewall.getJSONArray("Rules")
		for (i in 0 until clients.length()) {
			val client = clients.getJSONObject(i)
			filtered.add(client)
		}
		return filtered
	}

	private fun fillBlockedClients(result: MutableList<Client>, blockedClients: List<JSONObject>) {
		for (blockedClient in blockedClients) {
			// Each leftover rule becomes a default client with the rule name (if any), an
			// upper-case MAC, and blocked set only for a DROP action; so a leftover ACCEPT rule
			// shows as an unblocked entry.
			val client = Client.DEFAULTS.create()
			client.hostName = if (blockedClient.has("Name")) blockedClient.getString("Name") else null
			client.macAddress = blockedClient.getString("MACAddress").uppercase(Locale.ROOT)
			client.isBlocked = blockedClient.getString("Action") == "DROP"
			result.add(client)
		}
	}

	private fun fillClientStatus(devInfo: JSONObject, client: Client) {
		try {
			val wired = client.connectionType.equals("LAN", ignoreCase = true)
			// The client's port is a dotted link resolved under Device.Switch. for wired clients
			// and under Device.WiFi. for wireless ones.
			var path = if (wired) "Device.Switch." else "Device.WiFi."
			var iface = getNestedObject(devInfo.getJSONObject(path), client.port)
			if (!client.connectionType.equals("LAN", true)) {
				val statsLink = iface.getString("Statistics")
				// Dropping the last two characters turns a link like
				// "Device.Statistics.WiFi.Radio.1.AccessPoint.1." into
				// "Device.Statistics.WiFi.Radio.1.AccessPoint.", one of the areas listItems
				// requests.
				val statsPath = statsLink.substring(0, statsLink.length - 2)
				val stats = devInfo.getJSONObject(statsPath)
				val apProfile = getNestedObject(devInfo.getJSONObject(path), iface.getString("Profile"))
				val ssid = apProfile.getString("SSID")
				val statsFullPath = statsLink + "AssociatedDevice"
				val statsObj = getNestedObject(stats, statsFullPath)

				// look for the associated-device entry of this client
				var item: JSONObject? = null
                // item is reset to null after each mismatch and after a non-object entry stays as
                // it was, so after the loop it is non-null only when an entry with this MAC
                // matched, ignoring case.
                for (key in statsObj.keys()) {
					try {
						item = statsObj.getJSONObject(key)
						if (item.getString("MACAddress").equals(client.macAddress, ignoreCase = true)) {
							break
						}
						item = null
					} catch (ignored: JSONException) {
					}
				}
				if (item != null) {
					client.networkName = ssid
					client.signalLevel = item.getInt("SignalStrength")
					client.connectionTime = item.getInt("ConnectTime")
					client.isConnected = item.getBoolean("Active")
					// optLong gives 0 when a byte counter is absent, instead of failing the
					// client.
					client.receivedBytes = item.optLong("TotalBytesReceived")
					client.transmittedBytes = item.optLong("TotalBytesTransmitted")
				} else {
					// With no matching entry the client counts as disconnected; the byte counters
					// keep their previous values.
					client.networkName = null
					client.signalLevel = 0
					client.connectionTime = 0
					client.isConnected = false
				}
			} else {
				// Wired clients take the switch port's Alias as their network name and count as
				// connected only when its Status equals "Enabled", ignoring case.
				client.networkName = iface.getString("Alias")
				client.isConnected = iface.getString("Status").equals("Enabled", true)
			}
		} catch (e: JSONException) {
			// JSON and link errors are both turned into a generic "internal error", which
			// listItems passes on through handleError.
			throw TransportException("internal error")
		} catch (e: TransportException) {
			throw TransportException("internal error")
		}
	}

	private fun takeBlockAction(mac: String, blocked: MutableList<JSONObject>): Boolean {
		// The list is changed during iteration, which is tolerated only because the method returns
		// right after the removal. Each rule can therefore be claimed by at most one neighbour.
		for (item in blocked) {
			if (item.getString("MACAddress").equals(mac, true)) {
				blocked.remove(item)
				return item.getString("Action") == "DROP"
			}
		}
		return false
	}

	// follows a dotted link such as "Device.WiFi.AccessPoint.1." through nested objects
	private fun getNestedObject(rootObj: JSONObject, jsonLink: String?): JSONObject {
		// Example: "Device.WiFi.AccessPoint.1." splits into Device, WiFi, AccessPoint, 1 and a
		// trailing empty segment; empty segments keep the current node. A null link fails on !!,
		// and a missing key throws TransportException("Link is invalid").
		var node = rootObj
		val keys = jsonLink!!.split("\\.".toRegex()).toTypedArray()
		for (key in keys) {
			node = try {
				if (key.length > 0)  node.getJSONObject(key) else  node
			} catch (e: JSONException) {
				throw TransportException("Link is invalid")
			}
		}
		return node
	}

	// takes the number between the last two dots of a link like "Device.WiFi.APProfile.3."
	@Throws(TransportException::class)
	private fun parseProfileNumber(link: String): Int {
		try {
			// For "Device.WiFi.APProfile.3." startIndex is 23 and endIndex 21, so the substring is
			// "3". A link with no trailing dot yields "APProfile", which fails to parse and throws
			// TransportException.
			val startIndex = link.lastIndexOf('.')
			val endIndex = link.lastIndexOf('.', startIndex - 1)
			val number = link.substring(endIndex + 1, startIndex)
			return number.toInt()
		} catch (e: Exception) {
			throw TransportException("APProfile num parsing failed", e)
		}
	}

	@Throws(JSONException::class, TransportException::class)
	private fun getBooleanValue(result: Map<String, JSONObject>, key: String): Boolean {
		// A missing key throws TransportException naming it; a present key whose Value is not a
		// boolean throws JSONException.
		if (result[key] == null)  throw TransportException("No field: $key")
		val param = result[key]
		return param!!.getBoolean("Value")
	}

	@Throws(JSONException::class, TransportException::class)
	private fun getStringValue(result: Map<String, JSONObject>, key: String): String {
		if (result[key] == null) throw TransportException("No field: $key")
		val param = result[key]
		return param!!.getString("Value")
	}

	@Throws(JSONException::class)
	private fun buildWifiNetwork(result: Map<String, JSONObject>, radioNum: Int, accessPointNum: Int): WifiNetwork? {
		var networkName = ""
		var password = ""
		var is5ghz = false
		var securityMode = ""
		var enabledParam = ""
		var enabledRadio = ""
		try {
			// The access point's Profile link gives the profile number, which keys the SSID,
			// passphrase and security mode. The band is read from the radio itself.
			val apProfileKey = String.format(Locale.ENGLISH, "Device.WiFi.Radio.%d.AccessPoint.%d.Profile", radioNum, accessPointNum)
			val link = getStringValue(result, apProfileKey)
			val apProfileId = parseProfileNumber(link)
			val networkNameKey = String.format(Locale.ENGLISH, "Device.WiFi.APProfile.%d.SSID", apProfileId)
			val passwordKey = String.format(Locale.ENGLISH, "Device.WiFi.APProfile.%d.Security.KeyPassphrase", apProfileId)
			val bandKey = String.format(Locale.ENGLISH, "Device.WiFi.Radio.%d.OperatingFrequencyBand", radioNum)
			val securityModeKey = String.format(Locale.ENGLISH, "Device.WiFi.APProfile.%d.Security.ModeEnabled", apProfileId)
			enabledParam = String.format(Locale.ENGLISH, "Device.WiFi.Radio.%d.Enable", radioNum)
			enabledRadio = String.format(Locale.ENGLISH, "Device.WiFi.Radio.%d.AccessPoint.%d.Enable", radioNum, accessPointNum)

			// If any of the four values is absent, the pair yields no network instead of an
			// exception.
			if (!result.containsKey(networkNameKey) || !result.containsKey(passwordKey) || !result.containsKey(bandKey) || !result.containsKey(securityModeKey)) {
				 return null
			}
			networkName = getStringValue(result, networkNameKey)
			password = getStringValue(result, passwordKey)
			// Only the exact text "5GHz" marks a 5 GHz network.
			is5ghz = "5GHz" == getStringValue(result, bandKey)
			securityMode = getStringValue(result, securityModeKey)

		} catch (e: TransportException) {
			AppLog.logWarningWithCause(TAG, "Unable to get wifi networks", e)
			return null
		}
		var enabled = false
		try {
			// The radio's Enable is tried first. Any failure there falls back to the access
			// point's own Enable flag, and if that is missing too the network is dropped.
			enabled = getBooleanValue(result, enabledParam)
		} catch (e: Exception) {
			try {
				enabled = getBooleanValue(result, enabledRadio)
			} catch (e: TransportException) {
				AppLog.logWarningWithCause(TAG, "Unable to get wifi networks", e)
				return null
			}
		}
		try {
			return WifiNetwork(networkName, password, is5ghz, accessPointNum, securityMode, enabled)
		} catch (e: TransportException) {
			AppLog.logWarningWithCause(TAG, "Unable to get wifi networks", e)
		}
		return null
	}

	/**
	 * Query-string refresh, used by TokenRefreshTask when the JSON refresh fails. It sends no
	 * cookies, and any exception is logged and gives null, which makes the caller skip applying a
	 * token.
	 */
	private fun fetchRefreshedToken(userName: String) = try {
		val okHttpClient = ConnectionHelper.createHttpClient()
		val builder = Request.Builder()
		builder.url(device!!.toUrlString() + "/login?login=" + encodeQueryValue(userName) + "&refresh_token=" + encodeQueryValue(eventListener.refreshToken))
		builder.get()
		val request = builder.build()
		okHttpClient.newCall(request).execute()
	} catch (ex: Exception) {
		AppLog.logError(TAG, "Update_Token_ERROR")
		null
	}

	private fun encodeQueryValue(value: String?): String = URLEncoder.encode(value.toString(), "UTF-8")

	private fun scheduleTokenRefresh(userName: String) {
		// Each call adds another task to the same timer; earlier tasks keep running until the
		// timer is cancelled.
		if (timer == null) {
			timer = Timer()
		}
		// The task gets the timer so it can cancel it when a refresh cannot be applied.
		val refreshTask: TimerTask = TokenRefreshTask(getTimer(), userName)
		val eventListener = eventListener
		// refresh at 80% of the access timeout
		val delay = (eventListener.accessTimeout * 80 / 100).toLong() * 1000
		getTimer().scheduleAtFixedRate(refreshTask, delay, delay)
	}

	private fun readEncryptionHeaders(responseHeaders: Headers) {
		if (encrypted) {
			readHeaders(responseHeaders)
		}
	}

	private fun updateSessionId(responseHeaders: Headers) {
		// OkHttp's Headers.get returns only the last Set-Cookie value. Example:
		// "device-session-id=abc; Path=/" splits on ';', the first part contains the name, and the
		// text after '=' gives "abc". Without a match the session id is unchanged.
		val cookies = responseHeaders["Set-Cookie"]
		cookies?.let {
			for (value in it.split(";")) {
				if (value.contains("device-session-id")) {
					val sessionId = value.split("=")[1]
					this.sessionId = sessionId.trim()
					AppLog.logVerbose(TAG, "UPDATE device-session-id")
					break
				}
			}
		}

	}

	private fun sendRpcRequest(cmd: CommandRequest): RpcResponse {
		// JSON-RPC 2.0 envelope with a fixed id of 1. The token is included only when the command
		// carries a session.
		val `object` = JSONObject()
		`object`.put("jsonrpc", "2.0")
		`object`.put("method", cmd.getName())
		`object`.put("params", cmd.getPayload())
		`object`.put("id", 1)
		if (cmd.session != null) `object`.put("token", cmd.session!!.accessToken)
		val builder = Request.Builder()
		builder.url(device!!.withPath("/cpe"))
		val body = ConnectionHelper.createJsonBody(encodeBody(`object`.toString()))
		builder.post(body)
		val request = addCookies(builder)

		val client = ConnectionHelper.createHttpClient()
		val response = client.newCall(request).execute()

		// Only a missing body is rejected. The HTTP status is not checked, and the body is parsed
		// whatever the status.
		if (response.body == null) {
			throw  IOException("Response is null")
		}
		return RpcResponse(readBody(response))
	}

	private fun getNativeFirewallConfig(eventListener: EventListener): String {
		try {
			val cmd = CommandRequest.getParamAttributes(eventListener, "Device.Firewall.")
			val response = sendRpcRequest(cmd)
			// Returns the ParameterList array as JSON text for diffConfig. A non-success reply
			// throws TransportException, and other failures go through handleError.
			if (response.isSuccess) {
				return response.result.getJSONArray("ParameterList").toString()
			}
		} catch (e: Exception) {
			handleError(e)
		}
		throw  TransportException("Response is null")
	}

	override fun readBody(response: Response): String? {
		var body: String? = null
		var ret = response.body
		if (ret != null) {
			// The body can be read only once. Headers from this response update the session id
			// and, when encrypted, the encryption headers before connectionHash decodes the body.
			body = ret.string()
			updateSessionId(response.headers)
			return if (encrypted) {
				readEncryptionHeaders(response.headers)
				connectionHash.decode(body)
			} else {
				body
			}
		}
		return body
	}

	@Throws(JSONException::class)
	private fun toParamMap(response: RpcResponse): HashMap<String, JSONObject> {
		// Example: a ParameterList of [{"Name":"Device.X","Value":"1"}] maps "Device.X" to that
		// whole object. A null result or no ParameterList gives an empty map, so the getters then
		// throw "No field"; a repeated name keeps the last entry.
		val paramsMap = HashMap<String, JSONObject>()
		if (!response.isResultNull) {
			val result = response.result
			if (result.has("ParameterList")) {
				val array = result.getJSONArray("ParameterList")
				for (i in 0 until array.length()) {
					val param = array.getJSONObject(i)
					val name = param.getString("Name")
					paramsMap[name] = param
				}
			}
		}
		return paramsMap
	}

	private fun hasAccessPoint(result: Map<String, JSONObject>, radioNum: Int, accessPointNum: Int): Boolean {
		val keyAccessPoint = String.format(Locale.ENGLISH, "Device.WiFi.Radio.%d.AccessPoint.%d.Profile", radioNum, accessPointNum)
		return result.containsKey(keyAccessPoint)
	}

	private fun hasRadio(result: Map<String, JSONObject>, radioNum: Int): Boolean {
		// A radio counts as present only when its OperatingFrequencyBand is in the reply.
		val radioKey = String.format(Locale.ENGLISH, "Device.WiFi.Radio.%d.OperatingFrequencyBand", radioNum)
		return result.containsKey(radioKey)
	}

	@Throws(IOException::class, TransportException::class)
	private fun handleLoginResponse(loginResponse: Response): Boolean {
		// No body gives false; a body with a null result throws IOException, which makes hasAccess
		// fall back to oldLogin.
		if (loginResponse.body != null) {
			val response = RpcResponse(readBody(loginResponse))
			if (!response.isResultNull) {
				AppLog.logWarning(TAG, "dsysinit login result received")
				val result = response.result
				try {
					// Built before the presence check, so a missing AccessToken throws
					// JSONException here and the login returns false. The tokens are stored only
					// when all three fields are present.
					val cookieCode = "DMSD-Access-Token=" + result.getString("AccessToken")
					if (result.has("AccessTimeout") && result.has("RefreshToken") && result.has("AccessToken")) {
						setEventListener(
							EventListener(result.getString("AccessToken"), result.getString("RefreshToken"), result.getInt("AccessTimeout"))
						)
					}

					val cookieManager = CookieManager.getInstance()
					// Puts the access token into the WebView cookie store for the device URL.
					cookieManager.setCookie(device!!.toUrlString(), cookieCode)
					if (!encrypted) {
						updateSessionId(loginResponse.headers)
					}
				} catch (e: JSONException) {
					AppLog.logErrorWithCause(TAG, "set cookie error ", e)
					return false
				}
				return true
			} else {
				throw IOException("response error")
			}
		}
		return false
	}

	/**
	 * Each run posts a JSON refresh with the current tokens. On any failure it tries the
	 * query-string refresh, and if that response cannot be applied it cancels the whole timer,
	 * stopping every scheduled refresh. A null response from fetchRefreshedToken leaves the timer
	 * running.
	 */
	private inner class TokenRefreshTask(private val timer: Timer, private val userName: String) : TimerTask() {


		@Throws(IOException::class, JSONException::class, TransportException::class)
		private fun applyRefreshedToken(response: Response) {
			if (response.body != null) {
				val loginResponse = RpcResponse(readBody(response))
				if (!loginResponse.isResultNull) {
					updateSessionId(response.headers)
					AppLog.logWarning("NEWTOKEN", "access token refreshed")
					val result = loginResponse.result
					val cookieCode = "DMSD-Access-Token=" + result.getString("AccessToken")
					if (result.has("AccessTimeout") && result.has("RefreshToken") && result.has("AccessToken")) {
						setEventListener(
							EventListener(result.getString("AccessToken"), result.getString("RefreshToken"), result.getInt("AccessTimeout"))
						)
					}
					val cookieManager = CookieManager.getInstance()
					cookieManager.setCookie(device!!.toUrlString(), cookieCode)
				} else {
					throw IOException("response error")
				}

			}
		}

		@Throws(TransportException::class)
		private fun postRefreshLogin(): Response {
			return try {
				val tokenRefreshRequest = JSONObject()
					.put("login", userName)
					.put("refreshToken", eventListener.refreshToken)

				val builder = Request.Builder()
				builder.url(device!!.toUrlString() + "/login?")
				val body = ConnectionHelper.createJsonBody(encodeBody(tokenRefreshRequest.toString()))
				builder.post(body)

				val request = addCookies(builder, "DMSD-Access-Token=" + eventListener.accessToken)
				val client = ConnectionHelper.createHttpClient()
				client.newCall(request).execute()
			} catch (e: JSONException) {
				AppLog.logErrorWithCause(TAG, "set cookie error ", e)
				throw TransportException("Update_Token_ERROR")
			}
		}

		override fun run() {
			try {
				applyRefreshedToken(postRefreshLogin())
			} catch (e: Exception) {
				// fall back to the query-string refresh
				fetchRefreshedToken(userName)?.let { response ->
					try {
						applyRefreshedToken(response)
					} catch (ex: Exception) {
						timer.cancel()
					}
				}
			}
		}
	}

	companion object {
		private val TAG = AppLog.prefixTag("DSysInitClient")

	}
}
