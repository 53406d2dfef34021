/*
 * Holds a pair of packed ARGB colour ints, primary and dark primary, plus a flag for whether they
 * are the app's default theme, and parcels all three. Colours come in as ints, as strings parsed
 * by Color.parseColor, or from the app's colour resources through defaultThemeColors, which sets
 * the flag directly.
 */
package ru.drarano.drcu.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import ru.drarano.drcu.R;

public class ThemeColors implements Parcelable {
    private final int primaryColor;
    private final int primaryDarkColor;
    private boolean defaultTheme;

    /**
     * defaultTheme keeps its false default on this path.
     */
    public ThemeColors(int primaryColor, int primaryDarkColor) {
        this.primaryColor = primaryColor;
        this.primaryDarkColor = primaryDarkColor;
    }

    public ThemeColors(String primaryColor, String primaryDarkColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // neither field is set in that case.
        this.primaryColor = Color.parseColor(primaryColor);
        this.primaryDarkColor = Color.parseColor(primaryDarkColor);

        // The flag depends only on the primary string matching "#0087A9" ignoring case, so
        // "#0087a9" counts too; the dark colour is not checked.
        this.defaultTheme = "#0087A9".compareToIgnoreCase(primaryColor) == 0;
    }

    public static ThemeColors defaultThemeColors(Context context) {
        ThemeColors themeColors=  new ThemeColors(
                context.getResources().getColor(R.color.colorPrimary),
                context.getResources().getColor(R.color.colorPrimaryDark));
        // Set after construction because the int constructor never touches the flag.
        themeColors.defaultTheme = true;
        return themeColors;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryDarkColor() {
        return primaryDarkColor;
    }

    public boolean isDefaultTheme() {
        return this.defaultTheme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.primaryColor);
        dest.writeInt(this.primaryDarkColor);
        // The flag travels as "true" or "false" text and the reader turns it back with
        // Boolean.parseBoolean.
        dest.writeString(Boolean.valueOf(defaultTheme).toString());
    }

    protected ThemeColors(Parcel in) {
        this.primaryColor = in.readInt();
        this.primaryDarkColor = in.readInt();
        this.defaultTheme = Boolean.parseBoolean(in.readString());
    }

    public static final Creator<ThemeColors> CREATOR = new Creator<ThemeColors>() {
        @Override
        public ThemeColors createFromParcel(Parcel source) {
            return new ThemeColors(source);
        }

        @Override
        public ThemeColors[] newArray(int size) {
            return new ThemeColors[size];
        }
    };
}
