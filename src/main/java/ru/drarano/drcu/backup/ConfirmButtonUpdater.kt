/*
 * Row-click listener that enables the dialog's positive button only while the adapter has at least
 * one checked row.
 */
package ru.drarano.drcu.backup

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog

internal class ConfirmButtonUpdater(
    private val adapter: BackupAdapter,
    private val fragment: DeviceBackupsFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        val button: Button =
            (fragment.getDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        button.setEnabled(adapter.hasSelection())
    }

}
