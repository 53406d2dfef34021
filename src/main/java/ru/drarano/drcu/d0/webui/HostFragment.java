/*
 * Shows the single web view held by the WebViewWrapper singleton inside a BrowserView host.
 * onAttach points the wrapper at the host context, and onCreateView moves the view out of any
 * earlier parent. onResume and onPause attach and detach the host as listener, and onDetach
 * returns the wrapper to the application context when this activity still owns the view. A
 * missing, destroyed or zero-progress wrapper makes the host finish.
 */
package ru.drarano.drcu.d0.webui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import ru.drarano.drcu.device.BrowserView;

/**
 * A container fragment that hosts the shared web view.
 */
public class HostFragment extends Fragment {

    private BrowserView host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BrowserView) {
            host = (BrowserView) context;
            WebViewWrapper wrapper = WebViewWrapper.getInstance();
            if (wrapper != null) {
                wrapper.setContext(context);
            } else {
                host.finish();
            }
        } else {
            // Any other context is rejected, because host is later used both as the wrapper
            // listener and as the activity to finish.
            throw new IllegalArgumentException("Context is not IHostActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebViewWrapper wrapper = WebViewWrapper.getInstance();
        // A view can have only one parent, so it is removed from the old container and that
        // container's activity is finished before the view is returned here.
        ViewParent parent = wrapper.getWebView().getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup spawn = (ViewGroup) parent;
            spawn.removeView(wrapper.getWebView());
            if (spawn.getContext() instanceof Activity) {
                ((Activity) spawn.getContext()).finish();
            }
        }
        return wrapper.getWebView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        WebViewWrapper wrapper = WebViewWrapper.getInstance();
        View view = wrapper.getWebView();
        if (view != null && view.getContext() instanceof ContextWrapper) {
            Context webViewBase = ((ContextWrapper) view.getContext()).getBaseContext();
            // The context is released only if the view still belongs to this activity; when
            // another host has taken it, nothing changes.
            if (webViewBase == getActivity()) {
                wrapper.setContext(webViewBase.getApplicationContext());
                wrapper.detachWebView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WebViewWrapper wrapper = WebViewWrapper.getInstance();
        wrapper.refreshDialog();
        // Both listeners are cleared so callbacks do not reach a paused host.
        wrapper.setListener(null);
        wrapper.setLoadListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewWrapper wrapper = WebViewWrapper.getInstance();
        if (wrapper.isDestroyed() || wrapper.isProgressZero()) {
            host.finish();
        } else {
            wrapper.setListener(host);
            wrapper.setLoadListener(null);
            wrapper.showQueuedDialog();
            wrapper.askLanguageChange();
        }
    }

}
