/*
 * Describes one Wi-Fi network entry that never changes once built: SSID, password, band flag,
 * authentication mode, enabled flag and an index, passed between components as a Parcelable. A
 * change yields a new object, as withPassword shows, so an existing instance keeps its values.
 * equals and hashCode both use all six fields, so entries that differ only in password or index
 * are distinct.
 */
package ru.drarano.drcu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class WifiNetwork implements Parcelable {
    private final String ssid;
    private final String password;
    private final boolean is5GHz;
    private final String authMode;
    private final boolean enabled;
    private final int index;

    public WifiNetwork(String ssid, String password, boolean is5GHz, int index, String authMode, boolean enabled) {
        this.ssid = ssid;
        this.password = password;
        this.is5GHz = is5GHz;
        this.index = index;
        this.authMode = authMode;
        this.enabled = enabled;
    }

    public String getAuthMode() {
        return authMode;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WifiNetwork that = (WifiNetwork) o;

        // The primitive fields are compared first, then the strings through null-safe
        // Objects.equals, so null SSIDs, passwords or modes match each other.
        return is5GHz == that.is5GHz &&
                enabled == that.enabled &&
                index == that.index &&
                Objects.equals(ssid, that.ssid) &&
                Objects.equals(password, that.password)  &&
                Objects.equals(authMode, that.authMode);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, password, is5GHz, authMode, enabled, index);
    }

    /**
     * Copies every other field unchanged and leaves this object as it was; e.g. index 2 stays 2,
     * and the copy equals the original only when newPassword equals the old password.
     */
    public WifiNetwork withPassword(String newPassword){
        return new WifiNetwork(this.ssid, newPassword, this.is5GHz, this.index, this.authMode, this.enabled);
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean is5GHz() {
        return is5GHz;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "WiFiNetwork{" +
                "ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", is5GHz=" + is5GHz +
                ", authMode='" + authMode + '\'' +
                ", enable=" + enabled +
                ", index=" + index +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.password);
        // Each boolean is one byte, 1 or 0, read back as nonzero meaning true.
        dest.writeByte(this.is5GHz ? (byte) 1 : (byte) 0);
        dest.writeString(this.authMode);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        // The index goes last as an int; the Parcel constructor reads ssid, password, band, mode,
        // enabled and index in this same order.
        dest.writeInt(this.index);
    }

    protected WifiNetwork(Parcel in) {
        this.ssid = in.readString();
        this.password = in.readString();
        this.is5GHz = in.readByte() != 0;
        this.authMode = in.readString();
        this.enabled = in.readByte() != 0;
        this.index = in.readInt();
    }

    public static final Creator<WifiNetwork> CREATOR = new Creator<WifiNetwork>() {
        @Override
        public WifiNetwork createFromParcel(Parcel source) {
            return new WifiNetwork(source);
        }

        @Override
        public WifiNetwork[] newArray(int size) {
            return new WifiNetwork[size];
        }
    };
}
