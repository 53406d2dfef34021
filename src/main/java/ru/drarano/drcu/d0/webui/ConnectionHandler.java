/*
 * Tracks which router connection the web UI should use and reacts to Wi-Fi changes, page redirects
 * and host changes. The connection state, an IpConnection or a WifiConnection, is replaced through
 * setConnectionState, which copies a Wi-Fi state into wifiConnection and tells the listener.
 * startSsidPoll and startWifiPoll each run one check a second later that compares the current SSID
 * with wifiConnection and then commits it, prompts the listener, or resets the pending state.
 * requestHost feeds a throttled background pipeline that decides whether the page host should
 * change and reports the result through onHostUpdated. release clears the listener and disposes
 * the subscriptions.
 */
package ru.drarano.drcu.d0.webui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.LocalDomainResolver;
import ru.drarano.drcu.MaybeValue;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.DevInfoService;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.WifiNetwork;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.connection.IpConnection;
import ru.drarano.drcu.connection.WifiConnection;

public class ConnectionHandler {
    /**
     * Callbacks the handler raises, plus queries it makes back: isFirmwareFolder decides
     * segment-based redirects, and getDeviceInfo and getCredentials feed the delayed domain lookup
     * in startHostRequest.
     */
    public interface ConnectionListener {
        void onReset();
        boolean isFirmwareFolder(String segment);
        void onHostDetected(String host);
        void onHostSaved(String wifiSsid);
        void onWifiDisabled();
        void onConnected();
        DeviceInfo getDeviceInfo();
        Credentials getCredentials();
        void onSsidUnknown();
        void onHostUpdated(ServerAddress newHost);
        void onRedirect(String raw);
        void onRedirectAllowed(String raw);
        void onStateChanged(Connection newState);
    }

    private static final String logTag = AppLog.prefixTag("ConnectionHandler");

    private final Context context;
    /**
     * Subscription of the requestHost pipeline, captured in onSubscribe and cancelled by release.
     */
    private Subscription hostSubscription;
    /**
     * Created on the first requestHost call made while enabled; each onNext is one trigger for the
     * pipeline.
     */
    private PublishSubject<Integer> hostRequest;
    /**
     * Gates requestHost, and decides whether applyHost connects at once or parks the host in
     * skipHost.
     */
    private boolean enabled;
    /**
     * Set by onNetworkChanged; when true, an SSID mismatch neither commits nor prompts unless
     * manualMode or notified is set.
     */
    private boolean skipAutoConnect;
    private boolean manualMode;
    /**
     * Set by commitSsid; turns notifyListenerHost into a no-op and makes later mismatches commit
     * directly. Cleared by resetPendingState and resetNotified.
     */
    private boolean notified;
    private boolean localDomain;
    /**
     * Set by connectToScannedNetwork and cleared by connectToHost or by the first handleRedirect
     * that acts on it.
     */
    private boolean pendingRedirect;
    /**
     * Read by canAutoConnect; cleared when the listener is prompted or Wi-Fi is disabled, set
     * again by resetPendingState and onNetworkChanged.
     */
    private boolean active;
    /**
     * Host stored by applyHost while disabled; the next handleRedirect whose current URL has this
     * host clears it and returns true.
     */
    private String skipHost;
    /**
     * Written on the caller's thread by requestHost and read by isHostMismatch on the io thread
     * when the trigger is processed.
     */
    private String pageUrl;
    /**
     * Filled by the delayed domain lookup or by setPendingHostFromResult; buildHost prefers it
     * over the router address and retryPendingHost replays it.
     */
    private String pendingHost;
    private ConnectionListener listener;
    private DeviceInfo currentDevice;
    private Disposable ssidPollSubscription;
    private Disposable wifiPollSubscription;
    private Disposable retrySubscription;
    private ServerAddress currentHost;
    /**
     * Last address sent to onHostUpdated, so the same address is not reported twice in a row;
     * connectToHost clears it.
     */
    private ServerAddress lastNotifiedHost;
    private Connection connectionState;
    /**
     * Last known Wi-Fi target; it can stay set while connectionState is an IpConnection, because
     * only Wi-Fi states overwrite it.
     */
    private WifiConnection wifiConnection;
    /**
     * List handed in by setWifiPoints; updateWifiPoints and onWifiPointUpdated change it in place,
     * so it must be set before either runs.
     */
    private List<WifiNetwork> wifiPoints;

