/*
 * Converts byte counts into readable text using binary units of 1024, with the unit labels taken
 * from string resources. Both format and formatRange delegate to the private formatSize, which
 * picks the largest unit not above the value and prints two decimals. formatRange joins two such
 * results with " / ".
 */
package ru.drarano.drcu.result

import android.content.res.Resources
import ru.drarano.drcu.R

class DataSize {

    companion object {
        /**
         * The unit sizes are powers of 1024, each built from the one below, so GIGABYTE is
         * 1,073,741,824 bytes.
         */
        private var KILOBYTE: Long = 1024

        private var MEGABYTE: Long = 1024 * 1024

        private var GIGABYTE: Long = MEGABYTE * 1024

        private var TERABYTE: Long = GIGABYTE * 1024

        fun getGigabyte(): Long {
            return GIGABYTE
        }

        fun getKilobyte(): Long {
            return KILOBYTE
        }

        fun getMegabyte(): Long {
            return MEGABYTE
        }

        fun getTerabyte(): Long {
            return TERABYTE
        }

        // Format a size in bytes to string with unit (bytes, kBytes, mBytes, gBytes, tBytes - 2 digits after the point)
        private fun formatSize(resource: Resources, size: Long): String {
            // All four quotients are computed up front, but only the one for the chosen range is
            // printed; for example, 1536 gives 1.5 and prints as "1.50" followed by the kilobyte
            // label.
            try {
                val sizeInKB = size.toDouble() / getKilobyte()
                val sizeInMB = sizeInKB / getKilobyte()
                val sizeInGB = sizeInMB / getKilobyte()
                val sizeInTb = sizeInGB / getKilobyte()
                // Values below 1024, negatives included, print as a whole number with the byte
                // label and no decimals.
                if (size < getKilobyte()) {
                    return "$size ${resource.getString(R.string.b)}"
                } else if (getKilobyte() <= size && getMegabyte() > size) {
                    // "%.2f" formats with the default locale, so the decimal separator follows the
                    // device settings.
                    return "${"%.2f".format(sizeInKB)} ${resource.getString(R.string.kb)}"
                } else if (getMegabyte() <= size && getGigabyte() > size) {
                    return "${"%.2f".format(sizeInMB)} ${resource.getString(R.string.mb)}"
                } else if (getGigabyte() <= size && getTerabyte() > size) {
                    return "${"%.2f".format(sizeInGB)} ${resource.getString(R.string.gb)}"
                } else if (size >= getTerabyte()) {
                    return "${"%.2f".format(sizeInTb)} ${resource.getString(R.string.tb)}"
                }
            } catch (e: Exception) {
                // Any exception, such as a missing string resource, turns into an empty string
                // rather than propagating.
                return ""
            }
            return ""
        }

        fun format(resource: Resources, size: Long): String {
            return formatSize(resource, size)
        }

        /**
         * Either side is empty if its formatting failed, and the " / " separator still appears.
         */
        fun formatRange(resource: Resources, first: Long, second: Long): String {
            return "${formatSize(resource, first)} / ${formatSize(resource, second)}"
        }
    }


}
