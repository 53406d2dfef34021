/*
 * Reports failures of the socket client as a RouterException, with or without an underlying cause.
 */
package ru.drarano.drcu.router.somovd3;

import ru.drarano.drcu.device.RouterException;

public class SomovException extends RouterException {
    public SomovException(String message) {
        super(message);
    }

    public SomovException(String message, Throwable cause) {
        super(message, cause);
    }
}
