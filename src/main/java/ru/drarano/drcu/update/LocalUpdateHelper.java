/*
 * Runs a firmware update over a local connection to the device. It first waits for the Wi-Fi link,
 * then loads the stored credentials by MAC address, and makes sure a firmware file with the
 * expected checksum is on disk, downloading it if needed. It then uploads that file on a worker
 * thread, starts flashing, and counts down until the device comes back or the wait length returned
 * by the router runs out. Each blocking phase pairs a java.util.Timer or a thread with a Semaphore
 * that starts at zero, so the calling thread sleeps in acquire until a tick or the worker releases
 * it. The shared cancelled flag and the link are rechecked between steps, so a cancel or a lost
 * device ends the update as UpdateException or UpdateException2.
 */
package ru.drarano.drcu.update;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.UsageLevel;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.device.DeviceException;
import ru.drarano.drcu.device.RouterConnection;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.connection.WifiConnection;
import ru.drarano.drcu.update2.FirmwareInfo;

public class LocalUpdateHelper extends FirmwareUpdateHelper {
    private static final String LOG_TAG = AppLog.prefixTag("LocalUpdateHelper");

    public LocalUpdateHelper(Context context, Connection device, FirmwareInfo firmwareInfo,
                             DeviceInfo currentInfo, Callback listener) {
        super(context, device, firmwareInfo, currentInfo, listener);
    }

    @Override
    public void startUpdate() throws UpdateException, UpdateException2 {
        // Only does work for Wi-Fi connections; for other connection types it returns at once.
        waitForConnection();
        verifyDeviceConnection();
        Credentials credentials = loadAuthorization();
        verifyDeviceConnection();
        String firmwareFile = prepareFirmwareFile();
        // The value is updater.getStatus(), read after beginUpdate; waitForFlash uses it as a
        // count of one-second ticks.
        int waitTimeout = uploadFirmware(credentials, firmwareFile);
        if (waitTimeout < 0) {
            throw new UpdateException2(context.getString(R.string.error_firmware_upload), firmwareInfo);
        }
        waitForFlash(waitTimeout);
        checkUpdateStatus();
    }

    /**
     * Splits a count of seconds for the template, e.g. 125 gives 2 minutes and 5 seconds.
     */
    private String formatTimeLeft(String template, int timeLeft) {
        int minutes = timeLeft / 60;
        int seconds = timeLeft % 60;
        return String.format(template, minutes, seconds);
    }

    private String timeLeftText(int timeout, int time) {
        int timeLeft = timeout - time;
        return formatTimeLeft(context.getString(R.string.time_left), timeLeft);
    }

    /**
     * Max is the whole wait and progress is the seconds already waited, so the bar fills as the
     * countdown runs; the notification is not ongoing.
     */
    private ProgressNotification buildFlashProgress(int timeout, int waitTime) {
        String contentText = timeLeftText(timeout, waitTime);
        String title = context.getString(R.string.firmware_update);
        ProgressNotification notification = new ProgressNotification();
        return notification
                .setContentText(contentText)
                .setOngoing(false)
                .setTitle(title)
                .setTicker(contentText)
                .setProgress(timeout, waitTime);
    }

