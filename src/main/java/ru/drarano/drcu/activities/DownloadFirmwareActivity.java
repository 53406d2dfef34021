/*
 * Checks a firmware server for an update for one device, downloads it through FwUpdateService,
 * then brings the phone back to the device's saved Wi-Fi network before handing the result to the
 * caller. Callers start it with launch, which passes device info, the saved connection and the
 * server URL as extras. The buttons drive a small state machine whose int state picks the visible
 * container in showState. The check runs in CheckUpdateTask off the main thread, download progress
 * arrives as broadcasts to downloadReceiver, and network changes arrive through wifiCallback; the
 * complete flag decides whether regaining the saved SSID ends the screen.
 */
package ru.drarano.drcu.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.UsageLevel;
import ru.drarano.drcu.connection.WifiConnection;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.services.FwUpdateService;
import ru.drarano.drcu.update.FirmwareDownloader;
import ru.drarano.drcu.update2.UpdateInfo;

public class DownloadFirmwareActivity extends AppCompatActivity
{
	public static final String LOG_TAG = AppLog.prefixTag("DownloadFirmwareActivity");

	/**
	 * Written by CheckUpdateTask on its background thread and null until a check finds an update;
	 * STATE_DOWNLOAD_AVAILABLE and startDownload read it, and it is kept in the saved instance
	 * state.
	 */
	private UpdateInfo firmwareUpdate;
	private DeviceInfo deviceInfo;
	private WifiConnection connectionInfo;
	private String serverUrl;
	private View containerCheck;
	private View containerDownload;
	private View containerProgress;
	private View containerReturn;
	private View containerContinue;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * The latest check task, kept so a new check, the cancel button or onPause can cancel it.
	 */
	private CheckUpdateTask checkTask;
	/**
	 * True once the service broadcast done; after that a lost network is an expected step rather
	 * than a reason to show STATE_CONNECTION_NEEDED, and regaining the saved SSID finishes the
	 * screen.
	 */
	private boolean complete;
	/**
	 * One of the STATE_ codes; saved in onSaveInstanceState and re-applied in onStart.
	 */
	private int state;



	/**
	 * Called once from onCreate after setContentView, so these ids resolve in the inflated layout.
	 */
	private void bindButtons()
	{
		this.findViewById(R.id.button_wifi_settings).setOnClickListener(this::openWifiSettings);
		this.findViewById(R.id.button_check_updates).setOnClickListener(this::checkUpdates);
		this.findViewById(R.id.button_download).setOnClickListener(this::startDownload);
		this.findViewById(R.id.button_return).setOnClickListener(this::returnToConnection);
		this.findViewById(R.id.button_cancel).setOnClickListener(this::cancelDownload);
		this.findViewById(R.id.button_continue).setOnClickListener(this::closeScreen);
	}



	/**
	 * Sends the found update, device info and saved connection back with RESULT_OK and finishes;
	 * reached from onNetworkAvailableTask or checkNetworkAfterDone once the download is complete.
	 */
	private void returnResult()
	{
		Intent intent = new Intent();
		intent.putExtra("update", this.firmwareUpdate);
		intent.putExtra("dev_info", this.deviceInfo);
		intent.putExtra("connection_info", this.connectionInfo);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}



	private void openWifiSettings(View view)
	{
		ConnectionHelper.openWifiSettings(this);
	}



	private void checkUpdates(View view)
	{
		this.showState(STATE_CHECK_IN_PROGRESS);
		// The previous check is cancelled first so its result cannot overwrite the new one's
		// state, and a fresh task is built each time because an AsyncTask instance can be executed
		// only once.
		if (null != this.checkTask)
			this.checkTask.cancel(true);
		this.checkTask = new CheckUpdateTask(this.deviceInfo, this.serverUrl);
		this.checkTask.execute();
	}



	private void startDownload(View view)
	{
		// The download button sits in the container shown only in STATE_DOWNLOAD_AVAILABLE, so
		// firmwareUpdate is set by now; progress then comes back as broadcasts to
		// downloadReceiver.
		this.showState(STATE_DOWNLOAD_IN_PROGRESS);
		FwUpdateService.startDownload(this, this.firmwareUpdate);
	}



	private void returnToConnection(View view)
	{
		// When the saved SSID becomes available, wifiCallback returns the result if the download
		// is complete.
		ConnectionHelper.connectToWifi(this, this.connectionInfo.getSsid());
	}



	private void cancelDownload(View view)
	{
		if (this.checkTask != null)
			this.checkTask.cancel(true);
		FwUpdateService.cancelDownload();
		// Only a running check is reverted here; during a download the screen changes when the
		// receiver gets a broadcast with canceled set.
		if (this.state == STATE_CHECK_IN_PROGRESS)
			this.showState(STATE_CONNECTION_NEEDED);

	}



