/*
 * Pairs a backup file with whether it was checked. Two items are equal only when both the file and
 * the flag match.
 */
package ru.drarano.drcu.backup

import java.io.File

class BackupItem(val file: File, val isSelected: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BackupItem) return false

        if (file != other.file) return false
        if (isSelected != other.isSelected) return false

        return true
    }

    override fun hashCode(): Int {
        var result = file.hashCode()
        // The flag adds 1 after the file hash is multiplied by 31, so the same file checked and
        // unchecked gets different hashes.
        result = 31 * result + (if (isSelected) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "BackupUiData(file=$file, isSelected=$isSelected)"
    }

}
