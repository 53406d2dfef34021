/*
 * Checked exception for failures while building or serving locally assembled web interface files.
 */
package ru.drarano.drcu.d0.webui.autoconf;

public class AutoconfException extends Exception {
    public AutoconfException(String message) {
        super(message);
    }

    public AutoconfException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
