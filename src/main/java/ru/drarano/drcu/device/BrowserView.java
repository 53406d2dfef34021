package ru.drarano.drcu.device;

import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.devicebrowseractivity.JsDialog;

/**
 * View callbacks the browser logic uses for dialogs, the device list, progress, and navigation.
 */
public interface BrowserView {
    void dismiss();

    void showInfo(String message);

    void showToast(String message);

    void showHint(String message);

    void showAlert(String title, String message, String button);

    void showMessage(String message);

    void showBrowser(JsDialog jsDialog);

    void showCount(int count);

    void showEntry(int index, String name, ServerAddress serverAddress);

    void showUrl(String url);

    void clearList();

    void showProgress();

    void hideProgress();

    void updateView();

    void refreshView();

    void showServer(ServerAddress serverAddress);

    void showAddress(ServerAddress serverAddress, String address);

    void showWarning(String message);

    void showLoading();

    void showTitle(String title);

    void finish();

    void showEmpty();

    void showConnection(Connection connection);

    void hideLoading();
}
