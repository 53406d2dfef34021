/*
 * Explains why write permission is needed, in one of two forms chosen by the forever flag passed
 * to newInstance. When forever is true, the dialog points the user to settings with Settings and
 * Cancel buttons, and Settings calls the host's onSettings. Otherwise it shows a single Continue
 * button that calls onContinue. The host activity must implement OnPermissionRequestListener, and
 * clicks made while the listener is cleared after detach are ignored. Back and outside touches
 * cannot close the dialog, so only a button closes it.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class WritePermissionDialogFragment extends DialogFragment {
    private ThemeColors colors;
    private OnPermissionRequestListener listener;
    /**
     * Read from the arguments in onCreate. It is false when none are set, which selects the
     * Continue form.
     */
    private boolean forever;

    public static WritePermissionDialogFragment newInstance(boolean forever, ThemeColors colors) {
        Bundle args = new Bundle();
        args.putBoolean("forever", forever);
        args.putParcelable("colors", colors);
        WritePermissionDialogFragment fragment = new WritePermissionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both notify methods skip the call when the listener is null, which is the case from onDetach
     * until the next onAttach.
     */
    private void notifyContinue() {
        if (this.listener != null) {
            this.listener.onContinue();
        }
    }

    private void notifySettings() {
        if (this.listener != null) {
            this.listener.onSettings();
        }
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        notifySettings();
    }

    private void onContinueClicked(DialogInterface dialog, int which) {
        notifyContinue();
    }

    private void applyButtonColors(DialogInterface dialog) {
        // The cast is to the platform android.app.AlertDialog, the type this fragment's builder
        // creates.
        AlertDialog alertDialog = (AlertDialog) dialog;

        TintHelper.tintButton(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), this.colors);
        TintHelper.tintButton(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), this.colors);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time so a host that cannot handle Settings or Continue fails at once,
        // not on the first click.
        if (!(context instanceof OnPermissionRequestListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnPermissionRequestListener");
        }
        this.listener = (OnPermissionRequestListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();
            this.forever = args.getBoolean("forever");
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
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Blocks Back and outside touches, so only the buttons close the dialog. When forever is
        // false, Continue is the only way out.
        setCancelable(false);
        AlertDialog alertDialog;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        // forever true means the user must grant write permission from the settings screen, so the
        // dialog offers Settings instead of Continue.
        if (this.forever) {
            alertBuilder.setMessage(R.string.dialog_message_should_grant_write_permission_in_settings);
            alertBuilder.setPositiveButton(R.string.settings, this::onSettingsClicked);
            // Cancel notifies nobody, so the host gets no callback when the user declines to open
            // settings.
            alertBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            });
        } else {
            alertBuilder.setMessage(R.string.dialog_message_should_grant_write_permission);
            alertBuilder.setPositiveButton(R.string.contin, this::onContinueClicked);
        }
        alertDialog = alertBuilder.create();

        // Tinting runs on show, when the buttons exist. The same listener serves both forms.
        alertDialog.setOnShowListener(this::applyButtonColors);

        return alertDialog;
    }

    public interface OnPermissionRequestListener {
        void onSettings();

        void onContinue();
    }
}
