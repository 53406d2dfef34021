/*
 * Forwards load callbacks to a replaceable delegate and drops them while none is set; both
 * callbacks read the delegate while holding the same lock.
 */
package ru.drarano.drcu.d0.webui;

public class SafeListenerProxy implements WebViewWrapper.LoadListener {

    private final Object lock = new Object();
    private WebViewWrapper.LoadListener delegate;

    @Override
    public void onLoadFailed() {
        synchronized (lock) {
            if (delegate != null) {
                delegate.onLoadFailed();
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        synchronized (lock) {
            if (delegate != null) {
                delegate.onProgress(progress);
            }
        }
    }

    void setDelegate(WebViewWrapper.LoadListener listener) {
        this.delegate = listener;
    }
}
