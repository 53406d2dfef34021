/*
 * Checked exception for device failures, carrying a message and optional cause.
 */
package ru.drarano.drcu.device;

public class DeviceException extends Exception {
    public DeviceException(String s) {
        super(s);
    }

    public DeviceException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
