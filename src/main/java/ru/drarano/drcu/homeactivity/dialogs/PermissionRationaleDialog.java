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

/**
 * Asks for the fine-location permission or sends the user to settings when asking again would not
 * prompt.
 */
@TargetApi(Build.VERSION_CODES.O_MR1)
public class PermissionRationaleDialog extends DialogFragment {
    private boolean firstRequest;
    private PermissionRationaleListener listener;

    public interface PermissionRationaleListener {
        void onRequestPermission();
        void onUseIpConnection();
        void onOpenSettings();
    }

    /**
     * firstRequest goes in the arguments so the chosen button survives recreation.
     */
    private static PermissionRationaleDialog newInstance(final boolean firstRequest)
    {
        final PermissionRationaleDialog dialog = new PermissionRationaleDialog();
        final Bundle args = new Bundle();
        args.putBoolean("first_request", firstRequest);
        dialog.N1(args);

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

    public static HomeNavigator createFactory(final boolean firstRequest) {
        return new HomeNavigator() {
            @Override
            public DialogFragment getFragmentManager() {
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
        // The host activity must implement PermissionRationaleListener, or attach throws.
        if (context instanceof PermissionRationaleListener) {
            listener = (PermissionRationaleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPermissionRefusedListener");
        }
    }

    @Override
    public void F0(final Bundle savedInstanceState) {
        super.F0(savedInstanceState);
        if (z() != null) {
            firstRequest = z().getBoolean("first_request");
        }
        X1(true);
    }

    @Override
    public void M0() {
        // Same guard as LocationSettingsDialog: clearing the dismiss message before super.M0()
        // keeps a retained dialog open.
        final Dialog dialog = h2();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && Y()) {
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
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Not cancelable, so every exit goes through a listener callback.
        o2(false);

        final Activity activity = E1();
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a permanent denial; firstRequest separates the two, so the first case still gets a
        // Request button and not Settings.
        if (activity.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION) || firstRequest) {
            // Both branches start with the same request text and differ only in the second
            // sentence and the positive button.
            builder.h(f0(R.string.dialog_message_permission_request) + " " +
                f0(R.string.dialog_message_should_grant_permission));
            builder.p(R.string.request_access, (dialog, which) -> onRequestClicked(dialog, which));

        } else {
            builder.h(f0(R.string.dialog_message_permission_request) + " " +
                f0(R.string.dialog_message_should_grant_permission_in_settings));
            builder.p(R.string.settings, (dialog, which) -> onSettingsClicked(dialog, which));
        }
        builder.k(R.string.use_ip_connection, (dialog, which) -> onUseIpClicked(dialog, which));
        return builder.a();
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
