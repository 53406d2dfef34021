/*
 * Holds the four values that getDeviceSummary reads from one devices row: name, firmware version,
 * device id and server. Each one is null when its stored column is NULL, and none can change after
 * construction.
 */
package ru.drarano.drcu.data;

public class DeviceSummary {
    private final String deviceName;
    private final String firmwareVersion;
    private final String deviceId;
    private final String server;

    public DeviceSummary(String deviceName, String firmwareVersion, String deviceId, String server) {
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.deviceId = deviceId;
        this.server = server;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getServer() {
        return server;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
