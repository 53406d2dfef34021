/*
 * Parcelable value holding either a percentage or a byte count, with -1 marking whichever is
 * absent; the percent can be given directly or derived from a current and a maximum.
 */
package ru.drarano.drcu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class UsageLevel implements Parcelable {

    private final int percent;
    private final long bytes;

    public UsageLevel(int percent) {
        this.percent = percent;
        this.bytes = -1;
    }

    public String formatMegabytes() {
        // Uses decimal megabytes with one fractional digit in the default locale, e.g. 2,500,000
        // bytes gives "2.5".
        double mBytes = (double) bytes / 1_000_000;
        return String.format(Locale.getDefault(), "%.1f", mBytes);
    }

    public int getPercent() {
        return percent;
    }

    public boolean hasPercent() {
        return percent != -1;
    }

    public UsageLevel(long current, long max) {
        // The fraction is truncated, e.g. 1 of 3 gives 33.
        this.percent = (int) ((double) current / max * 100d);
        this.bytes = -1;
    }

    public UsageLevel(long bytes) {
        this.bytes = bytes;
        this.percent = -1;
    }

    protected UsageLevel(Parcel in) {
        // Reads in the order writeToParcel writes: the int percent, then the long bytes.
        this.percent = in.readInt();
        this.bytes = in.readLong();
    }

    public static final Creator<UsageLevel> CREATOR = new Creator<UsageLevel>() {
        @Override
        public UsageLevel createFromParcel(Parcel in) {
            return new UsageLevel(in);
        }

        @Override
        public UsageLevel[] newArray(int size) {
            return new UsageLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(percent);
        dest.writeLong(bytes);
    }
}
