/*
 * Pauses the page with a JavaScript alert and releases it later. Once loading reaches 100%,
 * onPageProgress injects an alert with a fixed marker text, setPendingResult receives the alert's
 * JsResult, and confirmPending confirms it; resumeRequested covers a confirm that arrives before
 * the result.
 */
package ru.drarano.drcu.d0.webui;

import android.webkit.JsResult;
import android.webkit.WebView;

class AlertSuspender {

    private JsResult pendingResult;
    private boolean alertShown;
    private boolean resumeRequested;

    boolean isSuspensionMessage(String message) {
        return message.equals("dlinkMobileApp suspension");
    }

    /**
     * An earlier unconfirmed result is confirmed first so it never stays blocked; if a resume was
     * already requested, the new result is confirmed at once.
     */
    void setPendingResult(JsResult result) {
        if (this.pendingResult != null) {
            this.pendingResult.confirm();
            this.pendingResult = null;
        }
        this.pendingResult = result;
        if (resumeRequested) {
            this.pendingResult.confirm();
            this.pendingResult = null;
            resumeRequested = false;
            alertShown = false;
        }
    }

    void confirmPending() {
        if (alertShown) {
            if (this.pendingResult != null) {
                this.pendingResult.confirm();
                this.pendingResult = null;
            } else {
                // The alert was injected but its JsResult has not arrived yet, so setPendingResult
                // will confirm it on arrival.
                resumeRequested = true;
            }
        }
        alertShown = false;
    }

    void onPageProgress(WebView webView, int newProgress) {
        if (webView != null && newProgress == 100 && !alertShown) {
            webView.loadUrl(String.format("javascript:alert('%s');",
                    "dlinkMobileApp suspension"));
            alertShown = true;
        }
    }
}
