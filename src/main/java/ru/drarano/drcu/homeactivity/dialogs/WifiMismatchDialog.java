/*
 * Shows the wifi_mismatch message filled with the device name and the Wi-Fi connection name, and
 * asks whether to connect. createFactory captures the device and connection, newInstance stores
 * them in the arguments, and onCreate reads them back. Connect hands them to the host through
 * WifiMismatchListener.onConnect. Cancel, the dismiss handler and onCancel each report
 * onCancelled. The host must implement the listener; onDetach clears it, and the fragment is
 * retained across configuration changes.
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
import ru.drarano.drcu.connection.WifiConnection;

public class WifiMismatchDialog extends DialogFragment
{

    /**
     * Device and connection travel in the arguments bundle so they survive recreation of the
     * fragment; onCreate reads them back under the same keys.
     */
    private static WifiMismatchDialog newInstance(final DeviceInfo device, final WifiConnection connection)
    {
        final WifiMismatchDialog dialog = new WifiMismatchDialog();

        final Bundle args = new Bundle();
        // The key "dev_name" holds the whole DeviceInfo, not a name; onCreate must read the same key.
        args.putParcelable("dev_name", device);
        args.putParcelable("connection", connection);
        dialog.setArguments(args);

        return dialog;
    }

    public interface WifiMismatchListener {
        void onCancelled();
        void onConnect(WifiConnection connection, DeviceInfo device);
    }

    /**
     * Set in onAttach and nulled in onDetach; notifyCancel and notifyConfirm skip the call while
     * it is null.
     */
    private WifiMismatchListener listener;
    private DeviceInfo device;
    private WifiConnection connection;

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    private void notifyConfirm() {
        if (listener != null) {
            listener.onConnect(connection, device);
        }
    }

    /**
     * Each getDialog call builds a new dialog from the captured values; containsFragment
     * matches any instance of this class, whatever its arguments.
     */
    public static HomeNavigator createFactory(final DeviceInfo device, final WifiConnection connection) {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance(device, connection);
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof WifiMismatchDialog;
            }
        };
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host without WifiMismatchListener fails at attach with a RuntimeException.
        if (context instanceof WifiMismatchListener) {
            listener = (WifiMismatchListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement WifiMismatchListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the DeviceInfo back from the same dev_name key newInstance wrote.
            device = getArguments().getParcelable("dev_name");
            connection = getArguments().getParcelable("connection");
        }
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // device and connection must be non-null here, because getName is called on both; a
        // fragment built without arguments fails when its dialog is created.
        return new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.wifi_mismatch, device.getName(), connection.getName()))
            .setPositiveButton(R.string.connect, (dialogInterface, i) -> onConfirmClicked(dialogInterface, i))
            .setNegativeButton(R.string.cancel,  (dialogInterface, i) -> onCancelClicked(dialogInterface, i))
            .setOnDismissListener(dialogInterface -> onDismissed(dialogInterface))
            .create();
    }

    /**
     * The Cancel button reports onCancelled from its own click handler.
     */
    private void onCancelClicked(final DialogInterface dialogInterface, final int i) {
        notifyCancel();
    }

    /**
     * Also reports onCancelled, with no check of which action closed the dialog.
     */
    private void onDismissed(final DialogInterface dialogInterface) {
        notifyCancel();
    }
    private void onConfirmClicked(final DialogInterface dialogInterface, final int i) {
        notifyConfirm();
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        // A back press or outside touch reaches onCancel, so the host hears onCancelled even when
        // no button was pressed.
        super.onCancel(dialogInterface);
        notifyCancel();
    }
}