	private void closeScreen(View view)
	{
		this.finish();
	}



	/**
	 * Started for result, so requestCode comes back to the caller together with the extras set in
	 * returnResult.
	 */
	public static void launch(
			FragmentActivity activity,
			DeviceInfo deviceInfo,
			String serverUrl,
			WifiConnection connectionInfo,
			int requestCode
	)
	{
		Intent intent = new Intent(activity, DownloadFirmwareActivity.class);
		intent.putExtra("dev_info", deviceInfo);
		intent.putExtra("connection_info", connectionInfo);
		intent.putExtra("server", serverUrl);
		activity.startActivityForResult(intent, requestCode);
	}



	private void showState(int newState)
	{
		AppLog.logInfo(LOG_TAG, "New state: " + newState);
		this.state = newState;

		// Every container is hidden and the bar reset to 0 first, so each case shows only what it
		// needs; STATE_DOWNLOAD_UNAVAILABLE and STATE_ERROR show the status text with no buttons
		// at all.
		this.containerCheck.setVisibility(View.GONE);
		this.containerDownload.setVisibility(View.GONE);
		this.containerProgress.setVisibility(View.GONE);
		this.containerReturn.setVisibility(View.GONE);
		this.containerContinue.setVisibility(View.GONE);
		this.progressBar.setProgress(0);

		switch (newState)
		{
			case STATE_CHECK_IN_PROGRESS:
				this.statusText.setText(R.string.update_check_in_progress);
				// Indeterminate while checking, but determinate for the download so the receiver's
				// percentages are drawn.
				this.progressBar.setIndeterminate(true);
				this.containerProgress.setVisibility(View.VISIBLE);
				break;

			case STATE_CONNECTION_NEEDED:
				this.statusText.setText(R.string.message_wi_fi_connect);
				this.containerCheck.setVisibility(View.VISIBLE);
				break;

			case STATE_DOWNLOAD_AVAILABLE:
				this.statusText.setText(this.getString(R.string.new_version_available, this.firmwareUpdate.getVersion()));
				this.containerDownload.setVisibility(View.VISIBLE);
				break;

			case STATE_DOWNLOAD_IN_PROGRESS:
				this.statusText.setText(R.string.download_prepare);
				this.progressBar.setIndeterminate(false);
				this.containerProgress.setVisibility(View.VISIBLE);
				break;

			case STATE_DOWNLOAD_UNAVAILABLE:
				this.statusText.setText(R.string.no_updates);
				break;

			case STATE_NOSERVER:
				this.statusText.setText(R.string.server_unavailable_connection_needed);
				this.containerCheck.setVisibility(View.VISIBLE);
				break;

			case STATE_RETURN_TO_CONNECTION:
				this.statusText.setText(this.getString(R.string.connection_to_ssid_needed, this.connectionInfo.getName()));
				this.containerReturn.setVisibility(View.VISIBLE);
				break;

			case STATE_ERROR:
				this.statusText.setText(R.string.error_fw_download);
				break;

			case STATE_CANCELLED:
				this.statusText.setText(R.string.firmware_download_cancelled);
				this.containerContinue.setVisibility(View.VISIBLE);
				break;

			case STATE_CONNECTING_TO_WIFI:
				this.statusText.setText(this.getString(R.string.connecting_to_ssid, this.connectionInfo.getName()));
				this.progressBar.setIndeterminate(true);
				this.containerProgress.setVisibility(View.VISIBLE);
				break;
		}
	}



	/**
	 * Compared only by equality in showState and stored as an int; a code with no case leaves
	 * every container hidden and the previous status text in place.
	 */
	private static final int STATE_NOSERVER = 0x04;
	private static final int STATE_CONNECTION_NEEDED = 0x01;
	private static final int STATE_CHECK_IN_PROGRESS = 0x02;
	private static final int STATE_RETURN_TO_CONNECTION = 0x07;
	private static final int STATE_DOWNLOAD_AVAILABLE = 0x03;
	private static final int STATE_DOWNLOAD_IN_PROGRESS = 0x05;
	private static final int STATE_DOWNLOAD_UNAVAILABLE = 0x06;
	private static final int STATE_ERROR = 0x0A;
	private static final int STATE_CANCELLED = 0x09;
	private static final int STATE_CONNECTING_TO_WIFI = 0x08;



	/**
	 * Non-static inner task: it writes the enclosing activity's firmwareUpdate and calls its
	 * showState, mapping its result string to a state in onPostExecute.
	 */
	@SuppressLint("StaticFieldLeak")
	private class CheckUpdateTask extends AsyncTask<Void, Void, String>
	{
		private final DeviceInfo deviceInfo;
		private final String serverUrl;
		FirmwareDownloader checker;



