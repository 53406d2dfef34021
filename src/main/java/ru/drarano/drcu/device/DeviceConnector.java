/*
 * Picks the client classes for a device family and probes an address to learn which family answers
 * there. One DevInfoService is kept in a static field shared by every caller: getOrCreateDevice
 * builds and configures it on first use, getDevice reads it, and disconnect calls init on it and
 * clears it. Probing runs two identifiers in parallel on the IO scheduler, each bounded by a 10
 * second timeout. It repeats the round after a 1.5 second pause until one identifier reports a
 * DeviceInfo or the round limit is reached.
 */
package ru.drarano.drcu.device;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.MaybeValue;
import ru.drarano.drcu.dsysinit.DsysInitClient;
import ru.drarano.drcu.dsysinit.ValueSetter;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.router.somovd3.FirmwareUpdater;
import ru.drarano.drcu.router.somovd3.SomovAuthenticator;
import ru.drarano.drcu.router.somovd3.SomovV2Client;
import ru.drarano.drcu.router.somovd3.Somovd3Client;
import ru.drarano.drcu.d0.webui.WebViewWrapper;

public class DeviceConnector {
    private final static String logTag = AppLog.prefixTag("RouterHelper");

    public enum DeviceModel {
        SOMOV2, SOMOV3, DSYSINIT
    }

    /**
     * Null until getOrCreateDevice succeeds, and null again after disconnect; only one device
     * instance is held at a time.
     */
    private static DevInfoService currentDevice = null;

    /**
     * Calls init on the stored device before dropping it, so the next getOrCreateDevice builds a
     * new instance.
     */
    public static void disconnect() {
        if (currentDevice != null) {
            currentDevice.init();
            currentDevice = null;
        }
    }

    /**
     * Only SOMOV3 and DSYSINIT get a web view screen; SOMOV2 gets null, so callers have to check
     * the result.
     */
    public static DeviceScreen createSession(DeviceInfo type, Context context,
                                             Credentials authData,
                                             Connection connection) {
        switch (type.getDeviceType()) {
            case SOMOV3:
            case DSYSINIT:
                return WebViewWrapper.obtain(connection, authData, type, context);
        }
        return null;
    }

    /**
     * Only SOMOV2 has an updater here; FirmwareUpdater takes just the host from the address and
     * builds every URL from it.
     */
    public static RouterConnection createUpdater(DeviceInfo type, ServerAddress subnet) {
        if (type.getDeviceType() == DeviceModel.SOMOV2) {
            return new FirmwareUpdater(subnet.getHost());
        } else {
            return null;
        }
    }

    /**
     * SOMOV2 and SOMOV3 share SomovAuthenticator, while DSYSINIT uses ValueSetter; any other type
     * gives null.
     */
    public static ConfigListener createAuthenticator(DeviceInfo deviceType, ServerAddress address) {
        switch (deviceType.getDeviceType()) {
            case SOMOV2:
            case SOMOV3:
                return new SomovAuthenticator(deviceType, address);
            case DSYSINIT:
                return new ValueSetter(deviceType, address);
        }
        return null;
    }

    /**
     * True for the same two families that createSession serves.
     */
    public static boolean isModernModel(DeviceInfo type) {
        switch (type.getDeviceType()) {
            case SOMOV3:
            case DSYSINIT:
                return true;
        }
        return false;
    }

    public static DevInfoService getDevice() {
        return currentDevice;
    }

    /**
     * Once a device exists, type and address are ignored and the stored instance is returned
     * unchanged, so switching to another device needs disconnect first.
     */
    public static DevInfoService getOrCreateDevice(DeviceInfo type, ServerAddress address) throws ConfigFetchException {
        if (currentDevice == null) {
            switch (type.getDeviceType()) {
                case SOMOV2:
                    currentDevice = new SomovV2Client();
                    break;
                case SOMOV3:
                    currentDevice = new Somovd3Client();
                    break;
                case DSYSINIT:
                    currentDevice = new DsysInitClient();
                    break;
                default:
                    throw new ConfigFetchException("Not supported Device");
            }
            // configure runs before prepareSession, and only on the newly built instance; later
            // calls run neither.
            currentDevice.configure(address);
            currentDevice.prepareSession(type);
        }
        return currentDevice;
    }

    /**
     * Probes with a limit of 3 rounds; any failure, including no round finding a device, gives
     * null instead of an exception.
     */
    public static DeviceInfo query(ServerAddress request) {
        final int maxTries = 3;
        try {
            return queryAttempts(request, maxTries)
                    .blockingGet();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same probe with a caller-chosen round limit; it also returns null on any failure.
     */
    public static DeviceInfo queryWithAttempts(ServerAddress request, int maxTries) {
        try {
            return queryAttempts(request, maxTries)
                    .blockingGet();
        } catch (Exception e) {
            return null;
        }
    }

    private static Single<DeviceInfo> queryAttempts(ServerAddress request,
                                               final int maxTries) {
        // The one AtomicInteger is reused by every resubscription. It starts at 1 and is
        // incremented before each round is tested, and takeUntil emits the round that makes it
        // reach maxTries and then stops. With maxTries 3 the counter reads 2 and then 3, so two
        // rounds run; any maxTries of 2 or less gives a single round. firstOrError cancels further
        // repeats as soon as a round yields a device, and it fails with an error when none does.
        return Single.just(new AtomicInteger(1))
                .doOnSuccess(AtomicInteger::incrementAndGet)
                .repeatWhen(integer -> integer.delay(1500, TimeUnit.MILLISECONDS))
                .takeUntil(integer -> integer.get() >= maxTries)
                .map(i -> Single.zip(buildRequests(request),
                        array -> {
                            // zip waits for both requests. Each request turns errors and timeouts
                            // into an empty value, so the combined result never fails, and the
                            // first present value in list order wins.
                            MaybeValue<DeviceInfo> result = MaybeValue.empty();
                            for (Object item : array) {
                                MaybeValue<DeviceInfo> model = (MaybeValue<DeviceInfo>) item;
                                if (model.isPresent()) {
                                    result = model;
                                    break;
                                }
                            }

                            return result;
                        }
                ).blockingGet())
                .filter(MaybeValue::isPresent)
                .map(MaybeValue::get)
                .firstOrError();
    }

    private static Iterable<Single<MaybeValue<DeviceInfo>>> buildRequests(
            ServerAddress request) {
        List<Single<MaybeValue<DeviceInfo>>> requests = new ArrayList<>();
        // DeviceTypeIdentifier comes first, so its answer is preferred when both identifiers
        // report a device.
        requests.add(requestWithTimeout(new DeviceTypeIdentifier(), request));
        requests.add(requestWithTimeout(new SomovV2Client(), request));
        return requests;
    }

    private static Single<MaybeValue<DeviceInfo>> requestWithTimeout(DeviceIdentifier typeId,
                                                                ServerAddress request) {
        // subscribeOn puts each identifier's blocking call on the IO scheduler, so both requests
        // of a round run at once; the 10 second timeout counts from subscription.
        return Single.just(typeId)
                .subscribeOn(Schedulers.io())
                .map(identifier -> {
                    AppLog.logInfo(logTag, "Response wait start: " + typeId.toString());
                    // A null from identify becomes an empty value, which the round treats the same
                    // as no answer.
                    return MaybeValue.ofNullable(identifier.identify(request));
                })
                .timeout(10, TimeUnit.SECONDS)
                .onErrorResumeNext(throwable -> Single.just(MaybeValue.empty()))
                .doFinally(() -> AppLog.logInfo(logTag, "Response wait end: " + typeId.toString()));
    }
}
