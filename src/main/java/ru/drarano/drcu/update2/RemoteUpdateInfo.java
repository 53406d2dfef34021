/*
 * A concrete UpdateInfo for a version reported remotely. It changes only toString, adding a
 * "Remote" prefix. It is parcelled through the superclass, and CREATOR rebuilds it by reading the
 * same version string back.
 */
package ru.drarano.drcu.update2;

import android.os.Parcel;

public class RemoteUpdateInfo extends UpdateInfo {

    public RemoteUpdateInfo(String version) {
        super(version);
    }

    @Override
    public String toString() {
        return "Remote" + super.toString();
    }

    // Parcelable and CREATOR ============================================
    public RemoteUpdateInfo(Parcel in) {
        super(in);
    }

    /**
     * Required by Parcelable to rebuild instances; it reads fields in the order that writeToParcel
     * wrote them.
     */
    public static final Creator<RemoteUpdateInfo> CREATOR = new Creator<RemoteUpdateInfo>() {
        @Override
        public RemoteUpdateInfo createFromParcel(Parcel in) {
            return new RemoteUpdateInfo(in);
        }

        @Override
        public RemoteUpdateInfo[] newArray(int size) {
            return new RemoteUpdateInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
