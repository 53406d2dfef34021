/*
 * Warns about an HTTPS certificate problem and lets the user continue anyway or cancel.
 * createFactory returns a HomeNavigator that creates new instances and matches any SslErrorDialog.
 * Only Continue reaches the host, through SslErrorListener.onContinue. The host activity must
 * implement the listener or onAttach throws; onDetach clears it, and the fragment is retained
 * across configuration changes.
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

public class SslErrorDialog extends DialogFragment {
    private SslErrorListener listener;

    public static HomeNavigator createFactory() {
        return new HomeNavigator() {
            @Override
            public DialogFragment getDialog() {
                return newInstance();
            }

            @Override
            public boolean containsFragment(final Fragment fragment) {
                return fragment instanceof SslErrorDialog;
            }
        };
    }

    public interface SslErrorListener {
        void onContinue();
    }

    private static SslErrorDialog newInstance()
    {
        return new SslErrorDialog();
    }

    /**
     * No-op while detached, so a Continue press after onDetach is dropped.
     */
    private void notifyContinue() {
        if (listener != null) {
            listener.onContinue();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host lacking SslErrorListener fails at attach instead of never hearing Continue.
        if (context instanceof SslErrorListener) {
            listener = (SslErrorListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SslErrorListener");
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

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.https_sertificate_warning);
        builder.setPositiveButton(R.string.contin, (dialogInterface, i) -> onContinueClicked(dialogInterface, i));
        // Cancel only closes the dialog; the listener has no method for it, so the host gets no
        // callback on refusal.
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {});
        return builder.create();
    }

    private void onContinueClicked(final DialogInterface dialogInterface, final int i) {
        notifyContinue();
    }
}
