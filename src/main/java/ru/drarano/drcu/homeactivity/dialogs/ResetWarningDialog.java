/*
 * Warns that an update may reset the device, or will reset it when the status is FORCE, and lets
 * the user continue or cancel. createFactory captures the status, device, connection and update.
 * newInstance packs them into the arguments, and onCreate unpacks them into fields. Continue hands
 * the three parcelable values to the host through ResetWarningListener.onReset, while Cancel and
 * the dismiss handler report onResetCancelled. The host activity must implement the listener;
 * onDetach clears it, and the fragment is retained.
 */
package ru.drarano.drcu.homeactivity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.homeactivity.HomeNavigator;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.update2.UpdateInfo;

public class ResetWarningDialog extends DialogFragment {
    /**
     * Only FORCE selects the force-reset text; any other status, or null when arguments are
     * missing, selects the maybe-reset text.
     */
    private UpdateInfo.UpdateStatus resetState;
    private DeviceInfo device;
    private Connection connection;
    private UpdateInfo update;

    private static ResetWarningDialog newInstance(final UpdateInfo.UpdateStatus resetState, final DeviceInfo device, final Connection connection, final UpdateInfo update)
    {
        final Bundle args = new Bundle();
        // The UpdateStatus is stored as a Serializable and must be cast back the same way in onCreate.
        args.putSerializable("reset_state", resetState);
        args.putParcelable("connection_info", connection);
        args.putParcelable("device_info", device);
        args.putParcelable("update_info", update);

        final ResetWarningDialog dialog = new ResetWarningDialog();
        dialog.setArguments(args);

        return dialog;
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onResetCancelled();
        }
    }

    private void notifyReset() {
        if (listener != null) {
            // Passes the values read in onCreate unchanged; each is null if the fragment had no
            // arguments.
            listener.onReset(connection, device, update);
        }
    }

    /**
     * Every getDialog call rebuilds the dialog from the same captured values; containsFragment
     * matches any ResetWarningDialog, whatever its arguments.
     */
    public static HomeNavigator createFactory(final UpdateInfo.UpdateStatus resetState, final DeviceInfo device, final Connection connection, final UpdateInfo update) {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance(resetState, device, connection, update);
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof ResetWarningDialog;
            }
        };
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host without ResetWarningListener fails here with a RuntimeException rather than
        // dropping the reset decision.
        if (context instanceof ResetWarningListener) {
            listener = (ResetWarningListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ResetWarningListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // The key must match the one newInstance used; the cast assumes the stored value is an
            // UpdateStatus.
            resetState = (UpdateInfo.UpdateStatus) args.getSerializable("reset_state");
            connection = args.getParcelable("connection_info");
            device = args.getParcelable("device_info");
            update = args.getParcelable("update_info");
        }
        // Retention keeps the unpacked fields and the fragment itself across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                .setMessage(resetState == UpdateInfo.UpdateStatus.FORCE ? R.string.update_warning_force_reset:R.string.update_warning_maybe_reset)
                .setPositiveButton(R.string.contin, (dialogInterface, i) -> onContinueClicked(dialogInterface, i))
                .setNegativeButton(R.string.cancel,  (dialogInterface, i) -> onCancelClicked(dialogInterface, i))
                .setOnDismissListener(dialogInterface -> onDismissed(dialogInterface))
                .create();
    }

    /**
     * Cancel reports onResetCancelled directly from its click handler.
     */
    private void onCancelClicked(final DialogInterface dialogInterface, final int i) {
        notifyCancel();
    }

    /**
     * The dismiss listener fires after every close, including after Continue, so onResetCancelled also
     * follows onReset.
     */
    private void onDismissed(final DialogInterface dialogInterface) {
        notifyCancel();
    }
    private void onContinueClicked(final DialogInterface dialogInterface, final int i) {
        notifyReset();
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        // No listener call here; a back press still reaches onResetCancelled through the dismiss
        // listener.
        super.onCancel(dialogInterface);

    }

    /**
     * Used by notifyCancel and notifyReset above; set in onAttach and null after onDetach.
     */
    private ResetWarningListener listener;

    public interface ResetWarningListener {
        void onReset(final Connection connection, final DeviceInfo device, final UpdateInfo update);
        void onResetCancelled();
    }

}
