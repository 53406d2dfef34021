/*
 * Asks the user to confirm leaving the web view and offers two check boxes from
 * R.array.logout_options whose states go to the host on confirm. The host activity must implement
 * OnLogoutDialogListener. It gets onConfirm with both flags when the positive button is pressed,
 * and onDismiss for the negative button or a cancel. Box states are written into checkedOptions as
 * the user toggles them, and the retained instance keeps that array while the activity is
 * recreated. Listener calls are skipped while no listener is attached.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;

public class LogoutDialogFragment extends DialogFragment {
    public interface OnLogoutDialogListener {
        void onConfirm(boolean clearWebViewCache, boolean rereadLists);

        void onDismiss();
    }

    private OnLogoutDialogListener listener;
    /**
     * Index 0 becomes clearWebViewCache and index 1 becomes rereadLists. onOptionChecked writes at
     * the clicked item's index, so the options array may hold at most two entries, or the write
     * throws ArrayIndexOutOfBoundsException.
     */
    private final boolean[] checkedOptions = new boolean[2];

    private ThemeColors colors;

    public static LogoutDialogFragment newInstance(ThemeColors colors) {
        LogoutDialogFragment fragment = new LogoutDialogFragment();
        Bundle args = new Bundle();

        args.putParcelable("colors", colors);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is null from onDetach until the next onAttach, so events arriving in that gap
     * are dropped.
     */
    private void notifyConfirm(boolean clearWebViewCache, boolean rereadLists) {
        if (this.listener != null) {
            this.listener.onConfirm(clearWebViewCache, rereadLists);
        }
    }

    private void notifyDismiss() {
        if (this.listener != null) {
            this.listener.onDismiss();
        }
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        // Reads the states at click time. For example, ticking only the second box gives
        // onConfirm(false, true).
        notifyConfirm(this.checkedOptions[0], this.checkedOptions[1]);
    }

    private void onOptionChecked(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's index in the options array. Unticking writes false back, so the
        // array follows the latest toggle of each box.
        this.checkedOptions[which] = isChecked;
    }

    private void onDismissClicked(DialogInterface dialog, int which) {
        notifyDismiss();
    }

    /**
     * The check-box list is tinted as well as both buttons, all after the dialog is shown, when
     * these views exist.
     */
    private void applyButtonColors(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        ListView listView;

        TintHelper.tintButton(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE), this.colors);
        TintHelper.tintButton(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE), this.colors);

        listView = alertDialog.getListView();
        TintHelper.tintListView(listView, this.colors);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnLogoutDialogListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnLogoutDialogListener");
        }
        this.listener = (OnLogoutDialogListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            this.colors = args.getParcelable("colors");
        }
        // Retaining the instance keeps checkedOptions across rotation; the recreated dialog's list
        // restores its checked items, so the boxes shown still match checkedOptions.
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
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog alertDialog;

        builder.setTitle(R.string.warning_webview_logout);
        builder.setPositiveButton(R.string.webview_exit, this::onConfirmClicked);
        // A null checked-items array starts every box unticked, which matches the initial false
        // values in checkedOptions.
        builder.setMultiChoiceItems(R.array.logout_options, null, this::onOptionChecked);
        builder.setNegativeButton(R.string.webview_cancel, this::onDismissClicked);
        alertDialog = builder.create();

        alertDialog.setOnShowListener(this::applyButtonColors);

        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch counts as a dismissal, like the negative button. A button click
        // does not also trigger onCancel, so onDismiss runs once per close.
        notifyDismiss();
    }
}
