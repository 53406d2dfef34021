/*
 * Adds the server location (host, folder, file name) and an MD5 checksum to the version held by
 * UpdateInfo. isNewerThan decides whether this firmware's version is higher than a given one.
 * Parcelling writes UpdateInfo's fields first and then the four strings in a fixed order, which
 * the Parcel constructor reads back in the same order.
 */
package ru.drarano.drcu.update2;

import android.os.Parcel;

/**
 * A firmware file on the update server: where it lies, its name and its MD5 sum.
 */
public class FirmwareInfo extends UpdateInfo {

    private final String folder;
    private final String fileName;
    private final String checksum;
    private final String host;

    public FirmwareInfo(String folder, String fileName, String version, String checksum, String host) {
        super(version);
        this.folder = folder;
        this.fileName = fileName;
        this.checksum = checksum;
        this.host = host;
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getHost() {
        return host;
    }

    /**
     * Compares the dotted versions part by part as numbers; a missing part counts as 0.
     */
    public boolean isNewerThan(String currentVersion) {
        // split takes a regex, so the dot is escaped so that it splits on a literal dot.
        String[] next = getVersion().split("\\.");
        String[] current = currentVersion.split("\\.");
        for (int i = 0; i < Math.max(next.length, current.length); i++) {
            // Comparing numbers, not strings: "1.10" against "1.9" gives 10 > 9, so it is newer,
            // and "1.1" against "1.1.0" pads the missing part to 0 and compares equal. A part that
            // is not a number throws NumberFormatException to the caller.
            int a = i < next.length ? Integer.parseInt(next[i].trim()) : 0;
            int b = i < current.length ? Integer.parseInt(current[i].trim()) : 0;
            if (a != b) {
                return a > b;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    @Override
    public String toString() {
        // host and folder are joined with no separator between them.
        return "FirmwareInfo{" + host + folder + "/" + fileName + ", " + super.toString() + "}";
    }

    // Parcelable and CREATOR ============================================
    public FirmwareInfo(Parcel in) {
        // Must read in the same order as writeToParcel writes: superclass fields, then folder,
        // fileName, checksum, host.
        super(in);
        folder = in.readString();
        fileName = in.readString();
        checksum = in.readString();
        host = in.readString();
    }

    public static final Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
        @Override
        public FirmwareInfo createFromParcel(Parcel in) {
            return new FirmwareInfo(in);
        }

        @Override
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass is written first to match the super(in) call in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(folder);
        dest.writeString(fileName);
        dest.writeString(checksum);
        dest.writeString(host);
    }
}
