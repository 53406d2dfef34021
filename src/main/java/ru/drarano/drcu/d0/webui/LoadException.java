package ru.drarano.drcu.d0.webui;

import ru.drarano.drcu.data.webui.api.ApiException;

/**
 * LoadWebView's failure to set up or load the web UI.
 */
public class LoadException extends ApiException {
    /**
     * There is no cause form; the message alone carries the reason.
     */
    public LoadException(String message) {
        super(message);
    }
}