		CheckUpdateTask(DeviceInfo deviceInfo, String serverUrl)
		{
			this.deviceInfo = deviceInfo;
			this.serverUrl = serverUrl;
		}



		@Override
		protected String doInBackground(Void... params)
		{
			// Runs off the main thread; if waitForServer fails the result is no_server, and
			// otherwise a non-null update gives ok.
			FirmwareDownloader checker = new FirmwareDownloader();
			this.checker = checker;
			if (!checker.waitForServer(this.serverUrl))
				return "no_server";

			DownloadFirmwareActivity.this.firmwareUpdate =
					checker.checkForUpdate(this.deviceInfo.getVersion(), this.deviceInfo.getId(), this.serverUrl);
			if (null != DownloadFirmwareActivity.this.firmwareUpdate)
			{
				return "ok";
			}
			else
			{
				// For example, a null update with wasDislocationFound false yields no_server and
				// so STATE_NOSERVER, while true yields no_update and STATE_DOWNLOAD_UNAVAILABLE.
				return checker.wasDislocationFound() ? "no_update" : "no_server";
			}
		}



		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A task cancelled by a new check, the cancel button or onPause leaves the screen as
			// it is.
			if (!this.isCancelled())
			{
				if ("ok".equals(result))
					DownloadFirmwareActivity.this.showState(STATE_DOWNLOAD_AVAILABLE);
				else if ("no_server".equals(result))
					DownloadFirmwareActivity.this.showState(STATE_NOSERVER);
				else if ("no_update".equals(result))
					DownloadFirmwareActivity.this.showState(STATE_DOWNLOAD_UNAVAILABLE);
			}
		}



		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before doInBackground, so the Wi-Fi binding is requested
			// before the server is contacted.
			ConnectionHelper.bindProcessToWifi(DownloadFirmwareActivity.this);
		}
	}



	/**
	 * Registered only between onResume and onPause, so broadcasts sent while paused never reach
	 * it.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				final boolean done = extras.getBoolean("done", false);
				final boolean canceled = extras.getBoolean("canceled", false);
				final String error = extras.getString("error", null);
				// done is tested before canceled and error, so a broadcast with several flags
				// counts as finished; one with none of them is a progress update.
				if (done)
				{
					// Set before the network switch starts so wifiCallback treats the coming loss
					// and reconnect as expected.
					DownloadFirmwareActivity.this.complete = true;
					DownloadFirmwareActivity.this.showState(STATE_CONNECTING_TO_WIFI);
					Handler handler = new Handler();
					// Two seconds after the service reports completion, the process is unbound
					// from its current network and asked to rejoin the saved SSID. Three seconds
					// later, checkNetworkAfterDone checks whether that rejoin took effect.
					handler.postDelayed(this::reconnectNetwork, 2000);
					handler.postDelayed(() -> this.checkNetworkAfterDone(context), 5000);
				}
				else if (canceled)
				{
					DownloadFirmwareActivity.this.showState(STATE_CANCELLED);
				}
				else if (error != null)
				{
					DownloadFirmwareActivity.this.showState(STATE_ERROR);
				}
				else
				{
					// With a UsageLevel of 40 percent the bar becomes determinate at 40; a missing
					// one or one without a percent switches to indeterminate, and status replaces
					// the text each time.
					UsageLevel progress = extras.getParcelable("percents");
					if (progress != null && progress.hasPercent())
					{
						DownloadFirmwareActivity.this.progressBar.setIndeterminate(false);
						DownloadFirmwareActivity.this.progressBar.setProgress(progress.getPercent());
					}
					else
						DownloadFirmwareActivity.this.progressBar.setIndeterminate(true);
					String status = extras.getString("status");
					DownloadFirmwareActivity.this.statusText.setText(status);
				}
			}
		}


		// Если устройство так и не подключилось к нужной сети,
		// показываем подсказку и возвращаем результат экрана
		private void checkNetworkAfterDone(Context context)
		{
			String currentSsid = ConnectionHelper.getCurrentSsid(context);
			// equals is called on the saved SSID, so a null current SSID counts as not connected
			// and leads to STATE_RETURN_TO_CONNECTION.
			if (!DownloadFirmwareActivity.this.connectionInfo.getSsid().equals(currentSsid))
			{
				DownloadFirmwareActivity.this.showState(STATE_RETURN_TO_CONNECTION);
				DownloadFirmwareActivity.this.returnResult();
			}

		}



		private void reconnectNetwork()
		{
			// The process binding made for the check is released before asking to join the saved
			// SSID.
			ConnectionHelper.unbindProcessNetwork(DownloadFirmwareActivity.this);
			AppLog.logInfo(LOG_TAG, "Connecting to network: " + DownloadFirmwareActivity.this.connectionInfo);
			String connectSsid = DownloadFirmwareActivity.this.connectionInfo.getSsid();
			ConnectionHelper.connectToWifi(DownloadFirmwareActivity.this, connectSsid);
		}
	};

	/**
	 * Registered in onResume through ConnectionHelper.watchNetwork and removed in onPause; both
	 * events are reposted to the main looper so showState and returnResult run on the main thread.
	 */
	private final ConnectionHelper.NoNetworkCallback wifiCallback =
			new ConnectionHelper.NoNetworkCallback()
			{
				@Override
				public void onAvailable(Network network)
				{
					Handler handler = new Handler(DownloadFirmwareActivity.this.getMainLooper());
					handler.post(this::onNetworkAvailableTask);
				}



				@Override
				public void onLost(Network network)
				{
					Handler handler = new Handler(DownloadFirmwareActivity.this.getMainLooper());
					handler.post(this::onNetworkLostTask);
				}



				private void onNetworkAvailableTask()
				{
					String currentSsid = ConnectionHelper.getCurrentSsid(DownloadFirmwareActivity.this);
					// Only a completed download combined with the current SSID equal to the saved
					// one ends the screen; any other network is ignored.
					boolean wifiConnected = DownloadFirmwareActivity.this.connectionInfo.getSsid().equals(currentSsid);
					if (DownloadFirmwareActivity.this.complete && wifiConnected)
					{
						// Binds with the application context, which outlives this activity once
						// returnResult finishes it.
						ConnectionHelper.bindProcessToWifi(DownloadFirmwareActivity.this.getApplicationContext());
						DownloadFirmwareActivity.this.returnResult();
					}
				}



				private void onNetworkLostTask()
				{
					String ssid = ConnectionHelper.getCurrentSsid(DownloadFirmwareActivity.this);
					// After completion a loss is expected during reconnectNetwork, so only a loss
					// before completion with no current SSID sends the user back to
					// STATE_CONNECTION_NEEDED.
					if (ssid == null && !DownloadFirmwareActivity.this.complete)
						DownloadFirmwareActivity.this.showState(STATE_CONNECTION_NEEDED);
				}
			};



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_download_firmware);

		this.statusText = this.findViewById(R.id.tv_status);
		this.progressBar = this.findViewById(R.id.progress);
		this.containerCheck = this.findViewById(R.id.container_check);
		this.containerDownload = this.findViewById(R.id.container_download);
		this.containerProgress = this.findViewById(R.id.container_progress);
		this.containerReturn = this.findViewById(R.id.container_return);
		this.containerContinue = this.findViewById(R.id.container_continue);

		// On recreation the state, found update and complete flag come from the saved bundle;
		// without one the screen starts at STATE_CONNECTION_NEEDED.
		if (savedInstanceState != null)
		{
			this.state = savedInstanceState.getInt("state", STATE_CONNECTION_NEEDED);
			this.firmwareUpdate = savedInstanceState.getParcelable("update");
			this.complete = savedInstanceState.getBoolean("complete");
		}
		else
		{
			this.state = STATE_CONNECTION_NEEDED;
		}

		Intent intent = this.getIntent();
		// Device info, saved connection and server URL are read from the launching intent, which
		// the activity keeps across recreation.
		this.deviceInfo = intent.getParcelableExtra("dev_info");
		this.connectionInfo = intent.getParcelableExtra("connection_info");
		this.serverUrl = intent.getStringExtra("server");
		this.bindButtons();
	}



	@Override
	protected void onPause()
	{
		super.onPause();
		if (this.checkTask != null)
			this.checkTask.cancel(true);
		// Pairs with the registrations in onResume, so the receiver and callback are detached on
		// every pause.
		this.unregisterReceiver(this.downloadReceiver);
		ConnectionHelper.unregisterCallback(this, this.wifiCallback);
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		this.registerReceiver(
				this.downloadReceiver,
				new IntentFilter("ru.drarano.drcu.services.receiver_down"),
				Context.RECEIVER_NOT_EXPORTED
		);
		ConnectionHelper.watchNetwork(this, this.wifiCallback);
	}



	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("state", this.state);
		outState.putParcelable("update", this.firmwareUpdate);
		outState.putParcelable("dev_info", this.deviceInfo);
		outState.putParcelable("connection_info", this.connectionInfo);
		outState.putBoolean("complete", this.complete);
	}



	@Override
	protected void onStart()
	{
		super.onStart();
		// Views are bound in onCreate, so re-applying the stored state here restores the right
		// containers after recreation or a return from Wi-Fi settings.
		this.showState(this.state);
	}
}
