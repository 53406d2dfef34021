/*
 * Starts a firmware update that the device performs itself, then waits for it to finish. Three
 * timers share atomic flags: a countdown that reports progress and decides when to stop waiting, a
 * one-shot start request, and a connection watcher. The watcher is scheduled only after the device
 * accepts the request. The caller blocks on a semaphore that only the countdown releases, on
 * cancel, failure, return of the device, or after 300 ticks. The static connection tasks are also
 * used by LocalUpdateHelper.
 */
package ru.drarano.drcu.update;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.ConfigListener;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.connection.WifiConnection;
import ru.drarano.drcu.update2.RemoteUpdateInfo;

public class RemoteUpdateHelper extends FirmwareUpdateHelper {
    private static final String LOG_TAG = AppLog.prefixTag("RemoteUpdateHelper");

    public RemoteUpdateHelper(Context context, Connection connection, RemoteUpdateInfo updateInfo,
                              DeviceInfo currentInfo, Callback listener) {
        super(context, connection, updateInfo, currentInfo, listener);
        // The flag is static and so shared by every helper; building this one clears any cancel
        // left from an earlier update.
        FirmwareUpdateHelper.cancelled = false;
    }

    @Override
    public void startUpdate() throws UpdateException, UpdateException2 {
        // Check device accessible
        ServerAddress address = device.resolve(context);
        if (address == null) {
            throw new UpdateException2(context.getString(R.string.error_device_unavailable), firmwareInfo);
        }
        // Check authorization
        String mac = currentInfo.getMacAddress();
        DeviceDatabaseHelper instance = DeviceDatabaseHelper.getInstance(context);
        Credentials credentials = instance.getCredentialsByMac(mac);
        // Missing credentials are reported as the device being unavailable.
        if (credentials == null) {
            throw new UpdateException2(context.getString(R.string.error_device_unavailable), firmwareInfo);
        }
        checkCancelled();
        waitForRemoteUpdate(credentials);
        checkUpdateStatus();
    }

    private void checkCancelled() throws UpdateException {
        if (cancelled) {
            AppLog.logVerbose(LOG_TAG, "Update cancel request arrived");
            throw new UpdateException();
        }
    }

