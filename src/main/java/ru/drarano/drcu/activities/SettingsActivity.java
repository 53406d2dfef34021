/*
 * Hosts one preference screen at a time in the content view under the tag "TAG": a general screen,
 * an about screen when the intent extra type is 1, or a hidden debug screen. Five quick taps on
 * the about screen's version entry swap in the debug screen. The general screen schedules or
 * cancels update checks, opens the backup screens and starts the anweb mode picker, reading its
 * result back under request code 1. The debug screen changes logging, the check interval and the
 * remind period, runs database resets on an io thread with a snackbar on completion, and writes
 * the device's networks and gateways to the log.
 */
package ru.drarano.drcu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.List;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.services.CheckUpdateService;

public class SettingsActivity extends AppCompatActivity {

	private static final String LOG_TAG = AppLog.prefixTag("Settings activity");

	/**
	 * Static, so the tap count and time persist across activity instances within the same process.
	 */
	private static int clickCount;
	private static long lastClickTime;

	private void onVersionTapped() {
		long currentTime = System.currentTimeMillis();
		long diff = currentTime - lastClickTime;
		long TIME_DELTA = 400L;
		// A tap counts when it comes within 400 ms of the previous one, or is the first ever;
		// otherwise counting restarts at 1. Example: taps at 1000, 1300, 1600, 1900 and 2200 ms
		// raise the count to 5 and open the debug screen; a 500 ms gap resets it to 1.
		if (diff < TIME_DELTA || lastClickTime == 0L) {
			clickCount++;
		} else {
			clickCount = 1;
		}

		lastClickTime = currentTime;

		if (clickCount == 5) {
			// Reset so the next series of taps starts from zero.
			clickCount = 0;
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(android.R.id.content, new SecretLogFragment(), "TAG");
			trans.commit();
		}

		if (clickCount > 5) {
			clickCount = 1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment under "TAG" means the activity was recreated and the fragment manager already
		// restored it, including the debug screen, so nothing new is added.
		Fragment exist = getSupportFragmentManager().findFragmentByTag("TAG");


		if (exist == null) {
			Fragment settings;
			// Extra type 1 selects the about screen; a missing extra defaults to 0 and the general
			// screen.
			int type = getIntent().getIntExtra("type", 0);
			if (type == 1) {
				settings = new AboutFragment();
				getSupportActionBar().setTitle(R.string.about);
			} else {
				settings = new GeneralFragment();
			}
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(android.R.id.content, settings, "TAG");
			trans.commit();
		}
	}

	public static class GeneralFragment extends PreferenceFragmentCompat {

		private Preference anwebModePref;

		private boolean onBackgroundCheckChanged(Preference preference, Object newValue) {
			// Parses the new value's text, so a Boolean or the string "true" both count as
			// enabled.
			boolean isBackground = Boolean.parseBoolean(newValue.toString());
			if (isBackground) {
				CheckUpdateService.scheduleDefault(requireContext());
			} else {
				CheckUpdateService.cancelAll(requireContext());
			}
			return true;
		}

		private boolean openBackupRestore(Preference preference) {
			BackupRestoreActivity.start(requireActivity());
			return false;
		}

		private boolean openBackupsList(Preference preference) {
			ManageBackupsActivity.launch(requireActivity());
			return false;
		}

		private boolean openAnwebMode(Preference preference) {
			AnwebModeSelectActivity.startForResult(this, requireActivity());
			return true;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				case 1:
					if (resultCode != Activity.RESULT_OK) {
						return;
					}

					// The -1 default marks a missing extra; the mode is passed to setSummary(int),
					// so it is used as a string resource id.
					int mode = data.getIntExtra("anweb_mode", -1);
					if (mode != -1) {
						Prefs.setAnwebModeChanged(getContext(), true);
						anwebModePref.setSummary(mode);
					}
					break;
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			findPreference("pref_background_check").setOnPreferenceChangeListener(this::onBackgroundCheckChanged);
			// The cellular option is hidden on devices without telephony.
			findPreference("pref_background_check_cellular").setVisible(ConnectionHelper.hasTelephony(requireContext()));
			findPreference("pref_backup_restore").setOnPreferenceClickListener(this::openBackupRestore);
			findPreference("pref_backup_restore_backups").setOnPreferenceClickListener(this::openBackupsList);

			anwebModePref = findPreference("pref_anweb_mode");
			anwebModePref.setOnPreferenceClickListener(this::openAnwebMode);
			// Shows the stored mode's title resource, the same kind of id the picker returns.
			anwebModePref.setSummary(Prefs.getAnwebMode(getContext()).getTitleRes());
		}
	}

	public static class AboutFragment extends PreferenceFragmentCompat {

		private boolean onVersionClick(Preference preference) {
			Activity activity = getActivity();
			// The tap counter lives on SettingsActivity, so any other host activity throws.
			if (activity instanceof SettingsActivity) {
				((SettingsActivity) activity).onVersionTapped();
			} else {
				throw new IllegalStateException("Activity should be instance of SettingsActivity");
			}
			return false;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.pref_about);
			setHasOptionsMenu(true);


			Preference versionPref = findPreference("pref_version");
			versionPref.setSummary("1.50");
			versionPref.setOnPreferenceClickListener(this::onVersionClick);
		}
	}

