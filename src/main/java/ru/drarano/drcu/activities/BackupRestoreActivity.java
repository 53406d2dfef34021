/*
 * Hosts a preference screen for signing in to a Google account with the Drive appdata scope and
 * for starting a sync. The activity adds the fragment on first creation, passing the FROM_SETTINGS
 * flag from its intent. While resumed, the fragment listens to the app-wide
 * SyncStatusNotificationManager, and each status change redraws the sync rows through
 * updateSyncUi. On resume it tries a silent sign-in if Prefs records an earlier sign-in. Clicking
 * the account row when there is no account, or when that record is false, opens the interactive
 * sign-in with request code 1. A sync started here arms a 10-second timeout that falls back to the
 * CHECK_INET state unless a status change arrives first. When opened from settings, a successful
 * interactive sign-in finishes the activity with result code 1001.
 */
package ru.drarano.drcu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.tasks.Task;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.DrcuApp;
import ru.drarano.drcu.R;
import ru.drarano.drcu.drive.sync.SyncStatusNotificationManager;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.sync.DriveSync;

public class BackupRestoreActivity extends AppCompatActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Only on first creation; after recreation the fragment manager restores the retained
		// fragment, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
			fm.add(android.R.id.content, BackupRestoreFragment.newInstance(getIntent().getBooleanExtra("ru.drarano.drcu.activities.extra.FROM_SETTINGS", false)));
			fm.commit();
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static class BackupRestoreFragment extends PreferenceFragmentCompat
            implements SyncStatusNotificationManager.SyncStatusListener
	{
		/**
		 * Holds the sync-timeout subscriptions; they are disposed in onDestroy.
		 */
		final private	CompositeDisposable	disposables = new CompositeDisposable();
		
		/**
		 * Taken from the Application in onResume, so it is null before the first resume; onPause
		 * and the click handlers rely on it being set.
		 */
		SyncStatusNotificationManager   syncManager;
		PublishSubject<Boolean> syncSubject;

		/**
		 * Local guard against starting a second sync before the manager reports SYNCING; set by
		 * startSync and SYNCING, cleared by the other statuses and by the timeout.
		 */
		private	boolean		syncInProgress;
		private boolean		fromSettings;

		private Preference syncNowPref;

		private static final String TAG = AppLog.prefixTag("SetupBackupRestoreFragment");
		private GoogleSignInClient signInClient;

		/**
		 * Runs on the main thread when the 10-second timeout fires; it pushes CHECK_INET into the
		 * shared manager and shows the matching summary.
		 */
		private void onSyncError(Throwable t)
		{
			syncInProgress = false;
			findPreference("pref_backup_restore_sign_out").setEnabled(true);
			syncManager.setStatus(SyncStatusNotificationManager.SyncStatus.CHECK_INET);
			findPreference("pref_backup_restore_sync_now").setSummary(R.string.check_inet);
		}

		private boolean onAccountPrefClick(Preference preference)
		{
			// Returning false in either case lets the default preference click handling continue.
			if (!DriveSync.hasSignedInAccount(requireActivity()) || !Prefs.isBackupRestoreSynced(requireActivity())) {
				startActivityForResult(signInClient.getSignInIntent(), 1);
			}
            return false;
        }

        private boolean onSignOutPrefClick(Preference preference)
		{
			signOut();
			return false;
		}

		private boolean onSyncPrefClick(Preference preference)
		{
			// Both checks are needed: the manager's status covers syncs started elsewhere, and
			// syncInProgress covers the gap between requesting a sync and the first status change.
			if (syncManager.getStatus() != SyncStatusNotificationManager.SyncStatus.SYNCING && !syncInProgress) {
				AppLog.logVerbose(TAG, "Prepare Sync");
				DriveSync.performSync(requireActivity());
				startSync();
			}
			return false;
		}
		
		private void onSignOutSuccess(Void aVoid)
		{
			updateAccountUi(null);
		}


		/**
		 * The flag travels in the arguments Bundle so that it survives fragment recreation;
		 * onCreatePreferences reads it back.
		 */
		public static BackupRestoreFragment newInstance(boolean fromSettings)
		{
			Bundle args = new Bundle();
			args.putBoolean("ru.drarano.drcu.activities.extra.FROM_SETTINGS", fromSettings);

			BackupRestoreFragment fragment = new BackupRestoreFragment();
			fragment.setArguments(args);
			return fragment;
		}
		
		private void showSignInError(ApiException exception)
		{
			AppLog.logError(TAG, "Google Sign in error code: " + exception.getStatusCode());

			// A network failure gets its own message; any other status code is shown inside the
			// auth_error text.
			if (CommonStatusCodes.NETWORK_ERROR == exception.getStatusCode())
				Snackbar.make(requireView(), R.string.network_error, Snackbar.LENGTH_LONG).show();
			else
				Snackbar.make(requireView(), getString(R.string.auth_error, exception.getStatusCode()), Snackbar.LENGTH_LONG).show();
		}
		
		private void startSync()
		{
			// Sign-out is disabled until a status other than SYNCING, or the timeout, enables it
			// again.
			findPreference("pref_backup_restore_sign_out").setEnabled(false);
			syncNowPref.setSummary(R.string.sync_preparing);
			syncInProgress = true;

			// Falls back to the error state if no status change arrives within 10 seconds
			syncSubject = PublishSubject.create();
			// timeout errors if no item arrives within 10 seconds; onStatusChanged emits and
			// completes the subject, which stops the timer. Each call makes a new subject, and
			// earlier subscriptions stay in disposables until onDestroy.
			disposables.add(syncSubject.timeout(10, TimeUnit.SECONDS)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(b1 -> {},
							e1 -> onSyncError(e1)));
		}
		
		/**
		 * UI work goes through runOnUiThread, so it reaches the main thread whichever thread calls
		 * this listener.
		 */
		@Override
		public void onStatusChanged(SyncStatusNotificationManager.SyncStatus status)
		{
			// Stays null until the first startSync; completing it stops the pending timeout.
			if (syncSubject != null) {
				syncSubject.onNext(true);
				syncSubject.onComplete();
			}

			Activity activity = getActivity();
			// getActivity is null while detached, and then the UI update is skipped.
			if (activity != null)
				activity.runOnUiThread(() -> updateSyncUi());
		}
		
		private void finishWithResult()
		{
			Intent data = new Intent();

			// The result intent carries no extras; the caller gets only result code 1001.
			requireActivity().setResult(1001, data);
			requireActivity().finish();
		}
		
		private void bindPreferences()
		{
			findPreference("pref_backup_restore_account").setOnPreferenceClickListener(preference -> onAccountPrefClick(preference));
			findPreference("pref_backup_restore_sign_out").setOnPreferenceClickListener(preference -> onSignOutPrefClick(preference));
			(syncNowPref = findPreference("pref_backup_restore_sync_now")).setOnPreferenceClickListener(preference -> onSyncPrefClick(preference));
		}
		
		private void checkExistingSignIn(GoogleSignInClient client)
		{
			// silentSignIn can already be complete, for example from a cached account, and is then
			// handled right away; otherwise "loading" is shown until the listener fires.
			Task<GoogleSignInAccount> task = client.silentSignIn();
			
			if (task.isSuccessful()) {
				handleSignInResult(task);
			} else {
				findPreference("pref_backup_restore_account").setSummary(R.string.loading);
				task.addOnCompleteListener(completed -> handleSignInResult(completed));
			}
		}
		
		private void signOut()
		{
			// The shared sync status is reset before sign-out starts; a failed sign-out is only
			// logged and leaves the account rows as they are.
			syncManager.reset();
			
			signInClient.signOut().addOnSuccessListener(aVoid -> onSignOutSuccess(aVoid)).addOnFailureListener(e1 -> {
				AppLog.logError(TAG, "Google Sign  in failed");
			});
		}
		
		private void updateAccountUi(GoogleSignInAccount account)
		{
			// A non-null account shows its email, reveals the sign-out and sync rows, and records
			// the synced flag so later resumes try a silent sign-in; null hides the rows and
			// clears the flag.
			if (account != null) {
				findPreference("pref_backup_restore_account").setSummary(account.getEmail());
				findPreference("pref_backup_restore_sign_out").setVisible(true);
				findPreference("pref_backup_restore_sync_now").setVisible(true);

                Prefs.setBackupRestoreSynced(requireActivity(), true);
                updateSyncUi();
			} else {
				findPreference("pref_backup_restore_account").setSummary(R.string.not_selected);
				findPreference("pref_backup_restore_sign_out").setVisible(false);
				findPreference("pref_backup_restore_sync_now").setVisible(false);
				Prefs.setBackupRestoreSynced(requireActivity(), false);
			}
		}
		
		private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
		{
			try {
				// getResult rethrows the task's ApiException, so a failed sign-in clears the
				// account rows and the synced flag and then shows the error.
				updateAccountUi(completedTask.getResult(ApiException.class));
			} catch (ApiException e) {
				updateAccountUi(null);
				AppLog.logError(TAG, "Google Sign in Exception " + e.getMessage());
				showSignInError(e);
			}
		}
		
		private void updateSyncUi()
		{
			// Statuses not listed leave the rows unchanged; CHECK_INET sets only the sync summary.
			switch (syncManager.getStatus()) {
                case CHECK_INET:
					syncInProgress = false;
                    findPreference("pref_backup_restore_sync_now").setSummary(R.string.check_inet);
                    break;
				
				case SYNCING:
					syncInProgress = true;
					findPreference("pref_backup_restore_sign_out").setEnabled(false);
					findPreference("pref_backup_restore_sync_now").setSummary(R.string.syncing);
					break;
				
				case COMPLETED:
					syncInProgress = false;
					findPreference("pref_backup_restore_sign_out").setEnabled(true);
					findPreference("pref_backup_restore_sync_now").setSummary(getLastSyncText());
					break;
				
				case COMPLETED_ERROR:
					syncInProgress = false;
					findPreference("pref_backup_restore_sign_out").setEnabled(true);
					// The error summary is taken from the enum constant's getProgress value.
					findPreference("pref_backup_restore_sync_now").setSummary(SyncStatusNotificationManager.SyncStatus.COMPLETED_ERROR.getProgress());
                    break;
			}
		}
		
		private GoogleSignInClient buildSignInClient()
		{
			// Email is requested because it becomes the account row's summary; the appdata scope
			// is requested alongside it.
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
			builder.requestEmail();
			builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
			GoogleSignInOptions gso = builder.build();
			
			return GoogleSignIn.getClient(requireActivity(), gso);
		}
		 
		private String getLastSyncText()
		{
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireActivity());
			// Null means no signed-in account; setSummary then receives null.
			if (account == null)
				return null;
			String		notSynched = getString(R.string.not_synced),
					syncText;
			long	syncTime;
			
			// The sync time is stored per email, and 0 means never synced: 0 gives the not_synced
			// text, while any other value is formatted as a short date and time in the default
			// locale inside last_synced_date.
			syncTime = Prefs.getSyncTime(getActivity(), account.getEmail());
			if (syncTime != 0) {
				syncText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
						new Date(syncTime));
				syncText = getString(R.string.last_synced_date, syncText);
			} else
				syncText = notSynched;

			return syncText;
		}
		
		private void handleSignInIntent(Intent data)
		{
			// Resolves the account from the sign-in activity's result intent; success and failure
			// both arrive asynchronously.
			GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(account -> onSignInSuccess(account)).addOnFailureListener(e1 -> onSignInFailure(e1));
		}
		
		private void onSignInSuccess(GoogleSignInAccount account)
		{
			updateAccountUi(account);
			if (fromSettings)
				finishWithResult();
		}
		
		private void onSignInFailure(Exception e1)
		{
			// The failure is cast to ApiException so that its status code can be shown.
			showSignInError((ApiException) e1);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Only request code 1 comes from the account row; resultCode is not checked, so a
			// cancelled sign-in shows up as a failed task.
			if (requestCode == 1) {
				handleSignInIntent(data);
			}
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			if (disposables != null) { disposables.dispose(); }
		}

		@Override
		public void onPause()
		{
			super.onPause();
			// The listener is detached while paused, and onResume attaches it again.
			syncManager.removeListener();
		}

		@Override
		public void onResume()
		{
			super.onResume();

			syncManager = ((DrcuApp) requireActivity().getApplication()).getSyncStatusManager();
			syncManager.setListener(this);

			// A cached account is shown at once; with none, a recorded earlier sign-in triggers a
			// silent attempt; otherwise the rows are cleared.
			if (DriveSync.hasSignedInAccount(requireActivity()))
				updateAccountUi(GoogleSignIn.getLastSignedInAccount(requireActivity()));
			else if (Prefs.isBackupRestoreSynced(requireActivity()))
				checkExistingSignIn(signInClient);
			else
				updateAccountUi(null);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			addPreferencesFromResource(R.xml.pref_backup_restore);
			
			// These rows stay hidden until updateAccountUi sees an account.
			findPreference("pref_backup_restore_sign_out").setVisible(false);
			findPreference("pref_backup_restore_sync_now").setVisible(false);
			
			findPreference("pref_backup_restore_info").setSummary(getString(R.string.backup_restore_info) + " " + getString(R.string.no_backups_found));

			setHasOptionsMenu(true);
			// A retained instance keeps disposables, syncSubject, syncInProgress and the sign-in
			// client across configuration changes.
			setRetainInstance(true);
			
			Bundle args = getArguments();
			if (args != null)
				fromSettings = args.getBoolean("ru.drarano.drcu.activities.extra.FROM_SETTINGS");
			
			signInClient = buildSignInClient();
			bindPreferences();
		}
	}

	/**
	 * The only entry point here that sets FROM_SETTINGS; start() leaves it unset, so the fragment
	 * reads false.
	 */
	public static Intent createIntent(Activity activity, boolean fromSettings)
	{
		Intent intent = new Intent(activity, BackupRestoreActivity.class);
		intent.putExtra("ru.drarano.drcu.activities.extra.FROM_SETTINGS", fromSettings);
		
		return intent;
	}
	
	public static void start(Context context)
	{
		context.startActivity(new Intent(context, BackupRestoreActivity.class));
	}
}
