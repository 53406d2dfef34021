/*
 * Shows a dialog that lists the backup files for one device, lets the user pick one to restore or
 * browse for another, and can start a Drive sync that refreshes the list. Backups arrive from
 * BackupsViewModel's LiveData in onBackupsLoaded, which passes them to showBackups to fill a
 * FileChoiceAdapter; the adapter's selection callbacks then enable or disable the restore button.
 * Tapping the title icon starts a sync and arms a 10-second timeout subject. The application's
 * SyncStatusNotificationManager reports back through onStatusChanged, which reloads the backups
 * once the sync completes. The host activity must implement SelectConfigListener, and the fragment
 * must be created through newInstance so that device info is present.
 */
package ru.drarano.drcu.devicebrowseractivity.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.DrcuApp;
import ru.drarano.drcu.R;
import ru.drarano.drcu.activities.BackupRestoreActivity;
import ru.drarano.drcu.backup.BackupsViewModel;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.devicebrowseractivity.FileChoiceAdapter;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;
import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager;
import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager.SyncStatus;
import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager.SyncStatusListener;
import ru.drarano.drcu.result.Resource;
import ru.drarano.drcu.sync.DriveSync;

/**
 * The instance is retained across configuration changes, so fields such as adapter, backupsLoaded,
 * fileSelected and isRefreshing outlive the dialog's views and are applied again when
 * onCreateDialog rebuilds them.
 */
