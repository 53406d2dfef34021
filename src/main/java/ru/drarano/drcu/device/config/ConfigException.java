/*
 * Checked failure for saving configs, constructible only inside this package.
 */
package ru.drarano.drcu.device.config;

public class ConfigException extends Exception {

    ConfigException(String message) {
        super(message);
    }
}