	public static class SecretLogFragment extends PreferenceFragmentCompat {

		/**
		 * Tracks background resets so onDestroyView can dispose them before showApplied touches a
		 * view that no longer exists.
		 */
		private final CompositeDisposable disposables = new CompositeDisposable();

		private boolean onIntervalChanged(Preference preference, Object newValue) {
			// One to nine digits rejects empty, signed or non-numeric text and keeps parseInt
			// within int range (at most 999999999); returning false leaves the stored value
			// unchanged.
			if (!newValue.toString().matches("\\d{1,9}")) return false;
			int seconds = Integer.parseInt(newValue.toString());
			// Stopping first keeps only one schedule running, at the new interval in seconds.
			CheckUpdateService.cancelAll(requireContext());
			CheckUpdateService.schedule(requireContext(), seconds);

			return true;
		}

		private boolean onRemindPeriodChanged(Preference preference, Object newValue) {
			if (!newValue.toString().matches("\\d{1,9}")) return false;
			// The summary shows the parsed number, so "0042" is shown as 42.
			String text = getString(R.string.summary_remind_period, Integer.parseInt(newValue.toString()));
			preference.setSummary(text);
			return true;
		}

		private boolean onResetRemindClick(Preference preference) {
			resetRemindAsync();
			return false;
		}

		private boolean onViewLogClick(Preference preference) {
			LogViewActivity.launch(getActivity());
			return false;
		}

		private boolean onResetLangClick(Preference preference) {
			resetLangChangeAsync();
			return false;
		}

		private boolean onLogNetworksClick(Preference preference) {
			logNetworks();
			return false;
		}

		/**
		 * Runs on an io thread through runInBackground, never on the main thread.
		 */
		private void resetLangChange() {
			DeviceDatabaseHelper
					.getInstance(requireContext())
					.clearLangChangeRefused();
		}

