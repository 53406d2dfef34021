/*
 * Hosts one Android WebView that shows a device's web interface, and routes the page's navigation,
 * JavaScript bridge calls, dialogs, uploads and downloads between a ConnectionHandler and an
 * attached BrowserView. obtain keeps one static instance and replaces it when the credentials,
 * session or connection state differ. configure has to run before load, because the page fetch and
 * the request interception that load starts dereference autoconfig and interceptor. load sets up
 * the WebView, the bridge and cookies, then fetchAndLoad resolves the start URL through OkHttp
 * before the WebView loads it. For local-domain hosts, shouldInterceptRequest re-issues GETs and
 * upload POSTs through a shared OkHttpClient; load errors, failed JS requests and console failures
 * ask the controller to look up the host again.
 */
package ru.drarano.drcu.d0.webui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.MaybeValue;
import ru.drarano.drcu.R;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.BrowserView;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.device.DeviceScreen;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.model.WifiNetwork;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.status.ModuleLoader;
import ru.drarano.drcu.status.StatusSource;
import ru.drarano.drcu.d0.webui.autoconf.AutoconfException;
import ru.drarano.drcu.d0.webui.autoconf.AutoconfHandler;
import ru.drarano.drcu.devicebrowseractivity.JsDialog;
import ru.drarano.drcu.devicebrowseractivity.web.WebViewCookieManager;

/**
 * Implements DeviceScreen on top of a single WebView; most BrowserView callbacks are skipped while
 * no listener is attached.
 */
public class WebViewWrapper implements DeviceScreen {
    private static final String TAG = AppLog.prefixTag("WebViewWrapper");

    /**
     * Shared wrapper handed out by obtain and getInstance. Because obtain reuses it and only swaps
     * the base context, one WebView can serve successive contexts.
     */
    @SuppressLint("StaticFieldLeak")
    private static WebViewWrapper instance;

    private final DeviceInfo session;
    /**
     * Forwards progress and load failures to the LoadListener given through setLoadListener;
     * destroy clears that delegate.
     */
    private final SafeListenerProxy errorHandler;
    private final ConnectionHandler controller;
    /**
     * Parks alerts that carry a suspension message so they can be confirmed later through
     * confirmPending or onPageProgress.
     */
    private final AlertSuspender jsDialogs;
    /**
     * The WebView is built on this wrapper, so obtain and setContext can change the underlying
     * context without recreating the view.
     */
    private final MutableContextWrapper contextWrapper;
    /**
     * Set only by configure; null until then, and dereferenced by request interception and host
     * updates.
     */
    private ModuleLoader interceptor;
    private AutoconfHandler autoconfig;
    private BrowserView listener;
    private ThemeColors themeColors;
    private WebView webView;

    /**
     * Both clients are created lazily once and then reused for the life of the wrapper.
     */
    private WebChromeClient chromeClient;
    private WebViewClient webViewClient;
    /**
     * Chooser callback stored by onShowFileChooser and answered in uploadFiles.
     */
    private ValueCallback<Uri[]> fileCallback;

    private Credentials loginInfo;

    /**
     * Files chosen through uploadFiles; the first one becomes the body of the next intercepted
     * config_restore or fwupload POST, after which the field is cleared.
     */
    private Uri[] pendingUploads;
    /**
     * Built lazily by getHttpClient and shared by the bridge requests and the intercepted
     * requests.
     */
    private OkHttpClient httpClient;

    /**
     * Last value from onProgressChanged; unload resets it to 0.
     */
    private int progress;
    private boolean ignoreSslErrors;
    /**
     * True unless the database records that a language change was refused for this MAC; the
     * bridge's onLanguageRefused clears it.
     */
    private boolean languagePending;
    /**
     * Holds one JS dialog raised while no listener is attached; a newer dialog replaces it until
     * showQueuedDialog shows it.
     */
    private JsDialog pendingDialog;
    private boolean userAgentChecked;
    /**
     * Set by setServerAddress so beforeunload prompts are confirmed automatically; cleared when
     * progress reaches 100.
     */
    private boolean unloading;
    /**
     * Set when the page reports saved settings, so that onLoadResource swallows exactly one
     * following logout URL.
     */
    private boolean logoutHandled;

    /**
     * Creates the WebView but does not configure it; settings, clients and the bridge are attached
     * only in load.
     */
    private WebViewWrapper(ConnectionHandler controller, Credentials loginInfo, DeviceInfo session,
                           Context activity) {

        this.contextWrapper = new MutableContextWrapper(activity);
        this.controller = controller;
        this.loginInfo = loginInfo;
        // The AppCompat light theme is layered on the mutable wrapper, so the view keeps its theme
        // whatever base context is swapped in.
        this.webView = new WebView(new ContextThemeWrapper(contextWrapper, R.style.Theme_AppCompat_Light));
        this.session = session;
        this.jsDialogs = new AlertSuspender();
        this.errorHandler = new SafeListenerProxy();

        checkLanguageChange();
    }

