/*
 * Shows a non-cancelable alert about location services being off and offers two ways on: opening
 * settings or using an IP connection. The HomeNavigator from createFactory builds fresh instances
 * and recognises any LocationSettingsDialog. The host activity must implement
 * LocationSettingsListener: onAttach captures it and onDetach clears it, and each button forwards
 * its click only while the listener is attached. The fragment is retained across configuration
 * changes, and onDestroyView keeps its dialog open through that.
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

public class LocationSettingsDialog extends DialogFragment {
    /**
     * Set in onAttach from the host activity and nulled in onDetach; both notify methods skip the
     * call while it is null.
     */
    private LocationSettingsListener listener;
    public interface LocationSettingsListener {
        void onSettings();
        void onUseIpConnection();
    }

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

    /**
     * Each getDialog call returns a new instance, while containsFragment is true for any
     * LocationSettingsDialog, not only ones this navigator built.
     */
    public static HomeNavigator createFactory() {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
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
        // A host without the listener interface fails at attach with a RuntimeException, rather
        // than having button clicks reach no one.
        if (context instanceof LocationSettingsListener) {
            listener = (LocationSettingsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocationSettingsListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps this same fragment across activity recreation; the guard in
        // onDestroyView depends on it being set.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // getDialog() can be null if onCreateDialog has not run yet, hence the null check.
        final Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message must happen before super.onDestroyView(), which dismisses the
            // dialog.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // With cancel disabled, back presses and outside touches do not close the dialog, so one
        // of the two buttons has to be chosen.
        setCancelable(false);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.warning_location_services_off);
        builder.setPositiveButton(R.string.settings, (dialog, which) -> onSettingsClicked(dialog, which));
        builder.setNegativeButton(R.string.use_ip_connection, (dialog, which) -> onUseIpClicked(dialog, which));
        return builder.create();
    }

    private void onSettingsClicked(final DialogInterface dialog, final int which) {
        notifySettings();
    }

    private void onUseIpClicked(final DialogInterface dialog, final int which) {
        notifyUseIpConnection();
    }
}
