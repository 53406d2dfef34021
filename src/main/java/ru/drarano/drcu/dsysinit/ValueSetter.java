package ru.drarano.drcu.dsysinit;

import ru.drarano.drcu.device.ConfigListener;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;

/**
 * Keeps the last event's name and value and applies them when a connection is offered.
 */
public class ValueSetter implements ConfigListener {

    private String paramName;
    private String paramValue;
    private final ServerAddress session;
    private final DeviceInfo account;

    public ValueSetter(DeviceInfo deviceInfo, ServerAddress session) {
        this.session = session;
        account = deviceInfo;
    }

    @Override
    public void onEvent(String name, String value) {
        paramName =  name;
        paramValue = value;
    }

    /**
     * Before any onEvent, null name and value are passed on.
     */
    @Override
    public boolean accepts(int connectionId) {
        return DeviceConnector.getOrCreateDevice(
                account,
                session).startUpdate(paramName, paramValue, connectionId);
    }
}