    /**
     * Reports the page host to the controller, always passing false as the second argument.
     */
    private void pushPage(ServerAddress path) {
        controller.connectToHost(path, false);
    }

    /**
     * Returns true when the URL is consumed. A mailto link loses its prefix, and the remainder
     * goes to the listener's email action; it counts as consumed even without a listener. Any
     * other URL is decided by controller.handleRedirect, with the page's current URL as origin.
     */
    private boolean handleUrl(String url, String origin) {
        if (url.startsWith("mailto:")) {
            if (listener != null) {
                String email = url.replace("mailto:", "");
                listener.sendEmail(email);
            }
            return true;
        }

        return controller.handleRedirect(url, origin);
    }

    /**
     * Runs at most once, and only when both the view and a listener exist. parseChromeVersion
     * yields -1 when no version is found, so only a parsed major version from 0 to 47 shows the
     * dialog; for example 45 shows it and 48 does not.
     */
    private void checkUserAgent() {
        if (webView != null && listener != null && !userAgentChecked) {
            userAgentChecked = true;
            int version = AppUtils.parseChromeVersion(webView.getSettings().getUserAgentString());
            if (version > -1 && version < 48) {
                listener.showOldBrowserDialog(version);
            }
        }
    }

    private void checkLanguageChange() {
        languagePending = !DeviceDatabaseHelper.getInstance(contextWrapper).isLangChangeRefused(session.getMacAddress());
    }

    /**
     * Issues a GET with a client from ConnectionHelper and then loads the URL of the request that
     * produced the final response. When that client follows redirects, this is the landing
     * address, not targetUrl.
     */
    private void fetchAndLoad(String targetUrl) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get();
        requestBuilder.url(targetUrl);
        Request request = requestBuilder.build();
        ConnectionHelper.createHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // Only the final URL is needed, so the body is closed without being read.
                if (response.body() != null) {
                    response.close();
                }

