/*
 * Carries the state of a firmware update so that it can pass through a Parcel, writing and reading
 * its seven fields in one fixed order.
 */
package ru.drarano.drcu.homeactivity.buttons

import android.os.Parcel
import android.os.Parcelable
import ru.drarano.drcu.connection.Connection
import ru.drarano.drcu.model.DeviceInfo
import ru.drarano.drcu.update2.UpdateInfo

class UpdateState @JvmOverloads constructor(val connectionInfo: Connection, val description: String, val deviceInfo: DeviceInfo, val enabled: Boolean, val updateInfo: UpdateInfo, val status: Status, val cancellable: Boolean = false): Parcelable {
	/**
	 * Reads fields in exactly the order writeToParcel writes them; each !! throws if a value comes
	 * back null, and a nonzero byte means true.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readParcelable(Connection::class.java.classLoader)!!,
		parcel.readString()!!,
		parcel.readParcelable(DeviceInfo::class.java.classLoader)!!,
		parcel.readByte() != 0.toByte(),
		parcel.readParcelable(UpdateInfo::class.java.classLoader)!!,
		parcel.readSerializable() as Status,
		parcel.readByte() != 0.toByte()
	)

	enum class Status {
		IN_PROGRESS,
		COMPLETE,
		ERROR,
		CANCELLED,
		AVAILABLE
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(connectionInfo, flags)
		parcel.writeString(description)
		parcel.writeParcelable(deviceInfo, flags)
		parcel.writeByte(if (enabled) 1 else 0)
		parcel.writeParcelable(updateInfo, flags)
		// The status enum travels as a Serializable and is cast back on reading.
		parcel.writeSerializable(status)
		parcel.writeByte(if (cancellable) 1 else 0)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Android looks the creator up through the static CREATOR field, which this companion's name
	 * provides.
	 */
	companion object CREATOR : Parcelable.Creator<UpdateState> {
		override fun createFromParcel(parcel: Parcel): UpdateState {
			return UpdateState(parcel)
		}

		/**
		 * Returns an array of the requested size filled with nulls.
		 */
		override fun newArray(size: Int): Array<UpdateState?> {
			return arrayOfNulls(size)
		}
	}
}
