/*
 * IpConnection is a connection to one fixed ServerAddress. Its key, type name and resolved address
 * all come from that device. Equality and hashing compare only the device. It is parceled as the
 * base key followed by the device itself as a nested Parcelable.
 */
package ru.drarano.drcu.connection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import ru.drarano.drcu.model.ServerAddress;

public class IpConnection extends Connection {
    private final ServerAddress device;

    /**
     * The key is the device's scheme at construction time.
     */
    public IpConnection(ServerAddress device) {
        super(device.getScheme());
        this.device = device;
    }

    @Override
    public boolean matches(Connection other) {
        // Matching is plain equality, so other must also be an IpConnection with an equal device.
        return equals(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses an exact class check, so a subclass instance never equals an IpConnection.
        if (o == null || getClass() != o.getClass()) return false;
        IpConnection that = (IpConnection) o;
        return Objects.equals(device, that.device);
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.IP_CONNECTION;
    }

    @Override
    public int hashCode() {
        return Objects.hash(device);
    }

    @Override
    public String getName() {
        return device.toUrlString();
    }

    @Override
    public ServerAddress resolve(Context context) {
        // Returns the stored device itself, without a copy, and ignores context.
        return this.device;
    }

    @Override
    public String getAddress() {
        // The scheme is read from the device on each call, so it reflects later setScheme calls,
        // while key keeps the value passed at construction.
        return device.getScheme();
    }

    public void setScheme(String scheme) {
        // This changes the shared device in place, which affects resolve, getName and getAddress.
        device.setScheme(scheme);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.device, flags);
    }

    protected IpConnection(Parcel in) {
        super(in);
        // The device is read with ServerAddress's class loader, after the key that super already
        // consumed.
        this.device = in.readParcelable(ServerAddress.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<IpConnection> CREATOR = new Parcelable.Creator<IpConnection>() {
        @Override
        public IpConnection createFromParcel(Parcel source) {
            return new IpConnection(source);
        }

        @Override
        public IpConnection[] newArray(int size) {
            return new IpConnection[size];
        }
    };
}