    ConnectionHandler(Connection currentState, Context context) {
        connectionState = currentState;
        // wifiConnection is seeded only when an SSID is known and non-empty; otherwise both polls
        // return early until onNetworkChanged sets it.
        String wifiSsid = ConnectionHelper.getSsidIfKnown(context);
        if (wifiSsid != null && !wifiSsid.isEmpty())
            wifiConnection = new WifiConnection(wifiSsid, currentState.getAddress());

        active = true;
        this.context = context;
    }

    private boolean isNotWifiConnection() {
        return !(connectionState instanceof WifiConnection);
    }

    private boolean matchesCurrentNetwork(ServerAddress nextAddress) {
        // Looks up or creates the device for the new address and keeps the address only when that
        // device's model equals currentDevice; a null model rejects it.
        DeviceInfo nextDevice = DeviceConnector.getOrCreateDevice(currentDevice, nextAddress).getModel();
        return nextDevice != null && nextDevice.equals(currentDevice);
    }

    private boolean needsHostUpdate(ServerAddress nextAddress) {
        // A non-local address always passes. A local one passes only when currentHost is not local
        // and its host differs from the resolved local domain; an unresolved domain compares
        // against null and so counts as different.
        if (nextAddress.isLocal()) {
            MaybeValue<String> localAddress = LocalDomainResolver.getLocalDomain(nextAddress.getHost());
            String localHost = localAddress.isPresent() ? localAddress.get() : null;
            return !currentHost.isLocal() && !currentHost.getHost().equals(localHost);
        } else {
            return true;
        }
    }

    private MaybeValue resolveCachedHost(Integer trigger) {
        // The trigger value is ignored. The cached Wi-Fi address is returned only while the device
        // is still on the cached SSID, otherwise the result is empty and the next filter drops it.
        String actualSsid = ConnectionHelper.getCurrentSsid(context);
        String cachedSsid = wifiConnection != null ? wifiConnection.getSsid() : null;
        if (actualSsid != null && actualSsid.equals(cachedSsid))
            return MaybeValue.ofNullable(wifiConnection.resolve(context));

        return MaybeValue.empty();
    }

    private ServerAddress buildHost(MaybeValue routerAddress) {
        // A local address from the current state wins; otherwise pendingHost, then the router
        // address from the previous step, which the preceding filter guarantees is present.
        // withHost keeps the other parts of currentHost.
        ServerAddress connectionAddress = connectionState.resolve(context);
        String host;
        if (connectionAddress != null && connectionAddress.isLocal())
            host = connectionAddress.getHost();
        else
            host = pendingHost != null ? pendingHost : ((ServerAddress)routerAddress.get()).getHost();

        return ServerAddress.withHost(currentHost, host);
    }

    private boolean isHostMismatch(ServerAddress nextAddress) throws MalformedURLException {
        String realHost = nextAddress.getHost();
        // Compares the real host with the host of pageUrl. A malformed pageUrl throws here, and
        // inside the pipeline that ends the stream through onError.
        if (nextAddress.isLocal()) {
            // Check if local domain resolution was not completed
            MaybeValue<String> localHost = LocalDomainResolver.getLocalDomain(nextAddress.getHost());
            // Returning false holds back the emission until the local domain has been resolved.
            if (!localHost.isPresent()) {
                return false;
            }

            realHost = localHost.get();
        }

        return !realHost.equals(new URL(pageUrl).getHost());
    }

    private void connectToWifi(String ssid) {
        ConnectionHelper.connectToWifi(context, ssid);
    }

    private void disconnectWifi() {
        ConnectionHelper.disconnectWifi(context);
    }

