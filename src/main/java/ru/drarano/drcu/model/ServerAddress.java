/*
 * Describes a server by scheme, host and an optional port, builds URL strings from it and tests
 * whether a java.net.URL points at the same server. A port of 0 means none was given: toUrlString
 * then leaves the port out, hasPort returns false, and withHost keeps it absent on the copy.
 * matches requires the scheme, host and port checks to all pass, and a URL with no explicit port
 * is accepted for port 0 or for the scheme's standard port. The host is fixed at construction,
 * while setScheme can change the scheme.
 */
package ru.drarano.drcu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;
import java.util.Locale;
import java.util.Objects;

public class ServerAddress implements Parcelable {

    private final String host;
    private String scheme;
    /**
     * 0, the int default, stands for "no port"; the one- and two-argument constructors leave it
     * there.
     */
    private int port;

    public ServerAddress(String host) {
        this.scheme = "http";
        this.host = host;
    }

    public ServerAddress(String scheme, String host) {
        this.host = host;
        this.scheme = scheme;
    }

    public ServerAddress(String scheme, String host, int port) {
        this.host = host;
        this.scheme = scheme;
        this.port = port;
    }

    public ServerAddress(URL url) {
        this.host = url.getHost();
        this.scheme = url.getProtocol();
        // URL.getPort returns -1 when the URL names no port; that case keeps port at 0 instead of
        // storing -1.
        if (url.getPort() != -1) {
            this.port = url.getPort();
        }
    }

    /**
     * Builds a new object with address's scheme and port and the given host; address itself is not
     * changed, and a later setScheme on it does not reach the copy.
     */
    public static ServerAddress withHost(ServerAddress address, String host) {
        if (address.getPort() == 0) {
            return new ServerAddress(address.getScheme(), host);
        } else {
            return new ServerAddress(address.getScheme(), host, address.getPort());
        }
    }

    private boolean hostMatches(URL url) {
        // String.equals makes the host check case-sensitive.
        return url.getHost().equals(host);
    }

    private boolean portMatches(URL url) {
        return  (url.getPort() == -1 && this.port == 0)||
                (url.getPort() == this.port) ||
                (url.getPort() == -1 && ((url.getProtocol().equals("http") && this.port == 80)
                        || (url.getProtocol().equals("https") && this.port == 443)));
    }

    private boolean schemeMatches(URL url) {
        return url.getProtocol().equals(this.scheme);
    }

    public boolean matches(URL url) {
        return schemeMatches(url) && hostMatches(url) && portMatches(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerAddress that = (ServerAddress) o;
        return port == that.port &&
                Objects.equals(host, that.host) &&
                Objects.equals(scheme, that.scheme);
    }

    public String getHost() {
        return host;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, scheme, port);
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public String toUrlString() {
        if (this.port!= 0) {
            return String.format(Locale.ENGLISH, "%s://%s:%d", scheme, host, port);
        }else{
            return String.format(Locale.ENGLISH, "%s://%s", scheme, host);
        }
    }

    public String withPath(String path){
        return this.toUrlString() + path;
    }

    public boolean isLocal() {
        // A plain suffix test on the host text: "printer.local" and also "nolocal" both return
        // true.
        return this.host.endsWith("local");
    }

    @Override
    public String toString() {
        return this.toUrlString();
    }

    public boolean hasPort() {
        return this.port != 0;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.host);
        dest.writeString(this.scheme);
        dest.writeInt(this.port);
    }

    /**
     * Reads host, scheme and port in the order writeToParcel wrote them.
     */
    protected ServerAddress(Parcel in) {
        this.host = in.readString();
        this.scheme = in.readString();
        this.port = in.readInt();
    }

    public static final Creator<ServerAddress> CREATOR = new Creator<ServerAddress>() {
        @Override
        public ServerAddress createFromParcel(Parcel source) {
            return new ServerAddress(source);
        }

        @Override
        public ServerAddress[] newArray(int size) {
            return new ServerAddress[size];
        }
    };
}
