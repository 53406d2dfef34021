/*
 * Contract for a Fragment-backed device screen. Callers set its server address, connect, refresh,
 * stop, reset or destroy it, query its busy and connected state, and pass it file URIs to upload.
 */
package ru.drarano.drcu.device;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.status.StatusSource;

public interface DeviceScreen {
    boolean isBusy();

    boolean isConnected();

    void setEnabled(boolean enable);

    void setVisible(boolean visible);

    void setServerAddress(ServerAddress serverAddress);

    void refresh();

    void connect();

    StatusSource createLoader();

    void stop();

    void destroy();

    void reset();

    ThemeColors getThemeColors();

    void uploadFiles(Uri[] uris);

    Fragment getFragment();

}
