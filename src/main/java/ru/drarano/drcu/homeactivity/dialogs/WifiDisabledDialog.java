/*
 * Offers to go on over mobile data. Whether mobile data is enabled is checked when the dialog is
 * built: if so the user is asked to continue, otherwise to retry. createFactory captures the
 * connection and device, newInstance stores them in the arguments, and onCreate reads them back.
 * Whichever positive button is shown hands both to the host through MobileNetworkListener. Cancel
 * has no handler. The host must implement the listener; onDetach clears it, and the fragment is
 * retained.
 */
package ru.drarano.drcu.homeactivity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.homeactivity.HomeNavigator;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.connection.Connection;

public class WifiDisabledDialog extends DialogFragment {
    /**
     * Set in onAttach and nulled in onDetach; notifyContinue and notifyRetry skip the call while
     * it is null.
     */
    private MobileNetworkListener listener;
    public interface MobileNetworkListener {
        void onRetry(final Connection connection, final DeviceInfo device);
        void onContinue(final Connection connection, final DeviceInfo device);
    }

    private void notifyContinue() {
        if (listener != null) {
            listener.onContinue(connection, device);
        }
    }

    private void notifyRetry() {
        if (listener != null) {
            listener.onRetry(connection, device);
        }
    }

    /**
     * Null until onCreate reads the arguments; the notify methods pass them on as they are.
     */
    private Connection connection;
    private DeviceInfo device;

    public static HomeNavigator createFactory(final Connection connection, final DeviceInfo device) {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance(connection, device);
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof WifiDisabledDialog;
            }
        };
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host lacking MobileNetworkListener fails at attach with a RuntimeException.
        if (context instanceof MobileNetworkListener) {
            listener = (MobileNetworkListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MobileNetworkListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            device = args.getParcelable("device");
            connection = args.getParcelable("connection");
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
        final FragmentActivity context = requireActivity();
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        // Checked only when the dialog is built, not while it stays open; enabled data shows
        // Continue, disabled shows Retry.
        if (ConnectionHelper.isMobileDataEnabled(context)) {
            builder.setMessage(R.string.mobile_network_warning);
            builder.setPositiveButton(R.string.contin, (dialogInterface, i) -> onContinueClicked(dialogInterface, i));
        } else {
            builder.setMessage(R.string.mobile_network_needed);
            builder.setPositiveButton(R.string.retry, (dialogInterface, i) -> onRetryClicked(dialogInterface, i));
        }
        // A null click listener just closes the dialog on Cancel without notifying the host.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private void onContinueClicked(final DialogInterface dialogInterface, final int i) {
        notifyContinue();
    }

    private void onRetryClicked(final DialogInterface dialogInterface, final int i) {
        notifyRetry();
    }

    /**
     * Both values are Parcelable so they survive in the arguments bundle when the fragment is
     * recreated.
     */
    private static WifiDisabledDialog newInstance(final Connection connection, final DeviceInfo device) {
        final Bundle args = new Bundle();
        args.putParcelable("connection", connection);
        // Keys "connection" and "device" must match the ones onCreate reads.
        args.putParcelable("device", device);

        final WifiDisabledDialog dialog = new WifiDisabledDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
