package ru.drarano.drcu.homeactivity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.homeactivity.HomeNavigator;

/**
 * Warns that location services are off, offering settings or an IP connection; it has no cancel
 * path.
 */
public class LocationSettingsDialog extends DialogFragment {
    private LocationSettingsListener listener;
    public interface LocationSettingsListener {
        void onSettings();
        void onUseIpConnection();
    }

    /**
     * Takes no arguments, so a recreated instance looks the same.
     */
    private static LocationSettingsDialog newInstance()
    {
        return new LocationSettingsDialog();
    }

    private void notifySettings() {
        if (listener != null) {
            listener.onSettings();
        }
    }

    private void notifyUseIpConnection() {
        if (listener != null) {
            listener.onUseIpConnection();
        }
    }

    public static HomeNavigator createFactory() {
        return new HomeNavigator() {
            @Override
            public DialogFragment getFragmentManager() {
                return newInstance();
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof LocationSettingsDialog;
            }
        };
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement LocationSettingsListener throws.
        if (context instanceof LocationSettingsListener) {
            listener = (LocationSettingsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLocationSettingsListener");
        }
    }

    @Override
    public void F0(final Bundle savedInstanceState) {
        super.F0(savedInstanceState);
        X1(true);
    }

    @Override
    public void M0() {
        // h2() can be null if onCreateDialog has not run yet, hence the null check.
        final Dialog dialog = h2();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && Y()) {
            // Clearing the dismiss message must happen before super.M0(), which dismisses the
            // dialog.
            dialog.setDismissMessage(null);
        }
        super.M0();
    }

    @Override
    public void N0() {
        super.N0();
        // Cleared after detach so button callbacks cannot reach an activity that is gone.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Not cancelable, so the user has to choose one of the two buttons.
        o2(false);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(E1());
        builder.g(R.string.warning_location_services_off);
        builder.p(R.string.settings, (dialog, which) -> onSettingsClicked(dialog, which));
        builder.k(R.string.use_ip_connection, (dialog, which) -> onUseIpClicked(dialog, which));
        return builder.a();
    }

    private void onSettingsClicked(final DialogInterface dialog, final int which) {
        notifySettings();
    }

    private void onUseIpClicked(final DialogInterface dialog, final int which) {
        notifyUseIpConnection();
    }
}
