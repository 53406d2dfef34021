/*
 * Checked exception for update failures; downloadFirmware throws it when its progress listener
 * stops the download.
 */
package ru.drarano.drcu.update;

public class UpdateException extends Exception {

    public UpdateException() {
    }

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateException(Throwable cause) {
        super(cause);
    }

}
