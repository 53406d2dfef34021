/*
 * Shows a retained notice with one OK button whose message is the old_browser_dialog_info string
 * formatted with the integer given to newInstance. That integer and the theme colors travel in the
 * argument bundle and are read back in onCreate. onCreateDialog then formats the message, and the
 * show listener tints the button once it exists.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class OldBrowserDialogFragment extends DialogFragment {
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int major;
    private ThemeColors colors;

    /**
     * The cast holds because onCreateDialog builds an androidx AlertDialog.
     */
    private void applyButtonColor(DialogInterface dialog) {
        TintHelper.tintButton(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE), this.colors);
    }

    public static OldBrowserDialogFragment newInstance(int major, ThemeColors colors) {
        OldBrowserDialogFragment fragment = new OldBrowserDialogFragment();
        Bundle args = new Bundle();

        args.putParcelable("colors", colors);
        args.putInt("major", major);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            this.colors = args.getParcelable("colors");
            this.major = args.getInt("major");
        }
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Prevents the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog alertDialog;

        // The resource text is a format pattern and major is its only argument. For example, a
        // pattern containing %d with major 4 shows 4 in that place.
        builder.setMessage(String.format(getString(R.string.old_browser_dialog_info), this.major));
        // The empty listener still lets OK close the dialog.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });
        alertDialog = builder.create();

        alertDialog.setOnShowListener(this::applyButtonColor);

        return alertDialog;
    }
}
