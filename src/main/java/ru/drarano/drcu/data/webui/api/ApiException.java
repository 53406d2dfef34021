package ru.drarano.drcu.data.webui.api;

/**
 * Failure of a web UI load, as StatusSource.load() reports it.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }

    /**
     * The underlying failure is kept as the cause, so its stack trace is not lost.
     */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
