package ru.drarano.drcu.device;

import ru.drarano.drcu.update.UpdateException;

public interface RouterConnection {
    void disconnect() throws DeviceException;

    int getStatus();

    void sendCommand(String command, String params) throws DeviceException;

    void subscribe(String eventType, StatusCheck condition) throws DeviceException, UpdateException;

    /**
     * Decides whether a status value ends a subscription wait.
     */
    public interface StatusCheck {
        boolean isAcceptable(int status);
    }
}
