package ru.drarano.drcu.device;

/**
 * Unchecked failure to create a client for a device model that is not supported.
 */
public class ConfigFetchException extends RuntimeException {
    /**
     * It is unchecked, so callers need not declare it.
     */
    public ConfigFetchException(String s) {
        super(s);
    }
}
