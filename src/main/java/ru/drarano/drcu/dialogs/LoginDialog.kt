/*
 * Builds an AlertDialog from the dialog_login layout and fills the name field from the argument
 * set by newInstance. The help and forgot-password links each show another dialog on the parent
 * fragment manager. Cancel only dismisses the dialog. OK reads both fields as typed, so either may
 * be empty.
 */
package ru.drarano.drcu.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import ru.drarano.drcu.R
import ru.drarano.drcu.model.Credentials

/**
 * Asks for the router's user name and password when the connect pass ends in "Authorization
 * needed". OK hands them to the host activity, which must implement LoginListener.
 */
class LoginDialog : DialogFragment() {

    interface LoginListener {
        fun onLogin(user: Credentials)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_login, null)
        val name = view.findViewById<EditText>(R.id.login_name)
        val password = view.findViewById<EditText>(R.id.login_password)
        // requireArguments() throws IllegalStateException when the dialog was built without
        // newInstance. A null user leaves the name field empty.
        name.setText(requireArguments().getString(ARG_USER))
        view.findViewById<View>(R.id.login_help).setOnClickListener { LoginHelpDialog().show(parentFragmentManager, null) }
        view.findViewById<View>(R.id.login_forgot).setOnClickListener { LoginForgotPassDialog().show(parentFragmentManager, null) }
        // The OK handler casts the activity to LoginListener, so a host activity that does not
        // implement it fails with ClassCastException only when OK is tapped.
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.change_name_password)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                (requireActivity() as LoginListener).onLogin(Credentials(name.text.toString(), password.text.toString()))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_USER = "user"

        /**
         * The user may be null, for example when no name is known yet.
         */
        fun newInstance(user: String?) = LoginDialog().apply { arguments = bundleOf(ARG_USER to user) }
    }
}
