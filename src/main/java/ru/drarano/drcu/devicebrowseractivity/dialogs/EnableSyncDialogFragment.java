/*
 * Shows a retained dialog that asks the user to turn on sync, with OK and Cancel buttons tinted in
 * theme colors. newInstance stores the colors in the argument bundle, and onCreate reads them back
 * before onCreateDialog runs, so the show listener has them when it tints the buttons. OK passes
 * the fragment's context to BackupRestoreActivity.start, and Cancel only closes the dialog.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.activities.BackupRestoreActivity;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class EnableSyncDialogFragment extends DialogFragment {
    private ThemeColors colors;

    /**
     * Handles the positive button. requireContext throws IllegalStateException if the fragment is
     * no longer attached when the click arrives.
     */
    private void onEnableSyncClicked(DialogInterface dialog, int which) {
        BackupRestoreActivity.start(requireContext());
    }

    /**
     * Runs from the show listener because the buttons only exist once the dialog is shown. The
     * cast holds because onCreateDialog builds an androidx AlertDialog.
     */
    private void applyButtonColors(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        TintHelper.tintButton(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), this.colors);
        TintHelper.tintButton(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), this.colors);
    }

    /**
     * The colors go into the arguments bundle so that a copy rebuilt by the framework through the
     * no-argument constructor still finds them.
     */
    public static EnableSyncDialogFragment newInstance(ThemeColors colors) {
        EnableSyncDialogFragment fragment = new EnableSyncDialogFragment();
        Bundle args = new Bundle();

        args.putParcelable("colors", colors);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was made without newInstance, colors stays null and is handed to the
        // tint helper as null.
        Bundle args = getArguments();
        if (args != null) {
            this.colors = args.getParcelable("colors");
        }
        // Keeps this fragment object and its fields across configuration changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Prevents the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog alertDialog;

        builder.setTitle(getString(R.string.enable_sync));
        builder.setMessage(R.string.enable_sync_text);
        builder.setPositiveButton(R.string.ok, this::onEnableSyncClicked);
        // A null listener still closes the dialog, so Cancel needs no handler.
        builder.setNegativeButton(R.string.cancel, null);
        alertDialog = builder.create();

        alertDialog.setOnShowListener(this::applyButtonColors);

        return alertDialog;
    }
}