		/**
		 * Logs each network's info and its route gateways, then waits for a Wi-Fi network, binds
		 * the process to it and logs the gateways seen after binding.
		 */
		private void logNetworks() {
			AppLog.logVerbose(LOG_TAG, "------------NETWORKS-------------");
			Activity activity = getActivity();
			// getActivity returns null once the fragment is detached, so only separators are
			// logged.
			if (activity == null) {
				AppLog.logVerbose(LOG_TAG, "Activity was closed");
				AppLog.logVerbose(LOG_TAG, "---------------------------------");
			} else {
				// The network callback captures the application context, not the activity.
				final Context appContext = activity.getApplicationContext();
				final ConnectivityManager connectivity =
						(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				//noinspection ConstantConditions
				for (Network network : connectivity.getAllNetworks()) {
					NetworkInfo info = connectivity.getNetworkInfo(network);
					AppLog.logVerbose(LOG_TAG, info.toString());
					for (RouteInfo route : connectivity.getLinkProperties(network).getRoutes()) {
						InetAddress gateway = route.getGateway();
						AppLog.logVerbose(LOG_TAG, "Address " + gateway.getHostAddress());
					}
					AppLog.logVerbose(LOG_TAG, "---------------------------------");
				}

				NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
				networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

				AppLog.logVerbose(LOG_TAG, "Request Wi-Fi");
				connectivity.registerNetworkCallback(networkRequestBuilder.build(), new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						AppLog.logVerbose(LOG_TAG, "Wi-Fi callback called");
						// Unregistering first makes the callback act only on the first Wi-Fi
						// network that becomes available.
						connectivity.unregisterNetworkCallback(this);

						AppLog.logVerbose(LOG_TAG, "Received network: " + connectivity.getNetworkInfo(network));

						// bindProcessToNetwork exists from API 23; older versions use the static
						// setProcessDefaultNetwork. Either way, later sockets of the whole process
						// go through this network.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							connectivity.bindProcessToNetwork(network);
							AppLog.logVerbose(LOG_TAG, "Wi-Fi was bind on android >= 6.0");
						} else {
							ConnectivityManager.setProcessDefaultNetwork(network);
							AppLog.logVerbose(LOG_TAG, "Wi-Fi was bind on android < 6.0");
						}


						List<InetAddress> gateways = ConnectionHelper.getGatewayAddresses(appContext);
						for (InetAddress gateway : gateways) {
							AppLog.logVerbose(LOG_TAG, "Current gateway: " + gateway.getHostAddress());
						}

						AppLog.logVerbose(LOG_TAG, "---------------------------------");
					}
				});

			}
		}

		private void resetLangChangeAsync() {
			runInBackground(this::resetLangChange);
		}

		/**
		 * Runs the action on the io scheduler and calls showApplied on the main thread once it
		 * completes.
		 */
		private void runInBackground(Action actions) {
			disposables.add(
					Completable.fromAction(actions)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(this::showApplied)
			);
		}

		private void resetRemindAsync() {
			runInBackground(this::resetRemind);
		}

		private void showApplied() {
			Snackbar
					.make(requireView(), R.string.successfully_applied, Snackbar.LENGTH_SHORT)
					.show();
		}

		private void resetRemind() {
			DeviceDatabaseHelper
					.getInstance(requireContext())
					.clearNextRemind();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// Disposing cancels pending resets so no snackbar is shown for a destroyed view.
			if (disposables != null) {
				disposables.dispose();
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.pref_secret_log);
			setHasOptionsMenu(true);

			findPreference("pref_enable_log").setOnPreferenceChangeListener((preference, newValue) -> {
				boolean isEnabled = Boolean.parseBoolean(newValue.toString());
				// Takes effect at once through the static flag; returning true lets the preference
				// save the new value.
				AppLog.loggingEnabled = isEnabled;
				return true;
			});

			findPreference("pref_interval").setOnPreferenceChangeListener(this::onIntervalChanged);

			EditTextPreference remindPref = findPreference("pref_remind_period");
			remindPref.setOnBindEditTextListener(text -> {
				// Digits only and at most 4 characters, so the period ranges from 0 to 9999 and
				// onRemindPeriodChanged refuses an empty text.
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
			});
			// Initial summary comes from the stored period; later changes update it in
			// onRemindPeriodChanged.
			remindPref.setSummary(getString(R.string.summary_remind_period, Prefs.getRemindPeriod(getActivity())));
			remindPref.setOnPreferenceChangeListener(this::onRemindPeriodChanged);
			findPreference("pref_remind_reset").setOnPreferenceClickListener(this::onResetRemindClick);
			findPreference("pref_view_log").setOnPreferenceClickListener(this::onViewLogClick);
			findPreference("pref_reset_lang_change_settings").setOnPreferenceClickListener(this::onResetLangClick);
			findPreference("pref_log_networks").setOnPreferenceClickListener(this::onLogNetworksClick);
		}
	}

	public static void launchAboutClearTask(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		// NEW_TASK lets a non-activity context start it; CLEAR_TOP closes activities above an
		// existing SettingsActivity in that task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", 1);
		context.startActivity(intent);
	}

	public static void launchAbout(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra("type", 1);
		context.startActivity(intent);
	}

	/**
	 * Carries no type extra, so onCreate shows the general screen.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}
}
