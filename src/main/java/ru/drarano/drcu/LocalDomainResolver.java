/*
 * Resolves a host name to an IPv4 address and keeps the last good answer for 90 seconds. It first
 * tries the system resolver with a reachability check, then a multicast DNS query. getLocalDomain
 * is the entry point: it puts the host in the single cache object and blocks on a shared RxJava
 * Maybe, which emits a fresh cached address or runs resolveHost. resolveHost builds the query with
 * encodeQuery and checks each received packet with parseResponse, which reads it through
 * DnsMessageReader.
 */
package ru.drarano.drcu;

import androidx.core.util.Pair;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class LocalDomainResolver {

    private static final String LOG_TAG = AppLog.prefixTag("LocalDomainRetriever");

    public static boolean debugLogging = false;

    private static final ResolvedAddressCache resolvedCache = new ResolvedAddressCache();

    /**
     * Builds an mDNS query: a 12-byte header with ID 0, no flags and one question, then the name
     * as length-prefixed labels ending in a zero byte, then type A and class IN. E.g. "cam.local"
     * becomes 3 'cam' 5 'local' 0.
     */
    private static byte[] encodeQuery(String hostname) throws IOException {
        byte[] dnsResponseType = {0, 1};
        byte[] dnsResponseClass = {0, 1};

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Header
        bos.write(new byte[]{0, 0}); // ID: 0x0000
        bos.write(new byte[]{0, 0}); // FLAGS: 0x0000
        bos.write(new byte[]{0, 1}); // QDCOUNT: 0x0001
        bos.write(new byte[]{0, 0}); // ANCOUNT: 0x0000
        bos.write(new byte[]{0, 0}); // NSCOUNT: 0x0000
        bos.write(new byte[]{0, 0}); // ARCOUNT: 0x0000

        // Question
        for (String s : hostname.split("\\.")) {
            bos.write(s.length());
            bos.write(s.getBytes());
        }
        bos.write(0);
        bos.write(dnsResponseType);
        bos.write(dnsResponseClass);

        return bos.toByteArray();
    }

    public static void clearCache() {
        resolvedCache.clearCache();
    }

    private static void logMessage(String message) {
        if (debugLogging) {
            System.out.println(message);
        } else {
            AppLog.logVerbose(LOG_TAG, message);
        }
    }

    private static Pair<String, String> resolveHost(String hostname) {
        try {
            InetAddress inetAddress = InetAddress.getByName(hostname);
            // A host that the system resolver finds and that answers within 1500 ms is returned
            // directly; an unknown or unreachable host falls through to multicast.
            if (inetAddress.isReachable(1500)) {
                return new Pair<>(hostname, inetAddress.getHostAddress());
            }
        } catch (IOException ignore) {
        }

        try (MulticastSocket socket = new MulticastSocket(5353)) {
            String ip = null;
            byte[] query = encodeQuery(hostname);
            byte[] buf = new byte[256];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            InetAddress group = InetAddress.getByName("224.0.0.251");

            int i = 0;
            int timeout = 1000;
            int maxAttempts = 3;
            socket.setSoTimeout(timeout);
            socket.joinGroup(group);
            socket.send(new DatagramPacket(query, query.length, group, 5353));

            // The query is sent only once; each pass then waits up to 1000 ms for a packet. Since
            // i grows after every try and is checked with <= 3, there are at most four receives. A
            // packet that parseResponse rejects, such as another query seen on the group, also
            // uses one up.
            while (ip == null && i <= maxAttempts) {

                try {
                    p.setLength(buf.length); // a shorter packet received before shrinks it
                    socket.receive(p);
                    ip = parseResponse(hostname, p.getData());
                    logMessage("Address " + ip);
                } catch (SocketTimeoutException e) {
                    logMessage("Timeout");
                } finally {
                    logMessage("Attempt #" + (++i));
                }
            }

            socket.leaveGroup(group);
            return new Pair<>(hostname, ip);
        } catch (IOException e) {
            logMessage("Unable to resolve host " + hostname + ": " + e.getMessage());
        }
        return new Pair<>(hostname, null);
    }

    private static String parseResponse(String host, byte[] data) throws UnknownHostException {
        String hostname;
        StringBuilder sb = new StringBuilder();
        int len;
        DnsMessageReader reader = new DnsMessageReader(data);
        byte[] field;

        // Header
        field = reader.readBytes(2);
        if (!Arrays.equals(field, new byte[]{0, 0})) {
            return null;
        }

        field = reader.readBytes(2);
        if (!Arrays.equals(field, new byte[]{(byte) 0x84, 0})) {
            return null;
        }
        reader.readBytes(8); // QDCOUNT, ANCOUNT, NSCOUNT, ARCOUNT

        len = reader.readByte();
        while (len != 0) {
            if (len < 0) {
                return null;
            }
            field = reader.readBytes(len);
            if (field == null) {
                return null;
            }
            sb.append(new String(field)).append('.');
            len = reader.readByte();
        }
        if (sb.length() == 0) {
            return null;
        }
        sb.deleteCharAt(sb.length() - 1);
        hostname = sb.toString();
        // The comparison is exact and case-sensitive.
        if (!host.equals(hostname)) {
            return null;
        }

        field = reader.readBytes(2);
        if (!Arrays.equals(field, new byte[]{0, 1})) {
            return null;
        }
        reader.readBytes(8); // CLASS, TTL, RDLENGTH

        byte[] addrBytes = reader.readBytes(4);
        if (addrBytes == null) {
            return null;
        }
        InetAddress address = InetAddress.getByAddress(addrBytes);
        return address.getHostAddress();
    }

    private static class DnsMessageReader {

        private final byte[] data;
        private int position;

        DnsMessageReader(byte[] data) {
            this.data = data;
        }

        /**
         * Returns the next byte as a value from 0 to 255, or -1 at the end of the data.
         */
        int readByte() {
            if (position < 0 || position >= data.length) {
                return -1;
            }
            return data[position++] & 0xFF;
        }

        byte[] readBytes(int count) {
            // Comparing count with the bytes left, instead of adding it to position, cannot
            // overflow; on failure the position stays unchanged.
            if (count < 0 || position < 0 || count > data.length - position) {
                return null;
            }
            byte[] result = Arrays.copyOfRange(data, position, position + count);
            position += count;
            return result;
        }
    }

    /**
     * Blocks until the shared pipeline emits its first value.
     * Callers take turns, since the pipeline resolves one host at a time.
     */
    public static synchronized MaybeValue<String> getLocalDomain(String host) {
        // The lock matters because observeHost writes the host into a field that the pipeline
        // reads when subscribed, so without it two callers could resolve each other's host. The
        // result is empty when neither the cache nor a lookup gave an address.
        return resolvedCache.observeHost(host).blockingGet();
    }

    private static class ResolvedAddressCache {

        private String hostName;
        private String cachedHost;
        private String cachedAddress;
        private long resolvedAt;
        /**
         * Built once in the constructor; both sources run again on each subscription and read
         * hostName at that moment.
         */
        private static Maybe<MaybeValue<String>> sharedObservable;

        private ResolvedAddressCache() {
            // Emits the cached address while it is still fresh, then falls back to a lookup
            sharedObservable = Maybe
                    .concat(
                            Maybe.create(emitter -> {
                                // Fresh means the same host and less than 90000 ms old: an address
                                // resolved at time t is reused up to t+89999 ms.
                                if (cachedAddress != null && hostName.equals(cachedHost)
                                        && System.currentTimeMillis() - resolvedAt < 90000) {
                                    emitter.onSuccess(MaybeValue.of(cachedAddress));
                                }
                                emitter.onComplete();
                            }),
                            Single.fromCallable(() -> resolveHost(hostName))
                                    .doOnSuccess(domains -> {
                                        // A success replaces the single cached entry; a failure
                                        // wipes it, even when it belonged to another host.
                                        if (domains.second != null) {
                                            cachedHost = domains.first;
                                            cachedAddress = domains.second;
                                            resolvedAt = System.currentTimeMillis();
                                        } else {
                                            clearCache();
                                        }
                                    })
                                    .map(domains -> MaybeValue.ofNullable(domains.second))
                                    .toMaybe()
                    )
                    .firstElement();
        }

        private void clearCache() {
            cachedHost = null;
            cachedAddress = null;
            resolvedAt = 0;
        }

        private Maybe<MaybeValue<String>> observeHost(String host) {
            // The caller must subscribe before anyone calls this again, since the host lives in a
            // shared field.
            this.hostName = host;
            return sharedObservable;
        }
    }
}
