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
	 * These counters are static, so a tap sequence survives activity recreation.
	 */
	private static int clickCount;
	private static long lastClickTime;

	private void onVersionTapped() {
		long currentTime = System.currentTimeMillis();
		long diff = currentTime - lastClickTime;
		long TIME_DELTA = 400L;
		// A tap counts toward the sequence if it comes less than 400 ms after the previous one, or
		// if no tap has been recorded yet. A longer gap restarts the count at 1. Example: taps at
		// 0, 300, 600, 900 and 1200 ms reach 5 and open the log fragment.
		if (diff < TIME_DELTA || lastClickTime == 0L) {
			clickCount++;
		} else {
			clickCount = 1;
		}

		lastClickTime = currentTime;

		if (clickCount == 5) {
			// Resetting to 0 makes the next tap start a fresh sequence instead of reopening
			// immediately.
			clickCount = 0;
			FragmentTransaction trans = x0().m();
			trans.p(android.R.id.content, new SecretLogFragment(), "TAG");
			trans.g();
		}

		if (clickCount > 5) {
			clickCount = 1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every fragment here is added under "TAG". If one already exists after recreation, it is
		// kept rather than replaced.
		Fragment exist = x0().findFragmentByTag("TAG");


		if (exist == null) {
			Fragment settings;
			// Extra "type" 1 selects About; any other value or a missing extra shows the general
			// settings.
			int type = getIntent().getIntExtra("type", 0);
			if (type == 1) {
				settings = new AboutFragment();
				H0().x(R.string.about);
			} else {
				settings = new GeneralFragment();
			}
			FragmentTransaction trans = x0().m();
			// Using the same tag as the secret log fragment lets the onCreate check find whichever
			// fragment is showing.
			trans.p(android.R.id.content, settings, "TAG");
			trans.g();
		}
	}

	public static class GeneralFragment extends PreferenceFragmentCompat {

		private Preference anwebModePref;

		/**
		 * Returning true lets the preference store the new value after the service is started or
		 * stopped.
		 */
		private boolean onBackgroundCheckChanged(Preference preference, Object newValue) {
			boolean isBackground = Boolean.parseBoolean(newValue.toString());
			if (isBackground) {
				CheckUpdateService.scheduleDefault(F1());
			} else {
				CheckUpdateService.cancelAll(F1());
			}
			return true;
		}

		private boolean openBackupRestore(Preference preference) {
			BackupRestoreActivity.launch(E1());
			// Returning false here and in the other openers means the click only opens a screen.
			return false;
		}

		private boolean openBackupsList(Preference preference) {
			ManageBackupsActivity.launch(E1());
			return false;
		}

		private boolean openAnwebMode(Preference preference) {
			AnwebModeSelectActivity.startForResult(this, E1());
			return true;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				// Request code 1 is expected from AnwebModeSelectActivity.startForResult. A mode
				// of -1 means the extra was absent, and the summary is then left unchanged.
				case 1:
					if (resultCode != Activity.RESULT_OK) {
						return;
					}

					int mode = data.getIntExtra("anweb_mode", -1);
					if (mode != -1) {
						Prefs.setAnwebModeChanged(B(), true);
						anwebModePref.u0(mode);
					}
					break;
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			c2(R.xml.pref_general);
			P1(true);

			c("pref_background_check").r0(this::onBackgroundCheckChanged);
			c("pref_background_check_cellular").z0(ConnectionHelper.hasTelephony(F1()));
			c("pref_backup_restore").s0(this::openBackupRestore);
			c("pref_backup_restore_backups").s0(this::openBackupsList);

			anwebModePref = c("pref_anweb_mode");
			anwebModePref.s0(this::openAnwebMode);
			anwebModePref.u0(Prefs.getAnwebMode(B()).getSummaryRes());
		}
	}

	public static class AboutFragment extends PreferenceFragmentCompat {

		private boolean onVersionClick(Preference preference) {
			Activity activity = u();
			if (activity instanceof SettingsActivity) {
				((SettingsActivity) activity).onVersionTapped();
			} else {
				// The version tap counter lives in SettingsActivity, so hosting this fragment
				// elsewhere fails fast.
				throw new IllegalStateException("Activity should be instance of SettingsActivity");
			}
			return false;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			c2(R.xml.pref_about);
			P1(true);


			Preference versionPref = (Preference) c("pref_version");
			versionPref.v0("1.50");
			versionPref.s0(this::onVersionClick);
		}
	}

	public static class SecretLogFragment extends PreferenceFragmentCompat {

		private final f.c.w.a disposables = new f.c.w.a();

		private boolean onIntervalChanged(Preference preference, Object newValue) {
			int hours = Integer.parseInt(newValue.toString());
			// Stopping first keeps only one schedule running, at the new interval in hours.
			CheckUpdateService.cancelAll(F1());
			CheckUpdateService.schedule(F1(), hours);

			return true;
		}

		private boolean onRemindPeriodChanged(Preference preference, Object newValue) {
			String text = getString(R.string.summary_remind_period, Integer.parseInt(newValue.toString()));
			preference.v0(text);
			return true;
		}

		private boolean onResetRemindClick(Preference preference) {
			resetRemindAsync();
			return false;
		}

		private boolean onViewLogClick(Preference preference) {
			LogViewActivity.launch(u());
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

		private void resetLangChange() {
			DeviceDatabaseHelper
					.getInstance(F1())
					.clearLangChangeRefused();
		}

		private void logNetworks() {
			AppLog.logVerbose(LOG_TAG, "------------NETWORKS-------------");
			Activity activity = u();
			// The fragment may be detached when this runs, in which case there is no activity to
			// query.
			if (activity == null) {
				AppLog.logVerbose(LOG_TAG, "Activity was closed");
				AppLog.logVerbose(LOG_TAG, "---------------------------------");
			} else {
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
						// The callback unregisters itself on the first available Wi-Fi network, so
						// it logs and binds only once.
						connectivity.unregisterNetworkCallback(this);

						AppLog.logVerbose(LOG_TAG, "Received network: " + connectivity.getNetworkInfo(network));

						// Binding routes the whole process through this Wi-Fi network afterwards.
						// Android 6.0 and later use bindProcessToNetwork; older versions use
						// setProcessDefaultNetwork.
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
		 * The work runs on a background scheduler and the snackbar is shown on the main thread.
		 * The subscription is kept so it can be dropped with the view.
		 */
		private void runInBackground(f.c.y.a actions) {
			disposables.c(
					f.c.b.b(actions)
							.f(f.c.d0.a.b())
							.c(f.c.v.b.a.a())
							.d(this::showApplied)
			);
		}

		private void resetRemindAsync() {
			runInBackground(this::resetRemind);
		}

		private void showApplied() {
			Snackbar
					.make(G1(), R.string.successfully_applied, Snackbar.LENGTH_SHORT)
					.N();
		}

		private void resetRemind() {
			DeviceDatabaseHelper
					.getInstance(F1())
					.clearNextRemind();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// Clearing on view destruction stops a pending task from showing a snackbar on a view
			// that no longer exists.
			f.c.w.a disposables = this.disposables;
			if (disposables != null) {
				disposables.f();
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			c2(R.xml.pref_secret_log);
			P1(true);

			c("pref_enable_log").r0((preference, newValue) -> {
				boolean isEnabled = Boolean.parseBoolean(newValue.toString());
				AppLog.loggingEnabled = isEnabled;
				return true;
			});

			c("pref_interval").r0(this::onIntervalChanged);

			EditTextPreference remindPref = (EditTextPreference) c("pref_remind_period");
			remindPref.N0(text -> {
				// Digits only and at most 4 characters, so the period ranges from 0 to 9999 and
				// parseInt in onRemindPeriodChanged gets a number.
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
			});
			remindPref.v0(getString(R.string.summary_remind_period, Prefs.getRemindPeriod(u())));
			remindPref.r0(this::onRemindPeriodChanged);
			c("pref_remind_reset").s0(this::onResetRemindClick);
			c("pref_view_log").s0(this::onViewLogClick);
			c("pref_reset_lang_change_settings").s0(this::onResetLangClick);
			c("pref_log_networks").s0(this::onLogNetworksClick);
		}
	}

	public static void launchAboutClearTask(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		// CLEAR_TOP plus NEW_TASK allows launching from a non-activity context and closes
		// activities above an existing SettingsActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", 1);
		context.startActivity(intent);
	}

	public static void launchAbout(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra("type", 1);
		context.startActivity(intent);
	}

	public static void launch(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}
}
