/*
 * Shows a JavaScript confirm message in a retained dialog and turns the user's choice into a call
 * on the pending JsResult. The host activity must implement OnJsConfirmListener, and onAttach
 * takes the JsResult from it only while none is held, so the retained instance keeps the same
 * result after the activity is recreated. OK calls confirm, while Cancel, Back or an outside touch
 * call cancel. The message and colors come from the argument bundle that newInstance fills and
 * onCreate reads.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.JsResult;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class JsConfirmDialogFragment extends DialogFragment {
    /**
     * Fetched in onAttach only while still null, so a reattach to a recreated activity keeps the
     * original result.
     */
    private JsResult jsResult;
    private String message;
    private ThemeColors colors;
    private OnJsConfirmListener listener;

    /**
     * For a page's confirm() call, confirm makes it return true.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        jsResult.confirm();
    }

    /**
     * Cancel makes the page's confirm() return false, the same outcome as onCancel.
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        jsResult.cancel();
    }

    /**
     * The cast is to androidx AlertDialog, matching the builder in onCreateDialog. The buttons
     * exist only once the dialog is shown, so tinting waits for the show listener.
     */
    private void applyButtonColors(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        TintHelper.tintButton(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), colors);
        TintHelper.tintButton(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), colors);
    }

    public static JsConfirmDialogFragment newInstance(String message, ThemeColors colors) {
        JsConfirmDialogFragment fragment = new JsConfirmDialogFragment();
        Bundle args = new Bundle();

        args.putString("message", message);
        args.putParcelable("colors", colors);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must provide the JsResult, because every button and the cancel path use it.
        if (!(context instanceof OnJsConfirmListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnConfirmListener");
        }
        this.listener = (OnJsConfirmListener) context;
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
        // Clears the reference so the retained fragment does not hold the old activity between
        // detach and the next attach.
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog alertDialog;

        builder.setMessage(this.message);
        builder.setPositiveButton(R.string.ok, this::onPositiveClick);
        builder.setNegativeButton(R.string.cancel, this::onNegativeClick);
        alertDialog = builder.create();

        alertDialog.setOnShowListener(this::applyButtonColors);

        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for Back or an outside touch only. A button click dismisses without cancelling, so
        // cancel is not called a second time after OK.
        this.jsResult.cancel();
    }

    public interface OnJsConfirmListener {
        JsResult getJsResult();
    }
}