    /**
     * Runs once, a second after startSsidPoll. A mismatch stores the expected SSID if the user chose manual mode or
     * was already notified, and otherwise prompts the listener once unless auto-connect is
     * skipped.
     */
    private void onSsidPoll(Integer t) {
        String actualSsid = ConnectionHelper.getCurrentSsid(context);
        if (wifiConnection == null)
            return;

        String expectedSsid = wifiConnection.getSsid();
        if ("<unknown ssid>".equals(actualSsid)) {
            // Wi-Fi is not available: unbind the process from it
            onUnknownSsid();
        } else if (!expectedSsid.equals(actualSsid)) {
            // Current network differs from the expected Wi-Fi network
            if (manualMode || notified) {
                commitSsid();
            } else if (!skipAutoConnect) {
                notifyListenerHost(wifiConnection.getName());
            }
        } else {
            // The device is back on the expected network, so the prompt state is cleared and a
            // domain lookup may start.
            resetPendingState();
        }
    }

    /**
     * Like onSsidPoll, this does nothing once wifiConnection is null. A disabled Wi-Fi radio here
     * is reported through onWifiDisabled instead.
     */
    private void onWifiStateCheck(Integer t) {
        String actualSsid = ConnectionHelper.getCurrentSsid(context);
        if (wifiConnection == null)
            return;

        // A matching SSID falls through every branch below, so unlike onSsidPoll this check never
        // calls resetPendingState.
        String expectedSsid = wifiConnection.getSsid();
        if ("<unknown ssid>".equals(actualSsid)) {
            // Wi-Fi is not available: unbind the process from it
            onUnknownSsid();
        } else if (!expectedSsid.equals(actualSsid)) {
            // Current network differs from the expected Wi-Fi network
            if (ConnectionHelper.isWifiDisabled(context)) {
                onWifiDisabled();
            } else if (manualMode || notified) {
                commitSsid();
            } else if (!skipAutoConnect) {
                notifyListenerHost(wifiConnection.getName());
            }
        }
    }

    private void notifyListenerPending() {
        if (listener != null)
            listener.onReset();
    }

    /**
     * Asks the device at currentHost for its domain name with the listener's credentials; a null
     * name becomes an empty value.
     */
    private MaybeValue<String> resolveHostFromScan(DeviceInfo deviceInfo, Credentials credentials, DeviceInfo emittedDevice) {
        DevInfoService device = DeviceConnector.getOrCreateDevice(deviceInfo, currentHost);
        return MaybeValue.ofNullable(device.getDomainName(credentials.getUsername(), credentials.getPassword()));
    }

    private void setPendingHost(String value) {
        pendingHost = value;
    }

    /**
     * Joins the stored SSID and reports onHostSaved only on the first commit, since notified is
     * checked before it is set. setManualMode calls this whatever value it is given.
     */
    private void commitSsid() {
        if (wifiConnection == null)
            return;

        String ssid = wifiConnection.getSsid();

        // doFinally runs after the single item reaches the new thread, so connectToWifi executes
        // off the caller's thread.
        Single.just(0).observeOn(Schedulers.newThread()).doFinally(() -> connectToWifi(ssid)).subscribe();

        if (!notified && listener != null)
            listener.onHostSaved(ssid);

        notified = true;
    }

    private void cancelRetrySubscription() {
        if (retrySubscription != null) {
            retrySubscription.dispose();
            retrySubscription = null;
        }
    }

    private void cancelHostRequest() {
        if (hostSubscription != null) {
            hostSubscription.cancel();
            hostSubscription = null;
        }
    }

    /**
     * Only a Wi-Fi state overwrites wifiConnection; an IP state leaves the last Wi-Fi target in
     * place for the polls.
     */
    private void setConnectionState(Connection nextConnectionState) {
        connectionState = nextConnectionState;
        if (connectionState.getType() == Connection.ConnectionType.WIFI_CONNECTION)
            wifiConnection = (WifiConnection)connectionState;

        if (listener != null)
            listener.onStateChanged(nextConnectionState);
    }

    private void notifyListenerHost(String wifiSsid) {
        if (notified)
            return;

        // Clearing active makes canAutoConnect report false until resetPendingState or
        // onNetworkChanged sets it again.
        active = false;

        // Cached local-domain results are dropped so later lookups are computed afresh.
        LocalDomainResolver.clearCache();

        if (listener != null)
            listener.onHostDetected(wifiSsid);
    }