public class SelectConfigDialogFragment extends DialogFragment
    implements FileChoiceAdapter.SelectionListener, SyncStatusListener {

    static {
        AppLog.prefixTag("SelectConfigDialogFragment");
    }

    private RecyclerView configList;
    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Set on the first SUCCESS result; until then updateListState returns early, so a rebuilt
     * dialog does not switch to the empty message while loading is still under way.
     */
    private boolean backupsLoaded;

    private AlertDialog dialog;
    private ImageView syncImage;
    /**
     * True from startRefreshAnimation until stopRefreshAnimation; it blocks a second sync tap and
     * lets onResume settle a sync that finished while the fragment was paused.
     */
    private boolean isRefreshing;
    private SyncStatusNotificationManager syncManager;
    private FileChoiceAdapter adapter;
    private boolean fileSelected;
    private DeviceInfo deviceInfo;
    private SelectConfigListener listener;
    private ThemeColors colors;
    private BackupsViewModel viewModel;
    private CompositeDisposable disposables;
    /**
     * Replaced by each startSync; onStatusChanged emits to it and completes it, so the pending
     * timeout no longer fires.
     */
    private PublishSubject<Boolean> syncSubject;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement SelectConfigListener; if it does not, attaching fails
        // with a RuntimeException.
        if (context instanceof SelectConfigListener) {
            listener = (SelectConfigListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnLogoutDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposables = new CompositeDisposable();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // loadBackups below reads deviceInfo, so the fragment must be created through
            // newInstance with a device.
            deviceInfo = arguments.getParcelable("device_info");
            colors = getArguments().getParcelable("colors");
        }

        // Keeps this object, with its adapter and flags, across configuration changes; only the
        // dialog and its views are rebuilt.
        setRetainInstance(true);

        viewModel = ViewModelProviders.of(this).get(BackupsViewModel.class);
        // The first load passes true for redownload, while reloads after a sync pass false through
        // checkSyncResult.
        viewModel.loadBackups(deviceInfo.getMacAddress(), deviceInfo.getDeviceType(), true);
        // Results are delivered to onBackupsLoaded, and the observer is tied to this fragment's
        // lifecycle.
        viewModel.getResult().observe(this, this::onBackupsLoaded);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 belongs to the sign-in screen opened by onSyncImageClicked; any
        // non-null result data starts a sync, whatever the result code.
        if (requestCode == 1001
            && data != null) {
            DriveSync.performSync(requireActivity());
            startSync();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disposables is created in onCreate, so the guard covers a teardown that happens before
        // creation ran.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down during a configuration change.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later callbacks go nowhere; each notify method and onCancel check for
        // null.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered in onResume and removed here, so status callbacks only arrive while
        // this pair is active.
        syncManager.removeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status manager belongs to the application, so its status persists while this
        // fragment is paused or rebuilt.
        DrcuApp application = (DrcuApp) requireActivity().getApplication();
        syncManager = application.getSyncStatusManager();
        syncManager.setListener(this);

        SyncStatus status = syncManager.getStatus();
        // The status is checked again on each onResume call. A sync that ended while no listener was
        // registered is caught through isRefreshing and resolved without reloading.
        if (status == SyncStatus.SYNCING) {
            startRefreshAnimation();
        } else if (isRefreshing) {
            checkSyncResult(false);
        }
    }

    @Override
    public void onStatusChanged(final SyncStatus status) {
        // Any status change counts, not only completion: it ends the timeout started in startSync,
        // so onSyncError does not run.
        if (syncSubject != null) {
            syncSubject.onNext(true);
            syncSubject.onComplete();
        }
        Activity activity = getActivity();
        if (activity != null) {
            // The check touches views and shows toasts, so it is posted to the UI thread in case
            // the status arrives on another thread.
            activity.runOnUiThread(() -> refreshSyncStatus());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            requireActivity());

        // Both layouts are inflated without a parent because the builder attaches them as the
        // content view and the custom title.
        View root = View.inflate(getActivity(), R.layout.dialog_select_config, null);
        View title = View.inflate(getActivity(), R.layout.dialog_select_config_title, null);

        builder.setView(root);
        builder.setCustomTitle(title);

        // bindDialogTitle runs after bindViews, so syncImage ends up bound to the icon in the
        // title layout.
        bindViews(root);
        bindDialogTitle(title);
        // When the dialog is rebuilt after a configuration change, this restores the list or the
        // empty message from the retained state.
        updateListState();

        syncImage.setOnClickListener(this::onSyncImageClicked);

        builder.setPositiveButton(R.string.dialog_button_restore_config,
            this::onRestoreClicked);

        builder.setNeutralButton(R.string.dialog_button_browse_config,
            this::onBrowseClicked);

        dialog = builder.create();
        // Styling runs in the show listener, once the dialog's buttons can be fetched.
        dialog.setOnShowListener(this::styleDialogButtons);
        return dialog;
    }

    @Override
    public void onSelectionChanged(boolean selected) {
        // The dialog field is used directly here, so selection callbacks are expected only after
        // onCreateDialog has set it.
        fileSelected = selected;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setEnabled(selected);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports a restore request with null, so the host learns that no file was
        // chosen.
        if (listener != null) {
            listener.onRestoreRequested(null);
        }
    }

    private void onRestoreClicked(DialogInterface dialogInterface, int i) {
        // This assumes the positive button is enabled only while a file is selected, which
        // onSelectionChanged, showEmptyMessage and styleDialogButtons enforce.
        notifyRestoreRequested(new Uri[]{Uri.fromFile(adapter.getSelectedFile())});
    }

    private void onBrowseClicked(DialogInterface dialogInterface, int i) {
        notifyBrowseRequested();
    }

    private void styleDialogButtons(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        // The restore button's enabled state is applied again on every show, so a rebuilt dialog
        // keeps the last selection.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(fileSelected);
        TintHelper.tintButton(
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE),
            colors
        );
        TintHelper.tintButton(
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL),
            colors
        );
        TintHelper.tintProgressBar(progressBar, colors);
    }

    private void refreshSyncStatus() {
        checkSyncResult(false);
    }

    /**
     * Runs on the main thread when the 10-second timeout from startSync expires before any status
     * change arrives.
     */
    private void onSyncError(Throwable t) {
        stopRefreshAnimation();
        // Storing CHECK_INET on the shared manager moves the status away from SYNCING, so the sync
        // icon can be tapped again.
        syncManager.setStatus(SyncStatus.CHECK_INET);
        Toast.makeText(requireActivity(), R.string.check_inet, Toast.LENGTH_LONG).show();
    }

    /**
     * The device and colors travel in the arguments so they survive recreation of the fragment;
     * onCreate reads them back under the same keys.
     */
    public static SelectConfigDialogFragment newInstance(DeviceInfo deviceInfo, ThemeColors colors) {
        SelectConfigDialogFragment fragment = new SelectConfigDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("device_info", deviceInfo);
        args.putParcelable("colors", colors);
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyRestoreRequested(Uri[] selectedFiles) {
        if (listener != null) {
            listener.onRestoreRequested(selectedFiles);
        }
    }

    private void notifyBrowseRequested() {
        if (listener != null) {
            listener.onBrowseRequested();
        }
    }

    /**
     * Called right after DriveSync.performSync on both sync paths; this method handles only the
     * icon and the timeout.
     */
    private void startSync() {
        startRefreshAnimation();
        // The subject is replaced on each sync. Its only role is a timeout: if nothing is emitted
        // within 10 seconds, timeout raises an error and onSyncError runs.
        syncSubject = PublishSubject.create();
        disposables.add(
            syncSubject
                .timeout(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> {
                }, this::onSyncError));
    }

    /**
     * Implemented by the host activity. onRestoreRequested receives a one-element array for a
     * picked file, or null when the dialog is cancelled.
     */
    public interface SelectConfigListener {
        void onRestoreRequested(Uri[] selectedUris);

        void onBrowseRequested();
    }

    private void setupList(FileChoiceAdapter adapter) {
        // Called again after each rebuild, because the RecyclerView is new while the adapter is
        // retained.
        configList.setHasFixedSize(true);
        configList.setLayoutManager(new LinearLayoutManager(getActivity()));
        configList.setAdapter(adapter);
    }

    private void stopRefreshAnimation() {
        isRefreshing = false;
        syncImage.clearAnimation();
    }

    private void showBackups(List<File> backups) {
        // A null list and an empty list both count as no backups.
        boolean backupsAvailable = backups != null && backups.size() > 0;
        if (backupsAvailable) {
            showList();
            // The adapter is created on the first non-empty result and reused afterwards. For
            // example, a first load of three files creates it, and a later load of zero files
            // shows the empty message and clears the adapter instead.
            if (adapter == null) {
                adapter = new FileChoiceAdapter(backups, this, colors);
            }
            setupList(adapter);
            adapter.setFiles(backups);
        } else {
            showEmptyMessage();
            if (adapter != null) {
                adapter.clearFiles();
            }
        }
    }

    private void onBackupsLoaded(Resource<?> resource) {
        // LOADING shows the progress bar. Any status other than LOADING or SUCCESS leaves the
        // views unchanged, including a progress bar that is still visible.
        switch (resource.getStatus()) {
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                backupsLoaded = true;
                progressBar.setVisibility(View.GONE);
                // The cast relies on the view model's data being a list of files.
                showBackups((List<File>) resource.getData());
                break;
            default:
                break;
        }
    }

    private void updateListState() {
        if (!backupsLoaded) {
            return;
        }
        if (adapter != null) {
            // With an existing adapter but zero files the empty message is shown, as in showBackups.
            if (adapter.getItemCount() > 0) {
                setupList(adapter);
                showList();
            } else {
                showEmptyMessage();
            }
        } else {
            showEmptyMessage();
        }
    }

    /**
     * Every caller in this class passes false. Any status other than COMPLETED or COMPLETED_ERROR
     * leaves the animation running, which is how onResume and onStatusChanged wait out a sync that
     * is still in progress.
     */
    private void checkSyncResult(boolean redownload) {
        SyncStatus status = syncManager.getStatus();
        switch (status) {
            case COMPLETED_ERROR:
                Toast.makeText(requireActivity(), R.string.sync_error,
                    Toast.LENGTH_LONG).show();
                stopRefreshAnimation();
                return;
            case COMPLETED:
                stopRefreshAnimation();
                // A completed sync reloads the backups so that newly synced files appear in the
                // list.
                viewModel.loadBackups(deviceInfo.getMacAddress(), deviceInfo.getDeviceType(), redownload);
                return;
            default:
                break;
        }
    }

    private void startRefreshAnimation() {
        isRefreshing = true;
        Animation rotation = AnimationUtils.loadAnimation(getContext(),
            R.anim.refresh);
        // With an infinite repeat count the icon keeps spinning until stopRefreshAnimation clears
        // the animation.
        rotation.setRepeatCount(Animation.INFINITE);
        syncImage.startAnimation(rotation);
    }

    private void showEmptyMessage() {
        configList.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        // The dialog field can still be null here, so the button is disabled only once the dialog
        // exists.
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(false);
        }
    }

    private void showList() {
        configList.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    private void bindDialogTitle(View title) {
        syncImage = title.findViewById(R.id.sync_image);
    }

    private void bindViews(View content) {
        syncImage = content.findViewById(R.id.sync_image);
        configList = content.findViewById(R.id.rv_select_config);
        messageView = content.findViewById(R.id.tv_message);
        progressBar = content
            .findViewById(R.id.browser_device_backups_load_indicator);
    }

    private void onSyncImageClicked(View v) {
        if (DriveSync.hasSignedInAccount(requireActivity())) {
            // A tap while a sync or the animation is running is ignored, so taps do not start
            // overlapping syncs.
            if (syncManager.getStatus() != SyncStatus.SYNCING && !isRefreshing) {
                DriveSync.performSync(requireActivity());
                startSync();
            }
        } else {
            // Without a signed-in account the sign-in screen opens first, and onActivityResult
            // starts the sync when it returns with data.
            startActivityForResult(
                BackupRestoreActivity.createIntent(requireActivity(), true),
                1001);
        }
    }
}
