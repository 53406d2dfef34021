/*
 * Shows a JavaScript alert message in a retained dialog with a single OK button and reports the
 * outcome to the pending JsResult. The host activity must implement OnJsAlertListener, and
 * onAttach takes the JsResult from it the first time only. Pressing OK confirms the result, while
 * cancelling the dialog with Back or an outside touch cancels it, so the script's wait is ended on
 * both paths. The message and colors come from the argument bundle written by newInstance and are
 * read in onCreate.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.JsResult;

import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class JsAlertDialogFragment extends DialogFragment {
    /**
     * Set once from the listener and then kept by the retained instance. onAttach runs again on
     * each new activity, and its null check stops a later attach from replacing this value.
     */
    private JsResult jsResult;
    private String message;
    private ThemeColors colors;
    private OnJsAlertListener listener;

    private void onPositiveClick(DialogInterface dialog, int which) {
        jsResult.confirm();
    }

    /**
     * Uses the platform android.app.AlertDialog, the same type the builder in onCreateDialog
     * makes, so the cast holds. Only the positive button is tinted because it is the only one set.
     */
    private void applyButtonColors(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        TintHelper.tintButton(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE), colors);
    }

    public static JsAlertDialogFragment newInstance(String message, ThemeColors colors) {
        JsAlertDialogFragment fragment = new JsAlertDialogFragment();
        Bundle args = new Bundle();

        args.putString("message", message);
        args.putParcelable("colors", colors);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must supply the JsResult, because both the OK and cancel paths call into it.
        if (!(context instanceof OnJsAlertListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnJsAlertListener");
        }
        this.listener = (OnJsAlertListener) context;
        if (this.jsResult == null) {
            this.jsResult = this.listener.getJsResult();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            this.message = args.getString("message");
            this.colors = args.getParcelable("colors");
        }
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Prevents the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops the retained fragment from holding the old activity until
        // the next attach.
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(this.message)
                .setPositiveButton(R.string.ok, this::onPositiveClick)
                .create();

        alertDialog.setOnShowListener(this::applyButtonColors);

        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Fires for Back or an outside touch but not for the OK button, so one dismissal never
        // calls both confirm and cancel.
        this.jsResult.cancel();
    }

    public interface OnJsAlertListener {
        JsResult getJsResult();
    }
}
