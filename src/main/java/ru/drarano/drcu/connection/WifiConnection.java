/*
 * WifiConnection is a connection identified by a network SSID. Its stored key is turned into a
 * server address only when resolve asks ConnectionHelper for the current gateway IP. Equality and
 * hashing follow the SSID alone. It is parceled as the base key followed by the SSID string.
 */
package ru.drarano.drcu.connection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.model.ServerAddress;

public class WifiConnection extends Connection {
    private final String ssid;

    /**
     * The address goes into the base key and is used later as the first ServerAddress argument in
     * resolve.
     */
    public WifiConnection(String ssid, String address) {
        super(address);
        this.ssid = ssid;
    }

    @Override
    public boolean matches(Connection other) {
        // Matching uses equals, so a WifiConnection matches any other WifiConnection with the same
        // SSID, whatever its address.
        return equals(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the SSID is compared, so entries with the same SSID and different addresses count
        // as equal; hashCode follows the SSID too.
        if (!(o instanceof WifiConnection)) return false;
        WifiConnection that = (WifiConnection) o;
        return Objects.equals(ssid, that.ssid);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null SSID, which is consistent with Objects.equals
        // treating two nulls as equal.
        return Objects.hashCode(ssid);
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.WIFI_CONNECTION;
    }

    @Override
    public String getName() {
        return ssid;
    }

    // Returns null when the gateway address cannot be determined
    @Override
    public ServerAddress resolve(Context context) {
        String gatewayIp = ConnectionHelper.getGatewayIp(context);
        // A new ServerAddress is built on each call, from the key and the gateway IP found at that
        // moment.
        return gatewayIp != null ? new ServerAddress(key, gatewayIp) : null;
    }

    @Override
    public String getAddress() {
        // Always returns null, unlike IpConnection.
        return null;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.ssid);
    }

    protected WifiConnection(Parcel in) {
        super(in);
        // The SSID is read after the base key, in the same order writeToParcel wrote them.
        this.ssid = in.readString();
    }

    public static final Parcelable.Creator<WifiConnection> CREATOR = new Parcelable.Creator<WifiConnection>() {
        @Override
        public WifiConnection createFromParcel(Parcel source) {
            return new WifiConnection(source);
        }

        @Override
        public WifiConnection[] newArray(int size) {
            return new WifiConnection[size];
        }
    };
}
