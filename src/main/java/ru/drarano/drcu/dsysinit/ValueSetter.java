package ru.drarano.drcu.dsysinit;

import ru.drarano.drcu.device.ConfigListener;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

/**
 * Keeps the login and password and starts the DSYSINIT router's firmware update with them.
 */
public class ValueSetter implements ConfigListener {

    private String login;
    private String password;
    private final ServerAddress address;
    private final DeviceInfo deviceInfo;

    public ValueSetter(DeviceInfo deviceInfo, ServerAddress address) {
        this.address = address;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void setCredentials(String username, String password) {
        login = username;
        this.password = password;
    }

    /**
     * Before any setCredentials, null login and password are passed on.
     */
    @Override
    public boolean startUpdate(int timeout) {
        return DeviceConnector.getOrCreateDevice(
                deviceInfo,
                address).startUpdate(login, password, timeout);
    }
}
