package ru.drarano.drcu.update2;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarano.drcu.AppLog;

public abstract class UpdateInfo implements Parcelable {

    private static final String TAG = AppLog.prefixTag("UpdateInfo");

    public enum UpdateStatus {NO, FORCE, MAYBE}

    private final String version;

    protected UpdateInfo(String version) {
        this.version = version;
    }

    /**
     * Check version needs update or not.
     *
     * A different major version forces an update, except a 3.x release compared with
     * a 2.x installation; a different minor version makes the update optional.
     * @param version the currently installed version
     * @return an {@link UpdateStatus}
     */
    public UpdateStatus checkUpdate(String version) {
        AppLog.logInfo(TAG, "current: " + version + " new: "+ this.version);

        // Equal versions, or either side without a dot, never trigger an update; a null installed
        // version throws here.
        if (this.version.equals(version) || !this.version.contains(".") || !version.contains(".")) {
            return UpdateStatus.NO;
        }

        // Latest version
        String[] s1 = this.version.split("\\.");

        // Current version
        String[] s2 = version.split("\\.");

        // ex: 3.something over 2.something is not offered
        if ("3".equals(s1[0]) && "2".equals(s2[0])) {
            return UpdateStatus.NO;
        }

        // Compared as strings, so "3" and "03" count as different majors and force an update.
        if (!s1[0].equals(s2[0])) {
            return UpdateStatus.FORCE;
        }

        // Only the second component is compared; "2.1.5" against "2.1.7" gives NO.
        if (s1.length >= 2 && s2.length >= 2 && !s1[1].equals(s2[1])) {
            return UpdateStatus.MAYBE;
        }

        return UpdateStatus.NO;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "mVersion='" + version + '\'' +
                '}';
    }

    // Parcelable =====================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the version; the Parcel constructor below must read fields in the same
        // order.
        dest.writeString(version);
    }

    protected UpdateInfo(Parcel in) {
        version = in.readString();
    }

}
