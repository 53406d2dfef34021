/*
 * Carries what is known about one device as a mutable Parcelable: name, firmware and UI versions,
 * id, model type, hardware identifiers, update server, configuration count, current user, URL
 * scheme and an active flag. The constructor always starts the scheme at "http", and a few setters
 * change name, id, scheme, UI version, count and user afterwards. Identity rests on name, version,
 * id, device type and MAC address alone, so two objects that differ only in, say, current user or
 * scheme count as equal. writeToParcel and the Parcel constructor must keep one shared field
 * order, and the icon is fetched through AppUtils by id.
 */
package ru.drarano.drcu.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.device.DeviceConnector;

public class DeviceInfo implements Parcelable {

    private String name;
    private String version;
    private String uiVersion;
    private String id;
    private DeviceConnector.DeviceModel deviceType;
    private String macAddress;
    private String buildTime;
    private String serialNumber;
    private String hwRevision;
    private String updateServer;
    private int configsCount;
    private String currentUser;
    private String scheme;
    private boolean active;

    public DeviceInfo(String name,
                      String version,
                      String id,
                      DeviceConnector.DeviceModel deviceType,
                      String macAddress,
                      String buildTime,
                      String serialNumber,
                      String hwRevision,
                      String updateServer,
                      String uiVersion,
                      String currentUser,
                      int configsCount,
                      boolean active) {
        this.name = name;
        this.version = version;
        this.id = id;
        this.deviceType = deviceType;
        this.macAddress = macAddress;
        this.buildTime = buildTime;
        this.serialNumber = serialNumber;
        this.hwRevision = hwRevision;
        this.updateServer = updateServer;
        this.configsCount = configsCount;
        this.uiVersion = uiVersion;
        this.currentUser = currentUser;
        // The scheme is not a constructor parameter; it stays "http" until setScheme changes it.
        this.scheme = "http";
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUiVersion(String uiVersion) {
        this.uiVersion = uiVersion;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public int getConfigsCount() {
        return configsCount;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * With a null id this returns null without calling AppUtils; otherwise it returns whatever
     * AppUtils.loadDeviceIcon gives for that id.
     */
    public Bitmap loadIcon(Context context) {
        if (id != null) {
            return  AppUtils.loadDeviceIcon(id, context);
        }
        return null;
    }

    public DeviceConnector.DeviceModel getDeviceType() {
        return deviceType;
    }

    public String getHwRevision() {
        return hwRevision;
    }

    public String getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public String getScheme() {
        return scheme;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUiVersion() {
        return uiVersion;
    }

    public String getVersion() {
        return version;
    }

    public boolean isActive() {
        return active;
    }

    public void setConfigsCount(int configsCount) {
        this.configsCount = configsCount;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.version);
        dest.writeString(this.uiVersion);
        dest.writeString(this.id);
        // deviceType goes through Java serialization, and the reader casts readSerializable back
        // to DeviceConnector.DeviceModel; a null type is written as a null marker and read back as
        // null.
        dest.writeSerializable(this.deviceType);
        dest.writeString(this.macAddress);
        dest.writeString(this.buildTime);
        dest.writeString(this.serialNumber);
        dest.writeString(this.hwRevision);
        dest.writeString(this.updateServer);
        // configsCount sits as an int between strings, so the reader must call readInt at this
        // same position or every later field shifts.
        dest.writeInt(this.configsCount);
        dest.writeString(this.currentUser);
        // scheme and active are written last, after currentUser; keep them last on the read side
        // too.
        dest.writeString(this.scheme);
        // active is one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
    }

    protected DeviceInfo(Parcel in) {
        this.name = in.readString();
        this.version = in.readString();
        this.uiVersion = in.readString();
        this.id = in.readString();
        // The cast fails with ClassCastException if the serialized object at this position is not
        // a DeviceModel.
        this.deviceType = (DeviceConnector.DeviceModel) in.readSerializable();
        this.macAddress = in.readString();
        this.buildTime = in.readString();
        this.serialNumber = in.readString();
        this.hwRevision = in.readString();
        this.updateServer = in.readString();
        this.configsCount = in.readInt();
        this.currentUser = in.readString();
        this.scheme = in.readString();
        this.active = in.readByte() != 0;
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        // buildTime, serialNumber, hwRevision, updateServer, uiVersion, configsCount, currentUser,
        // scheme and active play no part here; deviceType is compared by reference with ==.
        return Objects.equals(name, that.name) &&
                Objects.equals(version, that.version) &&
                Objects.equals(id, that.id) &&
                deviceType == that.deviceType &&
                Objects.equals(macAddress, that.macAddress);
    }

    @Override
    public int hashCode() {
        // The hash covers the fields that equals compares, so equal devices hash alike.
        return Objects.hash(name, version, id, deviceType, macAddress);
    }

    @Override
    public String toString() {
        // scheme and active are left out of this text.
        return "DeviceInfo{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", uiVersion='" + uiVersion + '\'' +
                ", id='" + id + '\'' +
                ", deviceType=" + deviceType +
                ", macAddress='" + macAddress + '\'' +
                ", buildTime='" + buildTime + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", hwRevision='" + hwRevision + '\'' +
                ", updateServer='" + updateServer + '\'' +
                ", configsCount=" + configsCount +
                '}';
    }
}