    private void startHostRequest(DeviceInfo deviceInfo, Credentials credentials) {
        cancelRetrySubscription();

        // Replaces any earlier lookup. After a 5 second delay the domain is fetched on the io
        // thread; errors and null results become empty and are dropped, and a found name is stored
        // in pendingHost on the main thread.
        retrySubscription = Single.just(deviceInfo)
            .delay(5, TimeUnit.SECONDS)
            .map(emittedDevice -> resolveHostFromScan(deviceInfo, credentials, emittedDevice))
            .onErrorReturnItem(MaybeValue.empty())
            .filter(MaybeValue::isPresent)
            .map(MaybeValue::get)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::setPendingHost);
    }
    private void resetPendingState() {
        notified = false;
        active = true;
        LocalDomainResolver.clearCache();

        if (listener != null)
            listener.onConnected();

        // The lookup starts only when no host is pending and a listener can supply the device and
        // credentials.
        if (pendingHost == null && listener != null)
            startHostRequest(listener.getDeviceInfo(), listener.getCredentials());
    }

    private void updateWifiPoints(WifiNetwork band2, WifiNetwork band5) {
        // Refills the shared list with the 2.4 GHz entry first and then the 5 GHz one, so it holds
        // at most two entries.
        wifiPoints.clear();

        if (band2 != null)
            wifiPoints.add(band2);

        if (band5 != null)
            wifiPoints.add(band5);
    }

    private void onWifiDisabled() {
        active = false;

        if (listener != null)
            listener.onWifiDisabled();
    }

    private void onUnknownSsid() {
        ConnectionHelper.unbindProcessNetwork(context);

        // With wifiConnection null, both polls and commitSsid return early until onNetworkChanged
        // records a new SSID.
        wifiConnection = null;

        if (listener != null)
            listener.onSsidUnknown();
    }

    private void scheduleWifiDisconnect() {
        // Handler() uses the calling thread's Looper, so this must run on a thread that has one;
        // Wi-Fi is dropped 3000 ms later.
        new Handler().postDelayed(this::disconnectWifi, 3000);
    }

    /**
     * Emits one tick after 1000 ms, with the result observed on the main thread.
     */
    private Single<Integer> createSsidTimer() {
        return Single.just(0).delay(1000, TimeUnit.MILLISECONDS).onErrorReturnItem(0).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    private void applyHost(String host, boolean disconnect, boolean save) {
        // The host is saved even when disabled. When enabled, connectToHost may save it a second
        // time if its own condition holds.
        if (save)
            DeviceDatabaseHelper.getInstance(context).insertConnectionWithoutMac(new ServerAddress(host));

        if (enabled) {
            connectToHost(ServerAddress.withHost(currentHost, host), save);
            if (disconnect)
                scheduleWifiDisconnect();
        } else {
            skipHost = host;
        }
    }

    /**
     * Compares the first path segment; an empty path counts as the empty segment.
     */
    private boolean isDifferentSegment(URL currentUrl, URL nextUrl) {
        Uri currentUri = Uri.parse(currentUrl.toString());
        Uri nextUri = Uri.parse(nextUrl.toString());

        String currentSegment = currentUri.getPathSegments().isEmpty() ? "" : currentUri.getPathSegments().get(0);
        String nextSegment = nextUri.getPathSegments().isEmpty() ? "" : nextUri.getPathSegments().get(0);

        // Only a change of first segment on the same host asks the listener. With current path
        // /admin/x and next path /wizard/y on one host, the result is isFirmwareFolder("wizard").
        if (currentUri.getHost().equals(nextUri.getHost()) && !currentSegment.equals(nextSegment) && listener != null) {
            return listener.isFirmwareFolder(nextSegment);
        }

        return false;
    }

    boolean isLocalDomain() {
        return localDomain;
    }

    void startSsidPoll() {
        if (wifiConnection == null)
            return;

        // Disposing the previous timer keeps only one pending check.
        if (ssidPollSubscription != null)
            ssidPollSubscription.dispose();

        ssidPollSubscription = createSsidTimer()
            .subscribe(this::onSsidPoll);

        // The process is bound to Wi-Fi at once, while the SSID check runs one second later on the
        // main thread.
        ConnectionHelper.bindProcessToWifi(context);
    }

    void startWifiPoll() {
        if (wifiConnection == null)
            return;

        if (wifiPollSubscription != null)
            wifiPollSubscription.dispose();

        wifiPollSubscription = createSsidTimer()
            .subscribe(this::onWifiStateCheck);
    }

    void connectToScannedNetwork(DeviceInfo scannedNetwork) {
        // Clearing pendingHost and setting pendingRedirect makes the next handleRedirect forward
        // the current URL to the listener.
        pendingHost = null;
        pendingRedirect = true;

        DeviceDatabaseHelper db = DeviceDatabaseHelper.getInstance(context);
        // Default Wi-Fi settings for the scanned device's MAC, keyed by band; a missing band gives
        // a null entry below.
        HashMap<String, WifiNetwork> points = db.getDefaultWifiSettings(scannedNetwork.getMacAddress(), "2.4", "5");

        WifiNetwork wifi2 = points.containsKey("2.4") ? points.get("2.4") : null;
        WifiNetwork wifi5 = points.containsKey("5") ? points.get("5") : null;

        updateWifiPoints(wifi2, wifi5);

        if (wifi2 != null) {
            ConnectionHelper.addWifiNetwork(context, wifi2.getSsid(), wifi2.getPassword());

            // The 5 GHz network is registered only when the phone supports that band, and becomes
            // the state only when the current link is already 5 GHz.
            if (ConnectionHelper.supports5GhzBand(context) && wifi5 != null) {
                ConnectionHelper.addWifiNetwork(context, wifi5.getSsid(), wifi5.getPassword());
                if (ConnectionHelper.is5GhzConnection(context)) {
                    setConnectionState(new WifiConnection(wifi5.getSsid(), scannedNetwork.getScheme()));
                    // Returning here stops the 2.4 GHz state below from replacing the 5 GHz one.
                    return;
                }
            }

            setConnectionState(new WifiConnection(wifi2.getSsid(), scannedNetwork.getScheme()));
        } else {
            // Without a 2.4 GHz entry the state is left unchanged, and the listener gets onReset
            // 10000 ms later on the main Looper, whichever thread called this.
            Handler messageHandler = new Handler(Looper.getMainLooper());
            messageHandler.postDelayed(this::notifyListenerPending, 10000);
        }
    }

    void onWifiPointUpdated(WifiNetwork newNetwork) {
        AppLog.logInfo(logTag, "New wi-fi point " + newNetwork.toString());
        List<WifiNetwork> points = wifiPoints;
        AppLog.logInfo(logTag, "Current size " + points.size());
        for (int i = 0; i < points.size(); ++i) {
            WifiNetwork oldNetwork = points.get(i);
            AppLog.logInfo(logTag, "Old point index " + i + " wi-fi " + oldNetwork.toString());
            // Entries match on both index and band, so 2.4 and 5 GHz networks with the same index
            // are kept apart. The loop checks every entry and replaces each match.
            if (newNetwork.getIndex() == oldNetwork.getIndex() && newNetwork.is5GHz() == oldNetwork.is5GHz()) { // Check frequency too
                WifiNetwork updatedNetwork = newNetwork;
                // An update without a password keeps the stored password.
                if (newNetwork.getPassword() == null) {
                    updatedNetwork = newNetwork.withPassword(oldNetwork.getPassword());
                }
                points.set(i, updatedNetwork);

                String connectionSsid = wifiConnection != null ? wifiConnection.getSsid() : null;
                // Only when the current Wi-Fi target used the old SSID is the network registered
                // again and a new WifiConnection built with the current address.
                if (connectionSsid != null && connectionSsid.equals(oldNetwork.getSsid())) {
                    ConnectionHelper.addWifiNetwork(context, updatedNetwork.getSsid(), updatedNetwork.getPassword());
                    WifiConnection nextConnection = new WifiConnection(updatedNetwork.getSsid(), connectionState.getAddress());
                    if (isNotWifiConnection()) { // Current state is not a Wi-Fi connection: only remember it
                        wifiConnection = nextConnection;
                        AppLog.logInfo(logTag, "Assign done");
                    } else {
                        setConnectionState(nextConnection);
                        AppLog.logInfo(logTag, "Update call done");
                    }
                } else {
                    AppLog.logInfo(logTag, "Connection ssid " + connectionSsid);
                    AppLog.logInfo(logTag, "Wi-Fi connection " + (wifiConnection != null ? wifiConnection.getName() : null));
                }
            } else {
                AppLog.logInfo(logTag, "Different index or frequency");
            }
        }
    }

    void setListener(ConnectionListener newListener) {
        listener = newListener;
    }

    void retryPendingHost() {
        // The host goes through handleHostInput, so a stored JSON form is parsed again.
        if (pendingHost != null)
            handleHostInput(pendingHost);
    }

    void setPendingHostFromResult(MaybeValue<String> resultValue) {
        pendingHost = resultValue.isPresent() ? resultValue.get() : null;
    }

    /**
     * Switching to an IpConnection and saving happens when leaving a remote IP, when the target is
     * local, or when save is requested. localDomain follows whether the target is local.
     */
    void connectToHost(ServerAddress nextAddress, boolean save) {
        // && binds before ||, so this is (IP state with a non-local address) or a local target or
        // save. A Wi-Fi state, a non-local target and save false keep the state and change only
        // currentHost.
        if ((connectionState instanceof IpConnection) && !connectionState.resolve(context).isLocal() || nextAddress.isLocal() || save) {
            setConnectionState(new IpConnection(nextAddress));
            DeviceDatabaseHelper.getInstance(context).insertConnectionWithoutMac(nextAddress);
        }

        // currentHost is always replaced, and clearing lastNotifiedHost lets the pipeline report
        // the same address again.
        localDomain = nextAddress.isLocal();
        currentHost = nextAddress;
        lastNotifiedHost = null;
        pendingRedirect = false;
    }

    void setWifiPoints(List<WifiNetwork> points) {
        wifiPoints = points;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * The pipeline is built once. DROP plus a 5-second throttle collapses repeated triggers, and
     * each call only updates pageUrl and currentDevice before firing a new trigger.
     */
    void requestHost(DeviceInfo newDevice, String newPageUrl) {
        if (!enabled)
            return;

        if (hostRequest == null) {
            hostRequest = PublishSubject.create();

            // Each trigger resolves the cached Wi-Fi address, builds the candidate host, and keeps
            // it only if it differs from the page host, belongs to the same device model and needs
            // an update. The work runs on the io thread and the result is delivered on the main
            // thread.
            hostRequest
                .toFlowable(BackpressureStrategy.DROP)
                .throttleFirst(5, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map(this::resolveCachedHost)
                .filter(MaybeValue::isPresent)
                .map(this::buildHost)
                .filter(this::isHostMismatch)
                .filter(this::matchesCurrentNetwork)
                .filter(this::needsHostUpdate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServerAddress>() {
                    @Override
                    public void onSubscribe(Subscription subscription) {
                        hostSubscription = subscription;
                        // Unbounded demand; surplus triggers are already dropped upstream by DROP
                        // and the throttle.
                        subscription.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(ServerAddress nextAddress) {
                        // Consecutive duplicates are suppressed; connectToHost resets this by
                        // clearing lastNotifiedHost.
                        if (!nextAddress.equals(lastNotifiedHost)) {
                            lastNotifiedHost = nextAddress;
                            listener.onHostUpdated(nextAddress);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.logVerboseWithCause(logTag, "Retrieve new host error", error);
                    }

                    @Override
                    public void onComplete() {}
                });
        }

        // Set before the trigger fires; because the filters read these fields later on the io
        // thread, a newer call can change what an earlier trigger sees.
        pageUrl = newPageUrl;
        currentDevice = newDevice;
        hostRequest.onNext(0);
    }

    boolean isDifferentState(Connection newConnectionState) {
        return !connectionState.matches(newConnectionState);
    }

    boolean canAutoConnect() {
        // Needs both active and a reachable host for the current state.
        return active && ConnectionHelper.isHostReachable(context, connectionState);
    }

    /**
     * Returns true when the listener takes over the navigation. currentHost must have been set by
     * connectToHost first. A skipHost match is checked before anything else; a malformed URL is
     * logged and the method falls through to the pendingRedirect check.
     */
    boolean handleRedirect(String currentUrl, String nextUrl) {
        try {
            URL currentRequest = new URL(currentUrl);
            if (currentRequest.getHost().equals(skipHost)) {
                skipHost = null;
                return true;
            }

            new ServerAddress(currentRequest);
            URL nextRequest = new URL(nextUrl);
            // Off currentHost: a pending redirect forwards the URL; a next URL whose address is
            // not currentHost sends the page back to currentHost; otherwise the navigation is
            // reported as allowed.
            if (!currentHost.matches(currentRequest)) {
                if (pendingRedirect) {
                    pendingRedirect = false;

                    if (listener != null) {
                        listener.onRedirect(currentUrl);
                        return true;
                    }
                } else if (!currentHost.equals(new ServerAddress(nextRequest))) {
                    if (listener != null)
                        listener.onRedirect(currentHost.toUrlString());

                    return true;
                } else {
                    if (listener != null)
                        listener.onRedirectAllowed(currentUrl);

                    return true;
                }
            } else if (currentRequest.getPath().length() < 2) {
                if (listener != null)
                    listener.onRedirect(currentUrl);

                return true;
            } else if (isDifferentSegment(nextRequest, currentRequest)) {
                if (listener != null) {
                    listener.onRedirect(currentUrl);

                    return true;
                }
            }
        } catch (MalformedURLException e) {
            AppLog.logWarningWithCause(logTag, "Bad url: " + currentUrl, e);
        }

        // A pending redirect not used above is consumed here, including after a malformed URL.
        if (pendingRedirect) {
            pendingRedirect = false;

            if (listener != null) {
                listener.onRedirect(currentUrl);

                return true;
            }
        }

        return false;
    }

    void setManualMode(boolean value) {
        // The stored SSID is committed immediately whatever value is given.
        manualMode = value;

        commitSsid();
    }

    void resetNotified() {
        // Allows commitSsid to raise onHostSaved and notifyListenerHost to prompt once more.
        notified = false;
        manualMode = false;
    }

    void release() {
        // The listener is cleared first. Handler posts are not removed, but the listener calls
        // they reach check for null and are skipped.
        listener = null;

        cancelHostRequest();

        cancelRetrySubscription();

        if (ssidPollSubscription != null)
            ssidPollSubscription.dispose();

        if (wifiPollSubscription != null)
            wifiPollSubscription.dispose();
    }

    void onNetworkChanged(boolean skipAuth) {
        // Every network change re-arms active. An unknown SSID drops wifiConnection 1500 ms later
        // on the caller's Looper; a known SSID becomes the new Wi-Fi target with the current
        // address; a null SSID changes nothing.
        skipAutoConnect = skipAuth;
        active = true;

        String wifiSsid = ConnectionHelper.getCurrentSsid(context);
        if ("<unknown ssid>".equals(wifiSsid)) {
            new android.os.Handler().postDelayed(this::onUnknownSsid, 1500);
        } else if (wifiSsid != null) {
            wifiConnection = new WifiConnection(wifiSsid, connectionState.getAddress());
            ConnectionHelper.bindProcessToWifi(context);
        }
    }

    Connection getConnectionState() {
        return connectionState;
    }

    public ServerAddress getCurrentHost() {
        return currentHost;
    }

    void handleHostInput(String rawAddress) {
        // By default the host is saved only when the current state is an IP connection to a
        // non-local address.
        boolean save = connectionState instanceof IpConnection && !connectionState.resolve(context).isLocal();
        boolean disconnect = true;
        if (rawAddress.startsWith("{")) {
            // The address may come as a JSON object with additional options
            try {
                // Keys are read in the order save, disconnect, address. If one fails, the values
                // already read stay and rawAddress is passed on as the whole JSON text.
                // {"address":"h","save":true,"disconnect":false} gives applyHost("h", false,
                // true).
                JSONObject addressInfo = new JSONObject(rawAddress);
                save = addressInfo.getBoolean("save");
                disconnect = addressInfo.getBoolean("disconnect");
                rawAddress = addressInfo.getString("address");
            } catch (JSONException e) {
                AppLog.logError(logTag, "Unknown ip address format: " + rawAddress);
            }
        }

        applyHost(rawAddress, disconnect, save);
    }

    boolean isConnectedWifi() {
        // True only for an IP state whose resolved address is local.
        return (connectionState instanceof IpConnection) && connectionState.resolve(context).isLocal();
    }
}