    /**
     * Blocks for at most timeout ticks of one second. It returns early when the device watcher
     * reports the device back, or when a cancel is seen on a tick.
     */
    private void waitForFlash(int timeout) throws UpdateException, UpdateException2 {
        AtomicInteger time = new AtomicInteger(0);
        AtomicBoolean flashFinished = new AtomicBoolean(false);
        Semaphore semaphore = new Semaphore(0);
        Timer timer = new Timer();
        // The first tick runs at once, so time is already 1 on the first progress report and
        // reaches timeout after timeout ticks.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                AppLog.logInfo(LOG_TAG, "Wait for flash end: " + time.incrementAndGet());
                Callback callback = LocalUpdateHelper.this.callback;
                if (callback != null) {
                    callback.onProgress(buildFlashProgress(timeout, time.get()));
                }
                // Ticks after a release may release again; the extra permits are never acquired,
                // because both timers are cancelled right after acquire returns.
                if (time.get() == timeout || flashFinished.get() || cancelled) {
                    semaphore.release();
                }
            }
        }, 0, 1000);
        AtomicBoolean wifiDisconnected = new AtomicBoolean(false);
        Timer deviceTimer = new Timer();
        // The watcher starts only after 30 seconds, which gives the device time to drop off the
        // network. It sets flashFinished once it has seen the link lost and the device answers
        // again, and the progress timer picks that up on its next tick.
        deviceTimer.scheduleAtFixedRate(RemoteUpdateHelper.createConnectionTask(flashFinished, wifiDisconnected,
                context, device), 30000, 1000);
        try {
            // An interrupt is only logged, so the timers are still cancelled and the link is still
            // checked.
            semaphore.acquire();
        } catch (InterruptedException e) {
            AppLog.logErrorWithCause(LOG_TAG, "Semaphore acquire error", e);
        }
        timer.cancel();
        deviceTimer.cancel();
        // Throws if the update was cancelled, or if the countdown ended while the device was still
        // unreachable.
        verifyDeviceConnection();
    }

    /**
     * Resolves the device address, picks an updater for the device type, and authorizes with the
     * stored credentials. It then uploads the file on a worker thread while this thread waits on a
     * semaphore.
     */
    private int uploadFirmware(Credentials credentials, String firmwareFile) throws UpdateException, UpdateException2 {
        ServerAddress address = device.resolve(context);
        if (address == null) {
            throw new UpdateException2(context.getString(R.string.error_device_unavailable), firmwareInfo);
        }
        RouterConnection updater = DeviceConnector.createUpdater(currentInfo, address);
        if (updater == null) {
            AppLog.logError(LOG_TAG, "Updater is null for: " + currentInfo.getDeviceType());
            throw new UpdateException2(context.getString(R.string.update_error), firmwareInfo);
        }
        verifyDeviceConnection();
        authorize(credentials, updater);
        verifyDeviceConnection();
        // A one-element array lets the worker hand its exception back. The write is visible here
        // because Semaphore release happens-before a successful acquire.
        Exception[] error = new Exception[]{null};
        // Time of the last progress report from the upload; the watchdog timer below measures
        // silence from it.
        AtomicLong lastUpdateTime = new AtomicLong(0);
        Semaphore semaphore = new Semaphore(0);
        Timer timer = new Timer();
        // This watchdog acts only after a cancel. If no progress has arrived for more than 5
        // seconds it releases the semaphore, so an upload that never checks the flag cannot block
        // this thread. For example, with a cancel and the last report 6 seconds old, the next tick
        // releases.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long lastUpdate = System.currentTimeMillis() - lastUpdateTime.get();
                if (cancelled && lastUpdate > 5000) {
                    semaphore.release();
                }
            }
        }, 0, 1000);
        Thread thread = new Thread(() -> uploadInBackground(updater, firmwareFile, lastUpdateTime, error, semaphore));
        thread.start();
        // Set after the worker starts, so the watchdog's 5-second window begins at the start of
        // the upload.
        lastUpdateTime.set(System.currentTimeMillis());
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            throw new UpdateException2(context.getString(R.string.error_firmware_upload), firmwareInfo);
        } finally {
            timer.cancel();
            // If the watchdog released the wait, this interrupt is the only signal sent to the
            // still-running worker; if the worker already finished, it has no effect.
            thread.interrupt();
        }
        // After a cancel released through the watchdog, error[0] stays null, and the
        // verifyDeviceConnection call below throws UpdateException instead.
        if (error[0] != null) {
            Exception ex = error[0];
            // Keeps the two update exception types thrown by uploadFile; any other exception
            // becomes a generic upload error.
            if (ex instanceof UpdateException2) {
                throw (UpdateException2) ex;
            } else if (ex instanceof UpdateException) {
                throw (UpdateException) ex;
            } else {
                throw new UpdateException2(context.getString(R.string.error_firmware_upload), firmwareInfo);
            }
        }
        verifyDeviceConnection();
        beginUpdate(updater);
        return updater.getStatus();
    }

    /**
     * Runs on the worker thread. Every progress report refreshes lastUpdateTime and gives the
     * upload the current cancel flag. The semaphore is released on both success and failure,
     * because every exception is caught and stored first.
     */
    private void uploadInBackground(RouterConnection updater, String firmwareFile,
                                    AtomicLong lastUpdateTime, Exception[] error, Semaphore semaphore) {
        try {
            uploadFile(context, updater, firmwareFile, (percent) -> {
                lastUpdateTime.set(System.currentTimeMillis());
                Callback callback = LocalUpdateHelper.this.callback;
                if (callback != null) {
                    callback.onProgress(buildUploadProgress(percent));
                }
                return cancelled;
            });
        } catch (Exception e) {
            error[0] = e;
        }
        semaphore.release();
    }

    /**
     * A 0 to 100 bar with percent text, marked ongoing.
     */
    private ProgressNotification buildUploadProgress(int percent) {
        String text = context.getString(R.string.percents_firmware_uploading, percent);
        String title = context.getString(R.string.firmware_update);
        String subText = context.getString(R.string.percents, percent);
        ProgressNotification notification = new ProgressNotification();
        return notification.setProgress(100, percent).setOngoing(true).setContentText(text)
                .setTitle(title).setTicker(text).setSubText(subText);
    }

    /**
     * The cancel check comes first, so a cancel always ends as UpdateException and never as
     * UpdateException2.
     */
    private void verifyDeviceConnection() throws UpdateException, UpdateException2 {
        if (cancelled) {
            AppLog.logVerbose(LOG_TAG, "Update cancel request arrived");
            throw new UpdateException();
        }
        if (device instanceof WifiConnection) {
            String current = ConnectionHelper.getCurrentSsid(context);
            String required = ((WifiConnection) device).getSsid();
            // Calling equals on the required name means a null current SSID counts as a mismatch.
            if (!required.equals(current)) {
                AppLog.logVerbose(LOG_TAG, "Ssid mismatch. Required: " + required + ". Found: " + current);
                throw new UpdateException2(context.getString(R.string.error_device_unavailable), firmwareInfo);
            }
        } else if (device instanceof IpConnection) {
            // Connections that are neither Wi-Fi nor IP pass without any check.
            if (!ConnectionHelper.isHostReachable(context, device)) {
                throw new UpdateException2(context.getString(R.string.error_device_unavailable), firmwareInfo);
            }
        }
    }

    /**
     * The name is resolved under the app's files directory; device errors become an upload error
     * with the cause kept.
     */
    private void uploadFile(Context context, RouterConnection updater, String firmwareFile,
                            RouterConnection.StatusCheck listener) throws UpdateException, UpdateException2 {
        try {
            updater.upload(context.getFilesDir() + "/" + firmwareFile, listener);
        } catch (DeviceException e) {
            throw new UpdateException2(context.getString(R.string.error_firmware_upload), firmwareInfo, e);
        }
    }

    private void beginUpdate(RouterConnection updater) throws UpdateException2 {
        try {
            updater.beginUpdate();
        } catch (DeviceException e) {
            throw new UpdateException2(context.getString(R.string.error_begin_update), firmwareInfo, e);
        }
    }

    /**
     * Polling starts after 5 seconds and repeats every 1.5 seconds. The task also releases after
     * 10 attempts whether or not it connected, so this method can return without a link; the later
     * verifyDeviceConnection calls catch the SSID mismatch.
     */
    private void waitForConnection() throws UpdateException2 {
        if (device instanceof WifiConnection) {
            Semaphore semaphore = new Semaphore(0);
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(createConnectionPollTask(semaphore), 5000, 1500);
            try {
                semaphore.acquire();
                timer.cancel();
            } catch (InterruptedException ignored) {
                throw new UpdateException2(context.getString(R.string.error_device_unavailable), firmwareInfo);
            }
        }
    }

    /**
     * Each tick either asks the system to join the required SSID or, once on it, queries the
     * device once and releases as soon as the device answers.
     */
    private TimerTask createConnectionPollTask(Semaphore semaphore) {
        AtomicInteger time = new AtomicInteger(0);
        return new TimerTask() {
            @Override
            public void run() {
                String ssid = ((WifiConnection) device).getSsid();
                AppLog.logInfo(LOG_TAG, "Connecting to: " + ssid + ", attempt: " + time.get());
                // Attempts are counted from 0 and the count is raised at the end of each tick.
                // With ticks at 5, 6.5, 8 seconds and so on, the 11th tick, at 20 seconds, sees 10
                // and gives up.
                if (time.get() >= 10) {
                    semaphore.release();
                    return;
                }
                if (ssid.equals(ConnectionHelper.getCurrentSsid(context))) {
                    // Binds the process to Wi-Fi so the address lookup and device query below go
                    // over that network.
                    ConnectionHelper.bindProcessToWifi(context.getApplicationContext());
                    ServerAddress address = device.resolve(context);
                    if (address != null) {
                        DeviceInfo deviceInfo = DeviceConnector.queryWithAttempts(address, 1);
                        if (deviceInfo != null) {
                            semaphore.release();
                        }
                    }
                } else {
                    ConnectionHelper.connectToWifi(context, ssid);
                }
                time.incrementAndGet();
            }
        };
    }

    /**
     * Skips the download when a file already matches the checksum; after a download the checksum
     * must match, or it throws. The returned name is always the same fixed file name.
     */
    private String prepareFirmwareFile() throws UpdateException, UpdateException2 {
        // The field can hold other update info types; this guard also rejects null.
        if (!(firmwareInfo instanceof FirmwareInfo)) {
            throw new UpdateException2(context.getString(R.string.error_getting_update_info), firmwareInfo);
        }
        verifyDeviceConnection();
        FirmwareInfo firmwareInfo2 = (FirmwareInfo) firmwareInfo;
        String checksum = firmwareInfo2.getChecksum();
        String firmwareFile = "update.bin";
        if (!isChecksumValid(checksum)) {
            FirmwareDownloader firmwareDownloader = new FirmwareDownloader();
            firmwareDownloader.downloadFirmware(firmwareInfo2, context, this::onDownloadProgress);
            if (!firmwareDownloader.matchesChecksum(context, checksum)) {
                throw new UpdateException2(context.getString(R.string.error_checksum), firmwareInfo);
            }
        }
        return firmwareFile;
    }

    private boolean isChecksumValid(String checksum) {
        FirmwareDownloader firmwareDownloader = new FirmwareDownloader();
        return firmwareDownloader.matchesChecksum(context, checksum);
    }

    /**
     * Returns the inverse of the cancel flag, unlike the upload listener, which returns the flag
     * itself.
     */
    private boolean onDownloadProgress(UsageLevel usageLevel) {
        Callback callback = LocalUpdateHelper.this.callback;
        if (callback != null) {
            callback.onProgress(buildDownloadProgress(usageLevel));
        }
        return !cancelled;
    }

    /**
     * When the size is unknown there is no percent, so setProgress is skipped; the bar stays
     * indeterminate and megabytes are shown.
     */
    private ProgressNotification buildDownloadProgress(UsageLevel usageLevel) {
        String contentText = usageLevel.hasPercent() ?
                context.getString(R.string.downloaded_percents, usageLevel.getPercent()) :
                context.getString(R.string.downloaded_megabytes, usageLevel.formatMegabytes());
        String title = context.getString(R.string.firmware_update);
        String ticker = context.getString(R.string.firmware_downloading);
        ProgressNotification notification = new ProgressNotification()
                .setContentText(contentText)
                .setTitle(title)
                .setOngoing(true)
                .setTicker(ticker);
        if (usageLevel.hasPercent()) {
            int percent = usageLevel.getPercent();
            return notification.setProgress(100, percent).setSubText(context.getString(R.string.percents, percent));
        } else {
            return notification.setSubText(context.getString(R.string.megabytes, usageLevel.formatMegabytes()));
        }
    }

    /**
     * A missing MAC address or no stored credentials both end as an authorization error; the
     * database helper is closed right after the lookup.
     */
    private Credentials loadAuthorization() throws UpdateException2 {
        String mac = currentInfo.getMacAddress();
        if (mac == null) {
            throw new UpdateException2(context.getString(R.string.error_authorization), firmwareInfo);
        }
        DeviceDatabaseHelper instance = DeviceDatabaseHelper.getInstance(context);
        Credentials credentials = instance.getCredentialsByMac(mac);
        instance.close();
        if (credentials == null) {
            throw new UpdateException2(context.getString(R.string.error_authorization), firmwareInfo);
        }
        return credentials;
    }

    /**
     * Device errors become an authorization error with the cause kept.
     */
    private void authorize(Credentials credentials, RouterConnection updater) throws UpdateException2 {
        try {
            updater.authorize(credentials.getUsername(), credentials.getPassword());
        } catch (DeviceException e) {
            throw new UpdateException2(context.getString(R.string.error_authorization), firmwareInfo, e);
        }
    }
}
