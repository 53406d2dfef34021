/*
 * Declares the callbacks that browser logic uses to drive its host screen. They report connection
 * progress (connecting, connected, lost, changed), load errors, URL, user and host changes. They
 * ask the user through toasts and dialogs, and hand off files, data URLs, external URLs, email and
 * Wi-Fi settings. They also close the screen through finish or exit.
 */
package ru.drarano.drcu.device;

import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.devicebrowseractivity.JsDialog;

/**
 * View callbacks the browser logic uses for dialogs, files, the connection panel and navigation.
 */
public interface BrowserView {
    void onConnectionLost();

    void askToReconnect(String ssid);

    void showToast(String message);

    void onConnectingStarted(String ssid);

    void saveToFile(String name, String extension, String dataUrl);

    void onUserChanged(String user);

    void showJsDialog(JsDialog jsDialog);

    void showOldBrowserDialog(int chromeVersion);

    void onLoadError(int errorCode, String url, ServerAddress host);

    void onUrlChanged(String url);

    void showLogoutDialog();

    void onConnected();

    void onLogout();

    void showSelectConfigDialog();

    void openWifiSettings();

    void onHostUpdated(ServerAddress serverAddress);

    void downloadConfig(ServerAddress host, String cookie);

    void openExternalUrl(String url);

    void showWifiDisabledDialog();

    void sendEmail(String email);

    void finish();

    void chooseFile();

    void onConnectionChanged(Connection connection);

    void exit();
}
