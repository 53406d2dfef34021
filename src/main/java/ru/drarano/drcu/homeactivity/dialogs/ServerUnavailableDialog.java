/*
 * Says the server cannot be reached and offers to switch to Wi-Fi or, when a mobile network is
 * available, to mobile data. createFactory captures the Wi-Fi connection, device, address and
 * availability flag. newInstance stores them in the arguments, onCreate reads them into fields,
 * and the button handlers pass them to the host through ServerUnavailableListener. Cancel has no
 * handler and only closes the dialog. The fragment does not request retention, so after recreation
 * onCreate refills the fields from the arguments.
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
import ru.drarano.drcu.connection.WifiConnection;

public class ServerUnavailableDialog extends DialogFragment {

    private ServerUnavailableListener listener;

    public interface ServerUnavailableListener {
        void onWifiSelected(final WifiConnection connection, final DeviceInfo devInfo, String address);
        void onMobileNetworkSelected(final Connection connection, final DeviceInfo info);
    }

    private DeviceInfo device;
    private String address;
    /**
     * Decides the layout in onCreateDialog: true shows the general message plus a mobile network
     * button, false shows the Wi-Fi-only message without it.
     */
    private boolean available;

    /**
     * The same WifiConnection goes to both callbacks; onMobileNetworkSelected receives it typed as
     * a plain Connection.
     */
    private WifiConnection connection;

    private void notifyMobileNetwork() {
        if (listener != null) {
            listener.onMobileNetworkSelected(connection, device);
        }
    }

    /**
     * Device and address arrive as parameters, but onWifiClicked passes the fields, so both still
     * come from the arguments.
     */
    private void notifyWifi(final DeviceInfo info, final String address) {
        if (listener != null) {
            listener.onWifiSelected(connection, info, address);
        }
    }

    /**
     * The availability flag is captured here and becomes the available argument that decides
     * whether the mobile button exists.
     */
    public static HomeNavigator createFactory(final WifiConnection connection, final DeviceInfo info, final String address,
                                              final boolean mobileNetworkAvailable) {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance(connection, info, address, mobileNetworkAvailable);
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof ServerUnavailableDialog;
            }
        };
    }

    /**
     * Keys info, address, available and connection must match the ones onCreate reads back.
     */
    private static ServerUnavailableDialog newInstance(final WifiConnection connection, final DeviceInfo info, final String address, final boolean available) {
        final ServerUnavailableDialog dialog = new ServerUnavailableDialog();
        final Bundle args = new Bundle();
        args.putParcelable("info", info);
        args.putString("address", address);
        args.putBoolean("available", available);
        args.putParcelable("connection", connection);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof ServerUnavailableListener) {
            listener = (ServerUnavailableListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ServerUnavailableListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            device = getArguments().getParcelable("info");
            address = getArguments().getString("address");
            // getBoolean yields false for a missing key, which hides the mobile network option.
            available = getArguments().getBoolean("available");
            connection = getArguments().getParcelable("connection");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        if (available) {
            builder.setMessage(R.string.server_unavailable_message);
            builder.setNegativeButton(R.string.mobile_network, (dialogInterface, i) -> onMobileClicked(dialogInterface, i));
        } else {
            builder.setMessage(R.string.server_unavailable_message_wifi);
        }
        builder.setPositiveButton(R.string.wi_fi, (dialogInterface, i) -> onWifiClicked(dialogInterface, i));
        // A null click listener still closes the dialog on press, without telling the host.
        builder.setNeutralButton(R.string.cancel, null);
        builder.setCancelable(false);
        return builder.create();
    }

    private void onMobileClicked(final DialogInterface dialogInterface, final int i) {
        notifyMobileNetwork();
    }

    private void onWifiClicked(final DialogInterface dialogInterface, final int i) {
        notifyWifi(device, address);
    }
}
