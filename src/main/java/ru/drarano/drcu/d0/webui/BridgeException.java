/*
 * Checked exception that carries a detail message and, optionally, an underlying cause.
 */
package ru.drarano.drcu.d0.webui;

public class BridgeException extends Exception {

    public BridgeException(String detailMessage) {
        super(detailMessage);
    }

    public BridgeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
