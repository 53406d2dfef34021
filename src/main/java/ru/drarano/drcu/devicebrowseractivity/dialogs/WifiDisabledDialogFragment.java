/*
 * Shows a dialog saying that Wi-Fi is off, with one button to retry and one that asks the host to
 * open settings. The host activity receives both choices through WifiDisabledListener and must
 * implement it. The theme colors come from the arguments set by newInstance and tint both buttons
 * once the dialog is shown. The instance is retained across configuration changes.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class WifiDisabledDialogFragment extends DialogFragment {
    private WifiDisabledListener listener;
    private ThemeColors colors;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement WifiDisabledListener fails with a
        // RuntimeException.
        if (context instanceof WifiDisabledListener) {
            listener = (WifiDisabledListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnWifiDisabledListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, colors stays null and is passed to TintHelper as it is.
        if (getArguments() != null)
            colors = getArguments().getParcelable("colors");
        // Retaining the instance, together with clearing the dismiss message in onDestroyView,
        // keeps the dialog up across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is destroyed during a configuration change.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach are dropped by the null checks in the
        // notify methods.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            requireActivity());
        builder.setTitle(R.string.dialog_wifi_disabled_title);
        builder.setMessage(R.string.dialog_wifi_disabled_message);
        builder.setPositiveButton(
            R.string.dialog_wifi_disabled_pos_but,
            this::onPositiveClicked);
        builder.setNegativeButton(
            R.string.webview_exit,
            this::onExitClicked);
        Dialog dialog = builder.create();
        // Tinting runs in the show listener, once the dialog's buttons can be fetched.
        dialog.setOnShowListener(this::styleDialogButtons);
        return dialog;
    }

    private void notifyRetry() {
        if (listener != null) {
            listener.onRetry();
        }
    }

    private void notifyOpenSettings() {
        if (listener != null) {
            listener.onOpenSettings();
        }
    }

    private void onPositiveClicked(DialogInterface dialogInterface, int i) {
        // The host is notified before the dialog is dismissed.
        notifyRetry();
        dismiss();
    }

    /**
     * The negative button, labelled with webview_exit, calls onOpenSettings and does not call dismiss
     * here.
     */
    private void onExitClicked(DialogInterface dialogInterface, int i) {
        notifyOpenSettings();
    }

    private void styleDialogButtons(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        TintHelper.tintButton(
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE),
            colors
        );
        TintHelper.tintButton(
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE),
            colors
        );
    }

    /**
     * The colors travel in the arguments so they can be read again if the fragment is recreated.
     */
    public static WifiDisabledDialogFragment newInstance(ThemeColors colors) {
        WifiDisabledDialogFragment fragment = new WifiDisabledDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("colors", colors);
        fragment.setArguments(args);
        return fragment;
    }

    public interface WifiDisabledListener {
        void onRetry();

        void onOpenSettings();
    }
}
