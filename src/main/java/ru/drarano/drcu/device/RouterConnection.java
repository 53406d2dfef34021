package ru.drarano.drcu.device;

import ru.drarano.drcu.update.UpdateException;

public interface RouterConnection {
    void beginUpdate() throws DeviceException;

    int getStatus();

    void authorize(String login, String password) throws DeviceException;

    void upload(String file, StatusCheck listener) throws DeviceException, UpdateException;

    /**
     * Gets the upload progress in percent; true stops the upload.
     */
    public interface StatusCheck {
        boolean shouldStop(int percent);
    }
}
