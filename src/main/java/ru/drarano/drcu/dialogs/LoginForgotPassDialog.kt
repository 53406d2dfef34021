/*
 * Shows one message about a forgotten login password, with an OK button that closes the dialog.
 */
package ru.drarano.drcu.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.drarano.drcu.R

class LoginForgotPassDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(R.string.login_forgot_pass)
        // Dismissing through the fragment, not just the dialog, also removes the fragment from its
        // manager, so it is not shown again on recreation.
        builder.setPositiveButton(R.string.ok) { _, _ -> dismiss() }
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private var viewCache: HashMap<*, *>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

}
