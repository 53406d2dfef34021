package ru.drarano.drcu.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.device.BrowserView;
import ru.drarano.drcu.device.DeviceConnector;
import ru.drarano.drcu.device.DeviceScreen;
import ru.drarano.drcu.device.config.ConfigurationManager;
import ru.drarano.drcu.devicebrowseractivity.BottomSheetController;
import ru.drarano.drcu.devicebrowseractivity.JsDialog;
import ru.drarano.drcu.devicebrowseractivity.TintHelper;
import ru.drarano.drcu.devicebrowseractivity.dialogs.EnableSyncDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.JsAlertDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.JsConfirmDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.LogoutDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.OldBrowserDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.SelectConfigDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.WifiDisabledDialogFragment;
import ru.drarano.drcu.devicebrowseractivity.dialogs.WritePermissionDialogFragment;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.ThemeColors;
import ru.drarano.drcu.prefs.Prefs;
import ru.drarano.drcu.sync.DriveSync;

/**
 * The router's own web interface: hosts the shared WebView that the home screen preloaded, shows
 * its Wi-Fi and address prompts in a bottom sheet and its JS alerts, confirms and other questions
 * as dialogs. It returns RESULT_OK when the home screen should read the router again.
 */
public class DeviceBrowserActivity extends AppCompatActivity implements BrowserView,
        BottomSheetController.BottomSheetListener, JsAlertDialogFragment.OnJsAlertListener,
        JsConfirmDialogFragment.OnJsConfirmListener, LogoutDialogFragment.OnLogoutDialogListener,
        SelectConfigDialogFragment.SelectConfigListener, WifiDisabledDialogFragment.WifiDisabledListener,
        WritePermissionDialogFragment.OnPermissionRequestListener {
    private static final String TAG = AppLog.prefixTag("DeviceBrowserActivity");
    private static final int REQUEST_FILE = 1;
    private static final int REQUEST_WRITE = 2;
    private static final String DIALOG_TAG = "browser_dialog";

    private DeviceScreen screen;
    private BottomSheetController sheet;
    private DeviceInfo deviceInfo;
    private ThemeColors colors;
    private JsDialog jsDialog;
    // The file the page handed over for saving (name, data URL) while write permission is asked
    private String[] pendingFile;

    public static void startForResult(Activity activity, int requestCode, Credentials user,
                                      DeviceInfo deviceInfo, Connection connectionInfo) {
        Intent intent = new Intent(activity, DeviceBrowserActivity.class);
        intent.putExtra("url_info", connectionInfo);
        intent.putExtra("device_info", deviceInfo);
        intent.putExtra("user_info", user);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_browser);
        deviceInfo = getIntent().getParcelableExtra("device_info");
        screen = DeviceConnector.createSession(deviceInfo, this,
                getIntent().getParcelableExtra("user_info"), getIntent().getParcelableExtra("url_info"));
        setTitle(deviceInfo.getName());

        sheet = new BottomSheetController(this);
        colors = screen.getThemeColors();
        sheet.setTheme(colors);
        if (colors != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colors.getPrimaryColor()));
            TintHelper.applyStatusBarColor(getWindow().getDecorView(), this, colors.getPrimaryDarkColor());
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.browser_container, screen.getFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        screen.connect();
    }

    @Override
    protected void onDestroy() {
        sheet.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The page goes back first; on its home page the user is asked whether to leave.
        if (!screen.isBusy()) {
            showLogoutDialog();
        }
    }

    private void showDialog(androidx.fragment.app.DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Leaves the web interface; the home screen reads the router again when rereadLists is set.
     */
    public void onWarningConfirmed(boolean clearWebViewCache, boolean rereadLists) {
        if (clearWebViewCache && getSupportFragmentManager().findFragmentById(R.id.browser_container) != null) {
            ((WebView) getSupportFragmentManager().findFragmentById(R.id.browser_container).getView()).clearCache(true);
        }
        setResult(rereadLists ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE) {
            // A cancelled pick hands null on, which tells the page's chooser that nothing was picked.
            screen.uploadFiles(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveFile();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showDialog(WritePermissionDialogFragment.newInstance(true, colors));
            }
        }
    }

    private void saveFile() {
        File dir = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, pendingFile[0]);
        String dataUrl = pendingFile[1];
        pendingFile = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT));
            Toast.makeText(this, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException | IllegalArgumentException e) {
            AppLog.logErrorWithCause(TAG, "File save error", e);
        }
    }

    // BrowserView

    @Override
    public void onConnectionLost() {
        sheet.notifyConnectionLost();
    }

    @Override
    public void askToReconnect(String ssid) {
        sheet.showReconnectQuestionFor(ssid);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectingStarted(String ssid) {
        sheet.onConnectingStarted(ssid);
    }

    @Override
    public void saveToFile(String title, String extension, String dataUrl) {
        pendingFile = new String[]{title + "." + extension, dataUrl};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showDialog(WritePermissionDialogFragment.newInstance(false, colors));
        } else {
            saveFile();
        }
    }

    @Override
    public void onUserChanged(String user) {
        // The page changed the login; a recreated screen must ask for the wrapper with it.
        getIntent().putExtra("user_info", DeviceDatabaseHelper.getInstance(this).getCredentialsByMac(deviceInfo.getMacAddress()));
    }

    @Override
    public void showJsDialog(JsDialog jsDialog) {
        this.jsDialog = jsDialog;
        showDialog(jsDialog.isAlert()
                ? JsAlertDialogFragment.newInstance(jsDialog.getMessage(), colors)
                : JsConfirmDialogFragment.newInstance(jsDialog.getMessage(), colors));
    }

    @Override
    public void showOldBrowserDialog(int chromeVersion) {
        showDialog(OldBrowserDialogFragment.newInstance(chromeVersion, colors));
    }

    @Override
    public void onLoadError(int errorCode, String url, ServerAddress host) {
        AppLog.logWarning(TAG, "Load error " + errorCode + " for " + url + " on " + host.getHost());
    }

    @Override
    public void onUrlChanged(String url) {
        sheet.onUrlChanged(url);
    }

    @Override
    public void showLogoutDialog() {
        showDialog(LogoutDialogFragment.newInstance(colors));
    }

    @Override
    public void onConnected() {
        sheet.dismiss();
    }

    @Override
    public void onLogout() {
        finish();
    }

    @Override
    public void showSelectConfigDialog() {
        showDialog(SelectConfigDialogFragment.newInstance(deviceInfo, colors));
    }

    @Override
    public void openWifiSettings() {
        ConnectionHelper.openWifiSettings(this);
    }

    @Override
    public void onHostUpdated(ServerAddress serverAddress) {
        sheet.onDeviceSelected(serverAddress);
    }

    @Override
    public void downloadConfig(ServerAddress host, String cookie) {
        // The page's config download is saved as a backup; once it is written, sync is offered.
        ConfigurationManager.downloadInBackground(getApplicationContext(), host, cookie, deviceInfo,
                new ConfigurationManager.ConfigCallback() {
                    private boolean failed;

                    @Override
                    public void onFinish() {
                        runOnUiThread(() -> {
                            if (!failed && !isFinishing() && !DriveSync.hasSignedInAccount(DeviceBrowserActivity.this)) {
                                showDialog(EnableSyncDialogFragment.newInstance(colors));
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        failed = true;
                    }
                });
    }

    @Override
    public void openExternalUrl(String url) {
        // A link away from the router opens outside the app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void showWifiDisabledDialog() {
        showDialog(WifiDisabledDialogFragment.newInstance(colors));
    }

    @Override
    public void sendEmail(String email) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    @Override
    public void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE);
    }

    @Override
    public void onConnectionChanged(Connection connection) {
        getIntent().putExtra("url_info", connection);
    }

    @Override
    public void exit() {
        finish();
    }

    // BottomSheetController.BottomSheetListener

    @Override
    public void connect(ServerAddress newAddress) {
        screen.setServerAddress(newAddress);
    }

    @Override
    public void setRememberChoice(boolean rememberChoice) {
        screen.setEnabled(rememberChoice);
    }

    @Override
    public void setRememberDecline(boolean rememberDecline) {
        screen.setVisible(rememberDecline);
    }

    @Override
    public void cancelConnection() {
        screen.refresh();
    }

    // Dialog listeners

    @Override
    public JsResult getJsResult() {
        return jsDialog.getResult();
    }

    @Override
    public void onConfirm(boolean clearWebViewCache, boolean rereadLists) {
        onWarningConfirmed(clearWebViewCache, rereadLists);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onRestoreRequested(Uri[] selectedUris) {
        screen.uploadFiles(selectedUris);
    }

    @Override
    public void onBrowseRequested() {
        chooseFile();
    }

    @Override
    public void onRetry() {
        screen.connect();
    }

    @Override
    public void onOpenSettings() {
        ConnectionHelper.openWifiSettings(this);
    }

    @Override
    public void onSettings() {
        Prefs.openAppSettings(this);
    }

    @Override
    public void onContinue() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
    }
}