    /**
     * Allows 300 one-second ticks. Running out of time is not an error here; checkUpdateStatus,
     * run by the caller next, sees the result.
     */
    private void waitForRemoteUpdate(Credentials credentials) throws UpdateException, UpdateException2 {
        // Watch for countdown
        AtomicInteger time = new AtomicInteger(300);
        // Used when connection to server failed
        AtomicBoolean fail = new AtomicBoolean(false);
        // Used when device connected back
        AtomicBoolean finished = new AtomicBoolean(false);
        // Used to watch for device started to update
        AtomicBoolean updateStarted = new AtomicBoolean(false);
        Semaphore semaphore = new Semaphore(0);
        Timer progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The first tick runs at once, so the first report shows 299.
                time.decrementAndGet();
                if (callback != null) {
                    if (updateStarted.get()) {
                        callback.onProgress(buildWaitNotification(R.string.time_left_device_response,
                                300, time.get()));
                        AppLog.logInfo(LOG_TAG, "Wait for device flash: " + time.get());
                    } else {
                        callback.onProgress(buildWaitNotification(R.string.time_left_device_updating,
                                300, time.get()));
                        AppLog.logInfo(LOG_TAG, "Wait for response: " + time.get());
                    }
                }
                // Releasing the semaphore ends the wait below
                if (cancelled || fail.get() || finished.get() || time.get() == 0) {
                    // Releases on later ticks add unused permits; the timers are cancelled as soon
                    // as acquire returns.
                    semaphore.release();
                }
            }
        }, 0, 1000);
        // Used when wifi disconnected
        AtomicBoolean wifiLost = new AtomicBoolean(false);
        Timer deviceTimer = new Timer();
        // Wait for disconnect then wait for connection e.g. device appears again
        TimerTask connectionTask = createConnectionTask(finished, wifiLost, context, device);
        Timer startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ServerAddress address = device.resolve(context);
                if (address == null) {
                    AppLog.logError(LOG_TAG, "Can not get url for connection: " + device);
                    fail.set(true);
                    return;
                }
                // The start request runs once on its own timer thread, because startUpdate(300) can
                // block and would otherwise stall the countdown.
                ConfigListener checkStart = DeviceConnector.createAuthenticator(currentInfo, address);
                checkStart.setCredentials(credentials.getUsername(), credentials.getPassword());
                try {
                    // A true result means the device accepted the request.
                    if (checkStart.startUpdate(300)) {
                        // Device respond. Start connection wait task
                        updateStarted.set(true);
                        // Unlike the local flash wait, the watcher starts with no delay, because
                        // it must first see the link drop before it looks for the device.
                        deviceTimer.scheduleAtFixedRate(connectionTask, 0, 1000);
                    } else {
                        AppLog.logError(LOG_TAG, "Unable to start update");
                        fail.set(true);
                    }
                } catch (Exception e) {
                    // Any exception from the start request counts as a failure.
                    fail.set(true);
                }
            }
        }, 0);
        try {
            // Wait for failure, cancel or completion
            semaphore.acquire();
        } catch (InterruptedException e) {
            AppLog.logWarning(LOG_TAG, "Unable to acquire semaphore");
        }
        progressTimer.cancel();
        // Cancelling is harmless even if the watcher was never scheduled.
        deviceTimer.cancel();
        startTimer.cancel();
        // Failure is checked before cancel, so a failed start throws UpdateException2 even when a
        // cancel also arrived.
        if (fail.get()) {
            throw new UpdateException2(context.getString(R.string.remote_update_error), firmwareInfo);
        }
        checkCancelled();
    }

    /**
     * Progress is the elapsed part of max, e.g. with max 300 and 240 left the bar shows 60.
     */
    private ProgressNotification buildWaitNotification(int template, int max, int time) {
        String contentText = formatTime(template, time);
        String title = context.getString(R.string.firmware_update);
        ProgressNotification notification = new ProgressNotification();
        return notification
                .setContentText(contentText)
                .setOngoing(false)
                .setTitle(title)
                .setTicker(contentText)
                .setProgress(max, max - time);
    }

    /**
     * Splits seconds for the resource template, e.g. 185 gives 3 and 5.
     */
    private String formatTime(int template, int time) {
        int minutes = time / 60;
        int seconds = time % 60;
        return context.getString(template, minutes, seconds);
    }

    /**
     * Picks the watcher by connection type; any type other than Wi-Fi is cast to IpConnection.
     */
    static TimerTask createConnectionTask(AtomicBoolean finished, AtomicBoolean wifiLost,
                                          Context context, Connection device) {
        if (device.getType() == Connection.ConnectionType.WIFI_CONNECTION) {
            return createWifiConnectionTask(finished, wifiLost, context, (WifiConnection) device);
        } else {
            return createConnectionCheckTask(finished, wifiLost, context, (IpConnection) device);
        }
    }

    /**
     * Works in two phases. The first tick that finds the host unreachable sets connectionLost.
     * From then on each tick checks the host again and queries the device once, and sets finished
     * when it answers. Neither flag is ever cleared by the task.
     */
    private static TimerTask createConnectionCheckTask(AtomicBoolean finished, AtomicBoolean connectionLost,
                                                       Context context, IpConnection device) {
        return new TimerTask() {
            @Override
            public void run() {
                // Wifi or remote connection lost?
                if (!connectionLost.get() && !ConnectionHelper.isHostReachable(context, device)) {
                    connectionLost.set(true);
                    AppLog.logVerbose(LOG_TAG, "Connection lost, wait for device come back");
                } else if (connectionLost.get()) {
                    // Connection lost before, wait for get info from device
                    ServerAddress address = device.resolve(context);
                    // Device on local network? Bind process to Wifi
                    if (address.isLocal()) {
                        ConnectionHelper.bindProcessToWifi(context);
                    }
                    if (ConnectionHelper.isHostReachable(context, device)) {
                        try {
                            AppLog.logVerbose(LOG_TAG, "Getting device info");
                            DeviceInfo deviceInfo = DeviceConnector.queryWithAttempts(device.resolve(context), 1);
                            if (deviceInfo != null) {
                                AppLog.logVerbose(LOG_TAG, "Device info acquired");
                                finished.set(true);
                            }
                        } catch (Exception e) {
                            AppLog.logVerboseWithCause(LOG_TAG, "Unable to connect to device", e);
                        }
                    } else {
                        AppLog.logVerbose(LOG_TAG, "Try to connect to: " + device.getName());
                    }
                }
            }
        };
    }

    /**
     * Same two phases as the IP watcher. A null or different SSID marks the link as lost. After
     * that, each tick asks the system to rejoin the required network until it matches, then binds
     * to Wi-Fi and queries the device once.
     */
    private static TimerTask createWifiConnectionTask(AtomicBoolean finished, AtomicBoolean connectionLost,
                                                      Context context, WifiConnection device) {
        return new TimerTask() {
            @Override
            public void run() {
                String currentSsid = ConnectionHelper.getCurrentSsid(context);
                String requiredSsid = device.getSsid();
                // Wifi or remote connection lost?
                if (!connectionLost.get() && (currentSsid == null || !currentSsid.equals(requiredSsid))) {
                    connectionLost.set(true);
                    AppLog.logVerbose(LOG_TAG, "Connection lost, wait for device come back");
                } else if (connectionLost.get()) {
                    // Connection lost before, wait for get info from device
                    if (requiredSsid.equals(currentSsid)) {
                        ConnectionHelper.bindProcessToWifi(context);
                        try {
                            ServerAddress address = device.resolve(context);
                            if (address != null) {
                                AppLog.logVerbose(LOG_TAG, "Getting device info");
                                DeviceInfo deviceInfo = DeviceConnector.queryWithAttempts(address, 1);
                                if (deviceInfo != null) {
                                    AppLog.logVerbose(LOG_TAG, "Device info acquired");
                                    finished.set(true);
                                }
                            } else {
                                AppLog.logVerbose(LOG_TAG, "No gateway address");
                            }
                        } catch (Exception e) {
                            AppLog.logVerboseWithCause(LOG_TAG, "Unable to connect to device", e);
                        }
                    } else {
                        AppLog.logVerbose(LOG_TAG, "Try to connect to: " + requiredSsid);
                        ConnectionHelper.connectToWifi(context, requiredSsid);
                    }
                }
            }
        };
    }
}
