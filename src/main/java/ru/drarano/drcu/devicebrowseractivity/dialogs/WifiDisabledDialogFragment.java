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

/**
 * Dialog shown when Wi-Fi is off. It offers a retry or a settings action to a host that implements
 * WifiDisabledListener.
 */
public class WifiDisabledDialogFragment extends DialogFragment {
    private WifiDisabledListener listener;
    private ThemeColors colors;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WifiDisabledListener) {
            listener = (WifiDisabledListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnWifiDisabledListener");
        }
    }

    @Override
    public void F0(Bundle savedInstanceState) {
        super.F0(savedInstanceState);
        // colors stays null without arguments and is passed as is to TintHelper.
        if (z() != null)
            colors = z().getParcelable("colors");
        X1(true);
    }

    @Override
    public void M0() {
        // The dismiss message is cleared so a retained instance does not post it after its view is
        // destroyed.
        Dialog dialog = h2();
        if ((dialog != null) && Y()) {
            dialog.setDismissMessage(null);
        }
        super.M0();
    }

    @Override
    public void N0() {
        super.N0();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            E1());
        builder.t(R.string.dialog_wifi_disabled_title);
        builder.g(R.string.dialog_wifi_disabled_message);
        builder.p(
            R.string.dialog_wifi_disabled_pos_but,
            this::onPositiveClicked);
        builder.k(
            R.string.webview_exit,
            this::onExitClicked);
        Dialog dialog = builder.a();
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

    /**
     * Retry dismisses the dialog explicitly after notifying the host.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int i) {
        notifyRetry();
        f2();
    }

    /**
     * The negative button, labelled with webview_exit, calls onOpenSettings and does not call f2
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

    public static WifiDisabledDialogFragment newInstance(ThemeColors colors) {
        WifiDisabledDialogFragment fragment = new WifiDisabledDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("colors", colors);
        fragment.N1(args);
        return fragment;
    }

    public interface WifiDisabledListener {
        void onRetry();

        void onOpenSettings();
    }
}
