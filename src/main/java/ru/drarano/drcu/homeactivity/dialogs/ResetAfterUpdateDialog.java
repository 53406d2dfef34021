/*
 * Reports that the device was reset after an update. The dialog has an OK button that only closes
 * it and a neutral button that asks the host activity, through ResetAfterUpdateListener, to open
 * Wi-Fi settings. createFactory yields a HomeNavigator that builds new instances and matches any
 * ResetAfterUpdateDialog. The host must implement the listener or onAttach throws; onDetach clears
 * it, and the fragment is retained across configuration changes.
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

public class ResetAfterUpdateDialog extends DialogFragment {
    private ResetAfterUpdateListener listener;

    public static HomeNavigator createFactory() {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance();
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof ResetAfterUpdateDialog;
            }
        };
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.device_reset_after_update_message);
        // Empty handler: the press closes the dialog and nothing is reported to the host.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
        builder.setNeutralButton(R.string.open_wifi_settings, (dialogInterface, i) -> onOpenWifiSettingsClicked(dialogInterface, i));
        return builder.create();
    }

    public interface ResetAfterUpdateListener {
        void onOpenWifiSettings();
    }

    private static ResetAfterUpdateDialog newInstance()
    {
        return new ResetAfterUpdateDialog();
    }

    /**
     * Reached only from the neutral button; does nothing while the fragment is detached.
     */
    private void notifyOpenWifiSettings() {
        if (listener != null) {
            listener.onOpenWifiSettings();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host without ResetAfterUpdateListener fails at attach instead of losing the Wi-Fi
        // settings click.
        if (context instanceof ResetAfterUpdateListener) {
            listener = (ResetAfterUpdateListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ResetAfterUpdateListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void onOpenWifiSettingsClicked(final DialogInterface dialogInterface, final int i) {
        notifyOpenWifiSettings();
    }
}
