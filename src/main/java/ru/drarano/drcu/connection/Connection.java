/*
 * Connection is the parcelable base type for a saved server connection. Each one holds a string
 * key that subclasses fill in, and it can be matched against another connection and resolved to a
 * ServerAddress. ConnectionType maps between the two kinds and their text labels.
 */
package ru.drarano.drcu.connection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ru.drarano.drcu.model.ServerAddress;

/**
 * Connection does not declare a CREATOR, so a parcel can only be read back through a concrete
 * subclass, which must read this key before its own fields.
 */
public abstract class Connection implements Parcelable {

    protected final String key;

    protected Connection(String key) {
        this.key = key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key is written first, and each subclass constructor that takes a Parcel reads it
        // first through the super call, so the order must stay the same.
        dest.writeString(this.key);
    }

    protected Connection(Parcel in) {
        this.key = in.readString();
    }

    public abstract boolean matches(Connection other);

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public enum ConnectionType {
        WIFI_CONNECTION, IP_CONNECTION;

        // Anything other than "IP" is treated as a Wi-Fi connection
        public static ConnectionType fromString(String name) {
            if ("IP".equals(name)) {
                return IP_CONNECTION;
            } else {
                return WIFI_CONNECTION;
            }
        }

        /**
         * Round trip example: fromString(IP_CONNECTION.getLabel()) receives "IP" and gives back
         * IP_CONNECTION. The label "Wi-Fi" falls through to WIFI_CONNECTION.
         */
        public String getLabel() {
            if (this == IP_CONNECTION) {
                return "IP";
            } else {
                return "Wi-Fi";
            }
        }
    }

    public abstract ConnectionType getType();

    public abstract String getName();

    public abstract ServerAddress resolve(Context context);

    public abstract String getAddress();
}
