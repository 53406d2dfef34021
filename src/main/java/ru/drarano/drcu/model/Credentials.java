/*
 * Holds one immutable set of login details (user name, password, path and an enabled flag) and
 * passes it between Android components as a Parcelable. Objects come from the full constructor,
 * from the two-argument constructor that fills in a path and flag, or from defaultCredentials, and
 * their fields are only read afterwards. writeToParcel and the Parcel constructor must handle the
 * four fields in the same order, and equals and hashCode cover the same four fields.
 */
package ru.drarano.drcu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Credentials implements Parcelable {

    private final String username;
    private final String password;
    private final String path;
    private final boolean enabled;

    public Credentials(String username, String password, String path, boolean enabled) {
        this.username = username;
        this.password = password;
        this.path = path;
        this.enabled = enabled;
    }

    /**
     * Sets path to "/" and enabled to true, so Credentials(u, p) equals Credentials(u, p, "/",
     * true).
     */
    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.path = "/";
        this.enabled = true;
    }

    public static Credentials defaultCredentials() {
        return new Credentials("admin", "admin", "/", true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Credentials that = (Credentials) o;

        if (this.enabled != that.enabled) return false;
        // Objects.equals is null-safe: two instances whose user names are both null match on this
        // field.
        if (!Objects.equals(this.username, that.username)) return false;
        if (!Objects.equals(this.password, that.password)) return false;
        return (Objects.equals(this.path, that.path));
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, and each step multiplies by 31 before adding the next field,
        // so the order username, password, path, enabled matters.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    public String getPath() {
        return path;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.path);
        // enabled travels as the text "true" or "false", not as a byte; the reader's
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case.
        String valueString = Boolean.valueOf(this.enabled).toString();
        dest.writeString(valueString);
    }

    /**
     * Reads in exactly the order writeToParcel wrote.
     */
    protected Credentials(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
        this.path = in.readString();
        this.enabled = Boolean.parseBoolean(in.readString());
    }

    public static final Creator<Credentials> CREATOR = new Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel source) {
            return new Credentials(source);
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };
}
