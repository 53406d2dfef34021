/*
 * Models one client device of the router as a mutable data class that can be turned into a JSON
 * enable request or passed between Android components as a Parcelable. writeToParcel and
 * ClientCreator.createFromParcel must read and write the same fields in the same order. The
 * nullable signal level is written as a presence int, followed by the value only when it is
 * present. The DEFAULTS companion holds the static CREATOR and a factory for a placeholder client.
 */
package ru.drarano.drcu.clients.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
A single client device known to the router.
 */
data class Client(
        var hostName: String?, var macAddress: String?, var ipAddress: String?, var connectionType: String,
        var networkName: String?, var connectionTime: Int, var signalLevel: Int?, var port: String?, var flag: String,
        var isConnected: Boolean = false, var isBlocked: Boolean = false, var pos: Int = -1, var deviceId: Int = -1,
        var receivedBytes: Long = 0, var transmittedBytes: Long = 0
) : Parcelable {

    @Throws(JSONException::class)
    fun toEnableJson(): String {
        // The value follows the current block state: an unblocked client yields "DROP" and a
        // blocked one yields "ACCEPT".
        val enable = if (!isBlocked) "DROP" else "ACCEPT"
        return JSONObject().apply {
            put("enable", enable)
            // A null host name is sent as an empty string, so the key is always present.
            put("hostname", hostName?:"")
            put("id", deviceId)
            // org.json drops a key whose value is null, so a client with no MAC produces JSON
            // without "mac".
            put("mac", macAddress)
            put("state", true)
        }.toString()
    }

    // Parcelable requires a static CREATOR field.
    companion object DEFAULTS {
        @JvmField
        val CREATOR: Parcelable.Creator<Client> = ClientCreator()
        /**
         * The placeholder has no names or addresses, type "UNKNOWN", flag "delay", signal 0, is
         * blocked and not connected, and has pos and deviceId set to -1.
         */
        fun createEmpty(): Client {
            return Client(null, null, null, "UNKNOWN", null,
                    0, 0, null, "delay", false, true, -1, -1)
        }

        fun create(): Client = createEmpty()

    }

    /**
     * Equality checks only host name, MAC, IP, the connected and blocked flags and both byte
     * counters. Type, network name, time, signal, port, flag, pos and deviceId are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Client

        if (hostName != other.hostName) return false
        if (macAddress != other.macAddress) return false
        if (ipAddress != other.ipAddress) return false
        if (isConnected != other.isConnected) return false
        if (isBlocked != other.isBlocked) return false
        if (receivedBytes != other.receivedBytes) return false
        if (transmittedBytes != other.transmittedBytes) return false

        return true
    }

    /**
     * Starts from 0 and folds in every field with the 31 multiplier, using 0 for each null.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (hostName?.hashCode() ?: 0)
        result = 31 * result + (macAddress?.hashCode() ?: 0)
        result = 31 * result + (ipAddress?.hashCode() ?: 0)
        result = 31 * result + connectionType.hashCode()
        result = 31 * result + (networkName?.hashCode() ?: 0)
        result = 31 * result + connectionTime
        result = 31 * result + (signalLevel ?: 0)
        result = 31 * result + (port?.hashCode() ?: 0)
        result = 31 * result + flag.hashCode()
        result = 31 * result + isConnected.hashCode()
        result = 31 * result + isBlocked.hashCode()
        result = 31 * result + pos
        result = 31 * result + deviceId
        result = 31 * result + receivedBytes.hashCode()
        result = 31 * result + transmittedBytes.hashCode()
        return result
    }


    /** Creates [Client] instances from a [Parcel]. */
    class ClientCreator : Parcelable.Creator<Client> {
        override fun createFromParcel(source: Parcel): Client {
            val hostName = source.readString()
            val macAddress = source.readString()
            val ipAddress = source.readString()
            // connectionType and flag are non-null fields and are always written as strings, so !!
            // holds for parcels produced by writeToParcel.
            val conType = source.readString()!!
            val netName = source.readString()
            val connTime = source.readInt()
            val sigLevel = if (source.readInt() == 0) null else source.readInt()
            val port = source.readString()
            val flag = source.readString()!!
            // Booleans travel as ints, and any non-zero value reads back as true.
            val connStatus = source.readInt() != 0
            val blocked = source.readInt() != 0
            val pos = source.readInt()
            val id = source.readInt()
            val received = source.readLong()
            val transmitted = source.readLong()
            return Client(hostName, macAddress, ipAddress, conType, netName,
                    connTime, sigLevel, port, flag, connStatus, blocked, pos, id, received, transmitted)
        }

        override fun newArray(size: Int): Array<Client?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(hostName)
        dest.writeString(macAddress)
        dest.writeString(ipAddress)
        dest.writeString(connectionType)
        dest.writeString(networkName)
        dest.writeInt(connectionTime)
        // This marker must come before the value so that createFromParcel knows whether a second
        // int follows.
        dest.writeInt(signalLevel?.let { 1 } ?: 0)
        signalLevel?.run { dest.writeInt(this) }
        dest.writeString(port)
        dest.writeString(flag)
        dest.writeInt(if (isConnected) 1 else 0)
        dest.writeInt(if (isBlocked) 1 else 0)
        dest.writeInt(pos)
        dest.writeInt(deviceId)
        dest.writeLong(receivedBytes)
        dest.writeLong(transmittedBytes)
    }
}
