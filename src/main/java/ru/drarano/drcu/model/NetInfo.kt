/*
 * Describes a network interface as strings: name, MAC, IP, mask, connection status and a status
 * value. Only status is public and non-null. It can travel in a Parcel: writeToParcel writes the
 * six strings in a fixed order, and NetInfoCreator reads them back in that same order into the
 * constructor. Adding or reordering a field therefore means changing both sides together.
 */
package ru.drarano.drcu.model

import android.os.Parcel
import android.os.Parcelable

class NetInfo : Parcelable {

    private val name: String?
    private val mac: String?
    private val ip: String?
    private val mask: String?
    private val connectionStatus: String?
    val status: String

    constructor(name: String?, mac: String?, ip: String?, mask: String?, connectionStatus: String?, status: String) {
        this.name = name
        this.mac = mac
        this.ip = ip
        this.mask = mask
        this.connectionStatus = connectionStatus
        this.status = status
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Null fields compare equal only to null, through Kotlin's null-aware !=.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetInfo) return false

        if (name != other.name) return false
        if (mac != other.mac) return false
        if (ip != other.ip) return false
        if (mask != other.mask) return false
        if (connectionStatus != other.connectionStatus) return false
        return status == other.status
    }

    override fun hashCode(): Int {
        // A null field contributes 0, and each step multiplies the running value by 31. For
        // example, with every nullable field null, the result is just status.hashCode().
        var result = name?.hashCode() ?: 0
        result = 31 * result + (mac?.hashCode() ?: 0)
        result = 31 * result + (ip?.hashCode() ?: 0)
        result = 31 * result + (mask?.hashCode() ?: 0)
        result = 31 * result + (connectionStatus?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return "NetInfo(name=$name, mac=$mac, ip=$ip, mask=$mask, connectionStatus=$connectionStatus, status=$status)"
    }


    /**
     * The flags argument is ignored. The write order must match the six reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.run {
            writeString(name)
            writeString(mac)
            writeString(ip)
            writeString(mask)
            writeString(connectionStatus)
            writeString(status)
        }

    }

    class NetInfoCreator : Parcelable.Creator<NetInfo> {
        override fun createFromParcel(parcel: Parcel): NetInfo {
            return NetInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NetInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<NetInfo> = NetInfoCreator()
    }

}
