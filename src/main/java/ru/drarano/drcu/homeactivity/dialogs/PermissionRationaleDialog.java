/*
 * Asks for fine location permission in a non-cancelable alert and forwards the user's choice to
 * the host activity through PermissionRationaleListener. createFactory captures whether this is
 * the first request. newInstance stores that flag under "first_request", and onCreate reads it
 * back. onCreateDialog combines it with the system rationale flag to choose between a
 * request-access button and a settings button. The negative button always offers an IP connection
 * instead. The listener is bound in onAttach and cleared in onDetach, and the fragment is retained
 * across configuration changes.
 */
package ru.drarano.drcu.homeactivity.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.homeactivity.HomeNavigator;

@TargetApi(Build.VERSION_CODES.O_MR1)
public class PermissionRationaleDialog extends DialogFragment {
    /**
     * Copied from the arguments in onCreate; stays false when the fragment has no arguments.
     */
    private boolean firstRequest;
    private PermissionRationaleListener listener;

    public interface PermissionRationaleListener {
        void onRequestPermission();
        void onUseIpConnection();
        void onOpenSettings();
    }

    private static PermissionRationaleDialog newInstance(final boolean firstRequest)
    {
        final PermissionRationaleDialog dialog = new PermissionRationaleDialog();
        final Bundle args = new Bundle();
        args.putBoolean("first_request", firstRequest);
        dialog.setArguments(args);

        return dialog;
    }

    private void notifyOpenSettings() {
        if (listener != null) {
            listener.onOpenSettings();
        }
    }

    private void notifyRequestPermission() {
        if (listener != null) {
            listener.onRequestPermission();
        }
    }

    private void notifyUseIpConnection() {
        if (listener != null) {
            listener.onUseIpConnection();
        }
    }

    /**
     * The flag is captured by the returned navigator, so every dialog it creates carries the same
     * value.
     */
    public static HomeNavigator createFactory(final boolean firstRequest) {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance(firstRequest);
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof PermissionRationaleDialog;
            }
        };
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof PermissionRationaleListener) {
            listener = (PermissionRationaleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PermissionRationaleListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments firstRequest keeps its default false, which leaves the branch in
        // onCreateDialog to the system rationale flag alone.
        if (getArguments() != null) {
            firstRequest = getArguments().getBoolean("first_request");
        }
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Same guard as LocationSettingsDialog: clearing the dismiss message before super.onDestroyView()
        // keeps a retained dialog open.
        final Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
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
        setCancelable(false);

        final Activity activity = requireActivity();
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        // Either condition leads to the request-access branch. Example: firstRequest false and
        // rationale false gives the settings text and button, while firstRequest true shows
        // Request access even though the system flag is still false before the first ask.
        if (activity.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION) || firstRequest) {
            // Both branches begin with the same request text and differ only in the second
            // sentence, joined by a single space.
            builder.setMessage(getString(R.string.dialog_message_permission_request) + " " +
                getString(R.string.dialog_message_should_grant_permission));
            builder.setPositiveButton(R.string.request_access, (dialog, which) -> onRequestClicked(dialog, which));

        } else {
            builder.setMessage(getString(R.string.dialog_message_permission_request) + " " +
                getString(R.string.dialog_message_should_grant_permission_in_settings));
            builder.setPositiveButton(R.string.settings, (dialog, which) -> onSettingsClicked(dialog, which));
        }
        // Shown in both branches, so the user can always fall back to an IP connection without
        // granting the permission.
        builder.setNegativeButton(R.string.use_ip_connection, (dialog, which) -> onUseIpClicked(dialog, which));
        return builder.create();
    }

    private void onRequestClicked(final DialogInterface dialog, final int which) {
        notifyRequestPermission();
    }

    private void onSettingsClicked(final DialogInterface dialog, final int which) {
        notifyOpenSettings();
    }

    private void onUseIpClicked(final DialogInterface dialog, final int which) {
        notifyUseIpConnection();
    }
}
