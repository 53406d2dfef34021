/*
 * Lets DiffUtil work out row changes between two device lists. Rows are matched by MAC address and
 * redrawn when the device or its config count differs.
 */
package ru.drarano.drcu.devicebackups

import androidx.recyclerview.widget.DiffUtil
import ru.drarano.drcu.model.DeviceInfo

class DeviceInfoDiffCallback(private val oldList: List<DeviceInfo>, private val newList: List<DeviceInfo>) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A matching MAC counts as the same row even if other fields changed, so DiffUtil reports
        // an update rather than a removal and an insertion.
        return oldList[oldItemPosition].macAddress == newList[newItemPosition].macAddress
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // DeviceInfo equality leaves out configsCount, which the row shows, so it is compared too.
        return oldList[oldItemPosition] == newList[newItemPosition] &&
            oldList[oldItemPosition].configsCount == newList[newItemPosition].configsCount
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }
}
