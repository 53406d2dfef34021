/*
 * Base class for firmware update strategies; subclasses implement startUpdate, then call
 * checkUpdateStatus to report the outcome through the callback. checkUpdateStatus first asks
 * UpdateInfo about the pre-update version: any status other than NO is reported as success with a
 * reset message and no device query. Otherwise it resolves the device's address, queries its info
 * and counts the update as done when the reported version differs from the one held before. detach
 * clears the callback so later results are dropped.
 */
package ru.drarano.drcu.update;

import android.content.Context;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.R;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.update2.UpdateInfo;

public abstract class FirmwareUpdateHelper {

	public interface Callback {
		void onUpdateResult(boolean success, String message);
		void onProgress(ProgressNotification notification);
	}

	private static final String logTag = AppLog.prefixTag("FwUpdateHelper");

	/**
	 * Static and shared by every helper; each constructor resets it to false.
	 */
	public static volatile boolean cancelled = false;

	final Context context;

	final UpdateInfo firmwareInfo;

	/**
	 * Device info captured before the update; its version is the baseline checkUpdateStatus
	 * compares against.
	 */
	final DeviceInfo currentInfo;
    protected final Connection device;

	protected Callback callback;

	FirmwareUpdateHelper(Context context, Connection device,
						UpdateInfo firmwareInfo, DeviceInfo deviceInfo,
						Callback callback) {
		cancelled = false;
		this.context = context;
		this.device = device;
		this.callback = callback;
		this.firmwareInfo = firmwareInfo;
		currentInfo = deviceInfo;
	}

    void checkUpdateStatus(){
        final UpdateInfo.UpdateStatus updateStatus = this.firmwareInfo.checkUpdate(this.currentInfo.getVersion());
        if (UpdateInfo.UpdateStatus.NO != updateStatus){
            if (callback != null) {
                // FORCE selects the forced-reset message; any other non-NO status selects the
                // maybe-reset message.
                String message = context
                        .getString(UpdateInfo.UpdateStatus.FORCE == updateStatus ?
                                R.string.update_complete_force_reset :
                                R.string.update_complete_maybe_reset);
                callback.onUpdateResult(true, message);
                AppLog.logVerbose(logTag, "Maybe device was reset, no check needed");
            }
            return;
        }

        ServerAddress credentials = this.device.resolve(this.context);
        // A null address from resolve is reported as the device being unavailable, without
        // querying it.
        if (credentials == null){
            if (callback != null) {
                String message = context
                        .getString(R.string.error_device_unavailable);
                callback.onUpdateResult(false, message);
            }
            return;
        }
        DeviceInfo info = DeviceConnector.query(credentials);
        // Without a callback the device is still queried, but the result is discarded.
        if (callback != null) {
            String message = null;
            boolean isUpdated = true;
            if (info == null) {
                message = context
                        .getString(R.string.error_device_unavailable);
                isUpdated = false;
                AppLog.logVerbose(logTag, "Device info is null");
            } else if (!currentInfo.getVersion().equals(
                    info.getVersion())) {
                message = context.getString(R.string.update_completed);
                AppLog.logVerbose(logTag, "Update complete");
            } else {
                message = context
                        .getString(R.string.error_device_not_updated);
                isUpdated = false;
                AppLog.logVerbose(logTag,
                        String.format("%s %s", info.toString(), firmwareInfo.toString()));
            }
            callback.onUpdateResult(isUpdated, message);
        }
    }

	public void detach() {
		callback = null;
	}

	public abstract void startUpdate() throws UpdateException, UpdateException2;

}
