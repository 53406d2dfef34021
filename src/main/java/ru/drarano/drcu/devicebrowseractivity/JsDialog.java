package ru.drarano.drcu.devicebrowseractivity;

import android.webkit.JsResult;

/**
 * A JS alert or confirm from the page, held until the browser screen shows it.
 */
public class JsDialog {
    private final String url;
    private final String message;
    /**
     * The page waits until result is confirmed or cancelled, so every held dialog must be answered
     * exactly once.
     */
    private final JsResult result;
    private final boolean isAlert;

    public JsDialog(String url, String message, JsResult result, boolean isAlert) {
        this.url = url;
        this.message = message;
        this.result = result;
        this.isAlert = isAlert;
    }

    public String getMessage() {
        return message;
    }

    public JsResult getResult() {
        return result;
    }

    public boolean isAlert() {
        return isAlert;
    }
}
