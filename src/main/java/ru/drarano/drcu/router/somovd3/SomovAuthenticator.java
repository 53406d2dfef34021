/*
 * Keeps the login and password given through setCredentials. On startUpdate it hands them, with
 * the timeout, to the shared device from DeviceConnector.getOrCreateDevice. Any exception,
 * including an unsupported device type, is reported as false.
 */
package ru.drarano.drcu.router.somovd3;

import ru.drarano.drcu.device.ConfigListener;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

public class SomovAuthenticator implements ConfigListener {
    private final DeviceInfo deviceInfo;
    private String login, password;
    private final ServerAddress address;

    public SomovAuthenticator(DeviceInfo deviceInfo, ServerAddress address) {
        this.address = address;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void setCredentials(String username, String password) {
        login = username;
        this.password = password;
    }

    @Override
    public boolean startUpdate(int timeout) {
        try {
            DevInfoService routerService = DeviceConnector
                    .getOrCreateDevice(deviceInfo, address);
            // The shared device may have been built for an earlier address, so it is pointed at
            // this one again. If setCredentials was never called, null credentials are passed on.
            routerService.configure(address);
            return routerService.startUpdate(login, password, timeout);
        } catch (Exception e) {
            return false;
        }
    }
}