                String url = response.request().url().toString();
                if (autoconfig.isReady()) {
                    List<String> segments = Uri.parse(url).getPathSegments();
                    if (segments.size() == 0) {
                        handleResponseUrl(url);
                        return;
                    }

                    String id = segments.get(0);
                    autoconfig.applyConfig(id);
                    handleResponseUrl(url);
                } else {
                    handleResponseUrl(url);
                }
            }

            // OkHttp delivers this callback off the main thread, so the controller is updated here
            // and the WebView call is posted to the main looper. A URL that java.net.URL rejects
            // is only logged and never loaded.
            private void handleResponseUrl(String originalUrl) {
                try {
                    URL url = new URL(originalUrl);
                    pushPage(new ServerAddress(url));

                    runOnUi(() -> loadOrReload(originalUrl));
                } catch (MalformedURLException e) {
                    AppLog.logError(TAG, "Unable to parse url: " + e.getMessage());
                }
            }

            // Reloads when the page already shows the same URL, because loading an identical URL
            // again is handled as a reload here. The step is skipped once the view is destroyed.
            private void loadOrReload(String originalUrl) {
                if (webView != null) {
                    String oldUrl = webView.getUrl();
                    if (originalUrl.equals(oldUrl)) {
                        webView.reload();
                    } else {
                        webView.loadUrl(originalUrl);
                    }
                }
            }

            // Network failures reach the LoadListener on the main thread; nothing is loaded.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUi(errorHandler::onLoadFailed);
            }
        });
    }

    static WebViewWrapper getInstance() {
        return instance;
    }

    /**
     * Reuses the current instance only if it is live and has equal credentials and session and a
     * controller in the same state as connection. Otherwise a live old instance is destroyed and a
     * new one is built, with a controller bound to the application context. In both cases the
     * caller's context becomes the wrapper's base context.
     */
    public static WebViewWrapper obtain(Connection connection, Credentials loginInfo,
                                        DeviceInfo session, Context context) {
        if (instance == null
                || instance.isDestroyed()
                || instance.loginInfo == null
                || !instance.loginInfo.equals(loginInfo)
                || instance.session == null
                || !instance.session.equals(session)
                || instance.controller == null
                || instance.controller.isDifferentState(connection)) {

            if (instance != null && !instance.isDestroyed()) {
                instance.destroy();
            }
            ConnectionHandler controller = new ConnectionHandler(connection, context.getApplicationContext());
            instance = new WebViewWrapper(controller, loginInfo, session, context);
        }

        instance.contextWrapper.setBaseContext(context);
        return instance;
    }

    /**
     * Leaves the static field set; obtain recognises the dead instance through isDestroyed once
     * the posted destroyWebView has run.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.destroy();
        }
    }


    /**
     * Callbacks invoked by page JavaScript through the bridge registered in configureWebView; most
     * forward to the controller or to the listener.
     */
    private WebAppBridge.Listener createJsBridgeListener() {
        return new WebAppBridge.Listener() {
            @Override
            public void openWifiSettings() {
                if (listener != null) {
                    listener.openWifiSettings();
                }
            }

            // Makes the controller retry its pending host.
            @Override
            public void setCurrentDomainNameAsAddress() {
                controller.retryPendingHost();
            }

            @Override
            public void onExitRequested() {
                // The listener is checked here, but exit runs later, through a post to the main
                // looper.
                if (listener != null) {
                    runOnUi(() -> exit());
                }
            }

            private void exit() {
                listener.exit();
            }

            // Makes onLoadResource ignore the next URL that contains "logout".
            @Override
            public void onSettingsSaved() {
                logoutHandled = true;
            }

            @Override
            public void onWifiPointChanged(WifiNetwork point) {
                controller.onWifiPointUpdated(point);
            }

            @Override
            public boolean isPhoneConnected() {
                return controller.canAutoConnect();
            }

            // Replaces the in-memory credentials, saves them under the session MAC and then tells
            // the listener the new user name.
            @Override
            public void onCredentialsChanged(String user, String pass) {
                loginInfo = new Credentials(user, pass);
                DeviceDatabaseHelper.getInstance(contextWrapper.getApplicationContext()).saveCredentials(session.getMacAddress(), loginInfo);

                if (listener != null) {
                    listener.onUserChanged(user);
                }
            }

            @Override
            public void onIpAddressChanged(String host) {
                controller.handleHostInput(host);
            }

            // Proxies an HTTP request made by page JavaScript and answers it through respondToJs
            // under callbackId. If the current page URL is missing or cannot be parsed, it returns
            // without sending any reply to the page.
            @Override
            public void sendRequest(Request.Builder requestBuilder, String url, String callbackId, String customBody) {
                AppLog.logVerbose(TAG, "http backend " + url);
                // Blocks the calling thread until the main thread returns the WebView URL. A null
                // URL or a MalformedURLException ends as an empty MaybeValue.
                MaybeValue<URL> optional = Single.just(0).observeOn(AndroidSchedulers.mainThread()).map(this::currentUrl).map(URL::new)
                        .map(MaybeValue::of).onErrorReturnItem(MaybeValue.empty()).blockingGet();

                if (!optional.isPresent()) {
                    AppLog.logVerbose(TAG, "Cannot parse webview url");
                    return;
                }

                try {
                    // Relative paths are resolved against the first segment of the current page path
                    if (!url.startsWith("/")) {
                        String path = optional.get().getPath();
                        if (path.startsWith("/")) {
                            path = path.substring(1);
                        }
                        int slashIndex = path.indexOf('/', 1);
                        String root = "/" + path.substring(0, slashIndex > 0 ? slashIndex : path.length()) + "/";
                        url = root + url;
                    }
                } catch (IndexOutOfBoundsException e) {
                    AppLog.logErrorWithCause(TAG, "Url parse error", e);
                }

                // Keeps the scheme and host of the current page and puts the resolved path in
                // place of its path.
                String targetUrl = new ServerAddress(optional.get()).withPath(url);
                AppLog.logVerbose(TAG, targetUrl);

                // When autoconfig claims the request, the page gets a 200 reply with empty headers
                // and a locally read body, with no network call. An AutoconfException falls
                // through to the real request.
                if (autoconfig.needsReload(targetUrl, customBody)) {
                    try {
                        respondToJs(callbackId, 200, "", autoconfig.readBody(contextWrapper, Uri.parse(targetUrl)));
                        return;
                    } catch (AutoconfException e) {
                        AppLog.logErrorWithCause(TAG, "Autoconf interception error", e);
                    }
                }

                // The file arrives as a data URL; the part after the comma is the Base64 payload
                if (session.getDeviceType().equals(DeviceConnector.DeviceModel.DSYSINIT) && targetUrl.contains("config_restore")) {
                    // The WebView's cookies for the target are copied onto the OkHttp request as
                    // its Cookie header. split(",")[1] needs at least one comma in customBody.
                    String sid = CookieManager.getInstance().getCookie(targetUrl);

                    customBody = customBody.split(",")[1];
                    byte[] data = Base64.decode(customBody, Base64.DEFAULT);

                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                    multipartBuilder.setType(MultipartBody.FORM);
                    // The decoded bytes become a form part named "file" with file name
                    // config.tar.gz and no media type, and the request is switched to POST.
                    multipartBuilder.addFormDataPart("file", "config.tar.gz", RequestBody.create(null, data));
                    requestBuilder.post(multipartBuilder.build());
                    requestBuilder.addHeader("Cookie", sid);
                }


                // Firmware uploads on DSYSINIT devices are rebuilt the same way, but the part's
                // file name is "bin".
                if (session.getDeviceType().equals(DeviceConnector.DeviceModel.DSYSINIT) && targetUrl.contains("fwupload")) {

                    String sid = CookieManager.getInstance().getCookie(targetUrl);

                    String requestData = customBody.split(",")[1];
                    byte[] data = Base64.decode(requestData, Base64.DEFAULT);

                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                    multipartBuilder.setType(MultipartBody.FORM);
                    multipartBuilder.addFormDataPart("file", "bin", RequestBody.create(null, data));
                    requestBuilder.post(multipartBuilder.build());
                    requestBuilder.addHeader("Cookie", sid);
                }


                // The builder keeps whatever method and headers the bridge set, unless one of the
                // upload blocks above replaced the body.
                OkHttpClient httpClient = getHttpClient();
                requestBuilder.url(targetUrl);

                httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Headers are flattened to "name:value" lines; Headers.get returns the
                        // last value of a repeated name. For example, two headers give "A:1\nB:2"
                        // once the trailing newline is removed.
                        StringBuilder headerText = new StringBuilder();
                        Headers headers = response.headers();
                        for (String name : headers.names()) {
                            headerText.append(name).append(":").append(headers.get(name)).append("\n");
                        }
                        if (headerText.length() > 0) {
                            headerText.deleteCharAt(headerText.length() - 1);
                        }

                        respondToJs(callbackId, response.code(), headerText.toString(), response.body().string());
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        AppLog.logVerbose(TAG, "Url failed " + call.request().url() + " " + e.getMessage());
                        respondToJs(callbackId, 504, "", "");
                    }
                });
            }

            // The argument is ignored; this runs on the main thread as part of the Single chain in
            // sendRequest.
            private String currentUrl(Integer integer) {
                return webView.getUrl();
            }

            // Reconnects to the scanned network and falls back to default credentials in memory
            // only; nothing is saved here.
            @Override
            public void onDeviceReset() {
                controller.connectToScannedNetwork(session);
                loginInfo = Credentials.defaultCredentials();
            }

            @Override
            public void onLanguageRefused() {
                languagePending = false;
            }

            @Override
            public void onLogoutRequested() {
                if (listener != null) {
                    listener.showLogoutDialog();
                }
            }

            @Override
            public void onDomainNameChanged(String name) {
                // Wraps the name in a MaybeValue, so it is always passed as present.
                controller.setPendingHostFromResult(MaybeValue.of(name));
            }

            @Override
            public boolean isDomainNameInUse() {
                return controller.isConnectedWifi();
            }
        };
    }

    /**
     * Built once. The cookie jar wraps the CookieHandler that is the default at build time, and
     * configureWebView installs a WebViewCookieManager before the first page fetch. The 60-second
     * write timeout gives large request bodies such as uploads time to send.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = ConnectionHelper.newClientBuilder();
            builder.cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()));
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        return httpClient;
    }


    /**
     * Callbacks from ConnectionHandler. It supplies the session and current credentials, and
     * forwards events to the listener when one is attached; otherwise they are dropped.
     */
    private ConnectionHandler.ConnectionListener createControllerListener() {
        return new ConnectionHandler.ConnectionListener() {

            @Override
            public DeviceInfo getDeviceInfo() {
                return session;
            }

            @Override
            public Credentials getCredentials() {
                return loginInfo;
            }

            @Override
            public void onWifiDisabled() {
                if (listener != null) {
                    listener.showWifiDisabledDialog();
                }
            }

            @Override
            public boolean isFirmwareFolder(String segment) {
                // Dereferences autoconfig, so it needs configure to have run.
                return autoconfig.isFirmwareFolder(segment);
            }

            @Override
            public void onHostDetected(String ssid) {
                if (listener != null) {
                    listener.askToReconnect(ssid);
                }
            }

            @Override
            public void onHostUpdated(ServerAddress path) {
                // The host change is not passed on while the interceptor reports wizard status for
                // the current page URL.
                if (listener != null) {
                    String url = webView.getUrl();
                    if (!interceptor.isWizardStatusAvailable(url)) {
                        listener.onHostUpdated(path);
                    }
                }
            }

            @Override
            public void onHostSaved(String ssid) {
                if (listener != null) {
                    listener.onConnectingStarted(ssid);
                }
            }

            @Override
            public void onConnected() {
                if (listener != null) {
                    listener.onConnected();
                }
            }

            @Override
            public void onSsidUnknown() {
                if (listener != null) {
                    listener.onConnectionLost();
                }
            }

            @Override
            public void onReset() {
                if (listener != null) {
                    listener.exit();
                }
            }

            @Override
            public void onRedirect(String url) {
                // Goes through fetchAndLoad, so the redirect target is resolved over HTTP before
                // the WebView loads it.
                fetchAndLoad(url);
            }

            @Override
            public void onStateChanged(Connection connection) {
                if (listener != null) {
                    listener.onConnectionChanged(connection);
                }
            }

            @Override
            public void onRedirectAllowed(String url) {
                if (listener != null) {
                    listener.openExternalUrl(url);
                }
            }
        };
    }

    /**
     * The context from the first call is kept by the cached client and used later for autoconfig
     * interception and module assets.
     */
    private WebViewClient getWebViewClient(Context context) {
        if (webViewClient == null) {
            webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // When handleUrl returns false, the base implementation decides, which lets
                    // the WebView load the URL itself.
                    return handleUrl(url, view.getUrl()) || super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    reportLoadError(error.getErrorCode(), request.getUrl().toString());
                    super.onReceivedError(view, request, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    return handleUrl(url, view.getUrl()) || super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                               SslError error) {
                    // When ignoreSslErrors is set, the load continues and only a toast is shown.
                    // Otherwise the load is cancelled, reported as failed, and the listener exits.
                    if (ignoreSslErrors) {
                        handler.proceed();
                        if (listener != null) {
                            listener.showToast(contextWrapper.getString(R.string.webview_ssl_error));
                        }
                    } else {
                        handler.cancel();
                        errorHandler.onLoadFailed();
                        if (listener != null) {
                            listener.exit();
                        }
                    }
                }

                @TargetApi(21)
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    reportLoadError(errorCode, failingUrl);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                // A resource URL containing "logout" calls onLogout unless logoutHandled is set,
                // in which case the flag is consumed instead. For example, after onSettingsSaved
                // the first logout URL only clears the flag, and the second one calls onLogout.
                // Without a listener the flag is left untouched.
                @Override
                public void onLoadResource(WebView view, String url) {
                    if (url.contains("logout")) {
                        if (listener != null) {
                            if (!logoutHandled) {
                                listener.onLogout();
                            } else {
                                logoutHandled = false;
                            }
                        }
                    }
                    super.onLoadResource(view, url);
                }

                // Called by the WebView off the main thread. Checks run in order: autoconfig,
                // concatenated JS bundles, redirect markers, then proxying for local domains.
                // Returning the base result lets the WebView fetch the resource itself.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String path = request.getUrl().toString();
                    AppLog.logVerbose(TAG, "WebViewClient " + path);
                    DeviceConnector.DeviceModel model = session.getDeviceType();
                    if (autoconfig.isUrlHandled(request.getUrl().toString())) {
                        try {
                            return autoconfig.interceptRequest(context, request.getUrl());
                        } catch (AutoconfException e) {
                            AppLog.logError(TAG, "Error for url: " + path + " message: " + e.getMessage());
                        }
                    }

                    // A concatenated JS bundle is fetched synchronously and buffered. The stream
                    // list then goes to openModuleAsset and, when hasMissingJs is true, to
                    // addJsList, and every stream it then holds is served in order as one script.
                    if (path.contains("concat") && path.contains("type=js") && path.contains("/js_list")) {
                        Vector<InputStream> inputStreams = new Vector<>();
                        try {
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(path);
                            Request req = requestBuilder.build();

                            Response response = getHttpClient().newCall(req)
                                    .execute();
                            InputStream byteArrayInputStream = new ByteArrayInputStream(response.body().bytes());
                            response.close();

                            inputStreams.add(byteArrayInputStream);
                        } catch (IOException e) {
                            AppLog.logError(TAG, "Request: " + request.getUrl() + " error: " + e.getMessage());
                            return super.shouldInterceptRequest(view, request);
                        }

                        interceptor.openModuleAsset(inputStreams, "requestInterceptor", context);

                        if (interceptor.hasMissingJs(model, path)) {
                            interceptor.addJsList(model, path, inputStreams, context, controller.isLocalDomain());
                        }

                        InputStream data = new SequenceInputStream(inputStreams.elements());
                        return new WebResourceResponse("text/javascript", StandardCharsets.UTF_8.name(), data);
                    }

                    // A redirect marker makes the controller look up the host from the page URL,
                    // which is read on the main thread with a blocking call. The request itself
                    // still continues below.
                    if (path.contains("redirect_id") || path.contains("redirecturl")) {
                        String basePath = Single.just(0).observeOn(AndroidSchedulers.mainThread()).map(integer -> view.getUrl()).blockingGet();
                        controller.requestHost(session, basePath);
                    }

                    Request req = null;
                    if (controller.isLocalDomain()) {
                        if (!path.equals("about:blank")) {
                            String method = request.getMethod();
                            if (request.getUrl().getHost() == null) {
                                AppLog.logError(TAG, "Host is null: " + path);
                            }

                            // Removing the conditional headers leaves the server no basis for a
                            // 304, so the full body is returned; the Etag filter below keeps
                            // validators away from the WebView.
                            if (method.equals("GET")) {
                                Map<String, String> headers = request.getRequestHeaders();
                                headers.remove("If-None-Match");
                                headers.remove("If-Modified-Since");
                                HttpUrl parse = HttpUrl.parse(path);

                                // HttpUrl.parse returns null for URLs that are not http or https;
                                // those are left to the WebView.
                                if (parse != null) {
                                    Request.Builder requestBuilder = new Request.Builder();
                                    requestBuilder.url(parse);
                                    requestBuilder.get();
                                    requestBuilder.headers(Headers.of(headers));
                                    req = requestBuilder.build();
                                }

                            } else if ((path.contains("config_restore") || path.contains("fwupload")) && request.getMethod().equals("POST")
                                    && pendingUploads != null && pendingUploads[0] != null) {
                                RequestBody requestBody;
                                MediaType type = MediaType.get("application/gzip");

                                try {
                                    InputStream inputStream = contextWrapper.getContentResolver().openInputStream(pendingUploads[0]);
                                    requestBody = new ConnectionHelper.InputStreamRequestBody(type, inputStream);
                                } catch (IOException e) {
                                    AppLog.logErrorWithCause(TAG, "File open error", e);
                                    requestBody = RequestBody.create(new byte[0], MediaType.get("application/gzip"));
                                }

                                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                                multipartBuilder.setType(MultipartBody.FORM);
                                multipartBuilder.addFormDataPart("file", "abc", requestBody);
                                MultipartBody multipartBody = multipartBuilder.build();
                                // Cleared before sending, so a later POST is not rewritten with
                                // the same file.
                                pendingUploads = null;
                                Request.Builder requestBuilder = new Request.Builder();
                                requestBuilder.post(multipartBody);
                                requestBuilder.url(path);
                                req = requestBuilder.build();
                            } else {
                                AppLog.logError(TAG, "Unknown url " + path + " for " + request.getMethod());
                            }

                            if (req != null) {
                                try {
                                    Response response = getHttpClient().newCall(req)
                                            .execute();
                                    // The body is fully buffered before the response is closed, so
                                    // the WebView reads from memory. A missing Content-Type is
                                    // reported as application/json.
                                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response.body().bytes());
                                    response.close();
                                    String contentType2 = response.header("Content-Type");
                                    if (contentType2 == null) {
                                        contentType2 = "application/json";
                                    }

                                    Headers headers = response.headers();
                                    HashMap<String, String> responseHeaders = new HashMap<>();
                                    for (int i = 0; i < headers.size(); i++) {
                                        String key = headers.name(i);
                                        // The comparison is case-sensitive, so only a header
                                        // spelled exactly "Etag" is dropped.
                                        if (!key.equals("Etag")) {
                                            responseHeaders.put(key, headers.value(i));
                                        }
                                    }

                                    WebResourceResponse resource = new WebResourceResponse(contentType2, StandardCharsets.UTF_8.name(), byteArrayInputStream);
                                    int code = response.code();

                                    // Redirects are handed to the WebView as plain 200 responses
                                    if (code > 299 && code < 400) {
                                        // For example, a 302 is handed over as 200 "OK" carrying
                                        // the 302 response's body, while a 404 keeps its code and
                                        // message.
                                        resource.setStatusCodeAndReasonPhrase(200, "OK");
                                        AppLog.logVerbose(TAG, "Response " + path + " Code " + code + " Message " + response.message());
                                    } else {
                                        resource.setStatusCodeAndReasonPhrase(code, response.message());
                                    }

                                    resource.setResponseHeaders(responseHeaders);
                                    return resource;

                                } catch (IOException e) {
                                    AppLog.logVerbose(TAG, "Request: " + request.getUrl() + " error: " + e.getMessage());
                                    return super.shouldInterceptRequest(view, request);
                                }
                            }
                        }
                    }

                    return super.shouldInterceptRequest(view, request);
                }
            };
        }
        return webViewClient;
    }

    /**
     * Created once and reused; each handler runs with the wrapper's current listener and flags.
     */
    private WebChromeClient getChromeClient() {
        if (chromeClient == null) {
            chromeClient = new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    String text = consoleMessage.message();

                    // Console text containing "Failed to load" makes the controller look up the
                    // host again. Returning true marks the message as handled after it is logged.
                    if (text.contains("Failed to load")) {
                        controller.requestHost(session, webView.getUrl());
                    }

                    AppLog.logVerbose(TAG, text + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    // While a new address is being loaded through setServerAddress, leave-page
                    // prompts are confirmed without asking the user.
                    if (unloading) {
                        result.confirm();
                        return true;
                    }
                    return super.onJsBeforeUnload(view, url, message, result);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Alerts that match a suspension message are parked in jsDialogs and never
                    // shown. Every alert returns true, so its JsResult stays open until it is
                    // confirmed later.
                    if (jsDialogs.isSuspensionMessage(message)) {
                        jsDialogs.setPendingResult(result);
                        return true;
                    }

                    JsDialog jsDialog = new JsDialog(url, message, result, true);
                    if (listener != null) {
                        listener.showJsDialog(jsDialog);
                    } else {
                        pendingDialog = jsDialog;
                    }
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    // Same routing as alerts but with the flag false, and without the suspension
                    // check.
                    JsDialog jsDialog = new JsDialog(url, message, result, false);
                    if (listener != null) {
                        listener.showJsDialog(jsDialog);
                    } else {
                        pendingDialog = jsDialog;
                    }
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the page counts as loaded: the unloading flag is cleared and the
                    // final URL is reported.
                    progress = newProgress;
                    errorHandler.onProgress(newProgress);

                    if (newProgress == 100) {
                        unloading = false;
                        if (listener != null) {
                            listener.onUrlChanged(view.getUrl());
                        }
                    }
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    if (listener != null) {
                        fileCallback = filePathCallback;

                        if (webView.getUrl().endsWith("#/system/config") || webView.getUrl().endsWith("#/control/admin")) {
                            listener.showSelectConfigDialog();
                        } else {
                            listener.chooseFile();
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };
        }

        return chromeClient;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView, Context context, ServerAddress root) throws BridgeException {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        controller.setListener(createControllerListener());
        pushPage(root);
        webView.setWebViewClient(getWebViewClient(context));
        webView.setWebChromeClient(getChromeClient());
        webView.setDownloadListener(createDownloadListener());

        Credentials loginInfo = DeviceDatabaseHelper.getInstance(contextWrapper).getCredentialsByMac(session.getMacAddress());
        if (loginInfo == null) {
            throw new BridgeException("Unable to get login info for mac: " + session.getMacAddress());
        }

        WebAppBridge bridge = new WebAppBridge(loginInfo.getUsername(), loginInfo.getPassword(),
                session, contextWrapper.getApplicationContext(), createJsBridgeListener());
        // Registered before the first load, so the page can call the bridge as soon as it runs.
        webView.addJavascriptInterface(bridge, "dlinkMobileApp");

        // Wipes web storage for all origins before the device page first loads.
        WebStorage.getInstance().deleteAllData();

        AppLog.logVerbose(TAG, "UA: " + webView.getSettings().getUserAgentString());

        // Replaces the process-wide default cookie handler, which is what the lazily built OkHttp
        // client's cookie jar wraps.
        CookieHandler.setDefault(new WebViewCookieManager());
        CookieManager.getInstance().setCookie(controller.getCurrentHost().toUrlString(), "skip_browser_check=true");
        AppLog.logVerbose(TAG, "Ip address: " + controller.getCurrentHost().getHost());
        // Remote debugging follows the app's debuggable flag.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        fetchAndLoad(controller.getCurrentHost().withPath(this.loginInfo.getPath()));
    }

    private DownloadListener createDownloadListener() {
        return this::onDownloadStart;
    }

    /**
     * Either of two URL fragments counts as home; isBusy does not go back from them.
     */
    private boolean isOnHomePage() {
        return webView.getUrl().contains("admin/index.html#/home") || webView.getUrl().contains("wizard/index-wizard.html#/info");
    }

    /**
     * A config_load URL or a plain-text data URL is handed over with the current host and the page
     * cookie. Any other URL containing "base64" is saved as "<device name> settings" with
     * extension txt. Other downloads are ignored.
     */
    private void onDownloadStart(String url, String userAgent, String mimetype, String disposition,
                                 long length) {
        if (listener != null) {
            if (url.endsWith("config_load") || url.startsWith("data:text/plain;charset=utf-8,")) {
                String sid = CookieManager.getInstance().getCookie(url);
                listener.downloadConfig(controller.getCurrentHost(), sid);
            } else if (url.contains("base64")) {
                listener.saveToFile(session.getName() + " settings", "txt", url);
            }
        }
    }

    /**
     * Setting the field to null is what makes isDestroyed return true.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The script result is ignored. Status 504, which sendRequest uses for network failures, also
     * makes the controller look up the host.
     */
    private void evaluateScript(String script, int statusCode) {
        if (webView != null) {
            webView.evaluateJavascript(script, r -> {
            });

            if (statusCode == 504) {
                controller.requestHost(session, webView.getUrl());
            }
        }
    }

    /**
     * Always posts, even on the main thread, so the runnable runs later and never inline.
     */
    private void runOnUi(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void reportLoadError(int errorCode, String url) {
        controller.requestHost(session, webView.getUrl());
        if (listener != null) {
            listener.onLoadError(errorCode, url, controller.getCurrentHost());
        }
    }

    /**
     * Resolves the page promise stored under callbackId, if window.promises and that entry exist;
     * otherwise the script does nothing. For example, id "7" and code 200 give
     * promise.resolve({"statusCode":200,"headers":...,"data":...}). The id is inserted as raw text
     * between quotes.
     */
    private void respondToJs(String callbackId, int statusCode, String headers, String cleanedBody) {
        JSONObject response = new JSONObject();
        try {
            response.put("statusCode", statusCode);
            response.put("headers", headers);
            response.put("data", cleanedBody);
        } catch (JSONException e) {
            AppLog.logErrorWithCause(TAG, "JSON creation error", e);
        }

        final String script = String.format(
                "if (typeof window.promises != 'undefined') { var promise = window.promises[\"%s\"]; if (promise) { promise.resolve(%s); } }",
                callbackId, response.toString());

        runOnUi(() -> evaluateScript(script, statusCode));
    }

    void setListener(BrowserView listener) {
        this.listener = listener;
    }

    void setLoadListener(LoadListener listener) {
        errorHandler.setDelegate(listener);
    }

    /**
     * A missing credentials record is reported through the load listener instead of being thrown.
     */
    void load(ServerAddress root) {
        try {
            configureWebView(webView, contextWrapper, root);
        } catch (BridgeException e) {
            AppLog.logWarningWithCause(TAG, "Load failed", e);
            errorHandler.onLoadFailed();
        }
    }

    void setContext(Context context) {
        contextWrapper.setBaseContext(context);
    }

    /**
     * Must run before load: it supplies the interceptor and autoconfig that page loading
     * dereferences, and it passes the connection settings on to the controller.
     */
    void configure(List<WifiNetwork> wifiNetworks, ThemeColors themeColors, ModuleLoader
            interceptor,
                   boolean enabled, boolean ignoreSslErrors, MaybeValue<String>
            pendingHost, AutoconfHandler
            autoconfig) {
        controller.setWifiPoints(wifiNetworks);
        this.themeColors = themeColors;
        this.interceptor = interceptor;
        this.ignoreSslErrors = ignoreSslErrors;
        controller.setEnabled(enabled);
        controller.setPendingHostFromResult(pendingHost);
        this.autoconfig = autoconfig;
    }

    void askLanguageChange() {
        if (languagePending) {
            // Calls the page's language prompt only if the bridge defines it, passing the
            // localized question and the ISO 639-2 code of the default locale, for example "eng"
            // for English; otherwise the page logs a message.
            String script = String.format("if (typeof dlinkMobileApp.askUserToChangeLanguage !== 'undefined'){ dlinkMobileApp.askUserToChangeLanguage('%s', '%s') } else {console.log('Function not found');}", contextWrapper.getString(R.string.change_lang_question, Locale.getDefault().getDisplayLanguage()), Locale.getDefault().getISO3Language());
            webView.evaluateJavascript(script, r -> { });
        }
    }

    void detachWebView() {
        // Removes the view from its parent so it can be attached elsewhere or destroyed.
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    @Override
    public void connect() {
        // Starts Wi-Fi polling only while the WebView exists; stop starts SSID polling under the
        // same condition.
        if (!isDestroyed()) {
            controller.startWifiPoll();
        }
    }

    @Override
    public StatusSource createLoader() {
        try {
            // Any exception while building the loader, including from getOrCreateDevice, yields
            // null.
            return new LoadWebView(this, contextWrapper, controller.getConnectionState(), this.session,
                    this.loginInfo, DeviceConnector.getOrCreateDevice(session, controller.getCurrentHost()));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isBusy() {
        // Consumes a back action by stepping back in the page history, unless there is none or the
        // page is a home page.
        if (webView != null && webView.canGoBack() && !isOnHomePage()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void setServerAddress(ServerAddress root) {
        // Marks the page as unloading so that leave-page prompts are confirmed during the switch
        // to the new address.
        unloading = true;
        fetchAndLoad(root.toUrlString());
    }

    public int getProgress() {
        return progress;
    }

    public interface LoadListener {
        void onProgress(int progress);

        void onLoadFailed();
    }

    @Override
    public void reset() {
        if (!isDestroyed()) {
            controller.requestHost(session, webView.getUrl());
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void uploadFiles(Uri[] data) {
        // Kept for the intercepted upload POST and also passed to the page's pending chooser; the
        // callback itself is not cleared here.
        this.pendingUploads = data;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(data);
        }
    }

    @Override
    public void refresh() {
        controller.resetNotified();
    }

    @Override
    public void stop() {
        if (!isDestroyed()) {
            controller.startSsidPoll();
        }
    }

    @Override
    public ThemeColors getThemeColors() {
        return themeColors;
    }

    @Override
    public Fragment getFragment() {
        // Returns a new fragment on every call.
        return new HostFragment();
    }

    boolean isDestroyed() {
        return webView == null;
    }

    @Override
    public void destroy() {
        listener = null;
        errorHandler.setDelegate(null);
        jsDialogs.confirmPending();
        controller.release();
        fileCallback = null;
        detachWebView();

        runOnUi(this::destroyWebView);
    }

    @Override
    public void setVisible(boolean visibleToUser) {
        controller.onNetworkChanged(visibleToUser);
    }

    boolean isProgressZero() {
        return progress == 0;
    }

    void unload() {
        // Only resets the progress counter; the page is not touched.
        progress = 0;
    }

    @Override
    public boolean isConnected() {
        // Always reports a connection, whatever the controller state.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        controller.setManualMode(enabled);
    }

    void refreshDialog() {
        // Gives jsDialogs the current progress so it can decide when to release parked alerts.
        jsDialogs.onPageProgress(webView, progress);
    }

    void showQueuedDialog() {
        // Confirms parked alerts, shows the dialog queued while no listener was attached at most
        // once, then runs the one-time browser version check.
        jsDialogs.confirmPending();
        if (this.pendingDialog != null && listener != null) {
            listener.showJsDialog(pendingDialog);
            this.pendingDialog = null;
        }

        checkUserAgent();
    }
}
