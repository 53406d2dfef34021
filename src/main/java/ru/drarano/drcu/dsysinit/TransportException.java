/*
 * RouterException for transport failures such as an unreadable reply, optionally keeping its
 * cause.
 */
package ru.drarano.drcu.dsysinit;

import ru.drarano.drcu.device.RouterException;

public class TransportException extends RouterException {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable e) {
        super(message, e);
    }
}
