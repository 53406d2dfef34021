/*
 * Drives one bottom-sheet container that swaps among four panels: a reconnect question, a
 * new-address question, a connecting progress view and an auto-reconnect-disabled notice. The
 * public entry points expand the sheet and inflate a panel. Each panel's buttons report the user's
 * choice to the activity through BottomSheetListener, then hide the sheet or move on to another
 * panel. The connecting panel starts a ConnectionPoller that checks the Wi-Fi SSID on a Timer
 * thread and posts its outcome back to the UI thread. The state field records the shown panel so
 * repeated calls don't rebuild it.
 */
package ru.drarano.drcu.devicebrowseractivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarano.drcu.AppLog;
import ru.drarano.drcu.ConnectionHelper;
import ru.drarano.drcu.R;
import ru.drarano.drcu.activities.DeviceBrowserActivity;
import ru.drarano.drcu.model.ServerAddress;
import ru.drarano.drcu.model.ThemeColors;

public class BottomSheetController {
  private static final String TAG = AppLog.prefixTag("BottomSheetController");
  private FrameLayout sheetView;
  private AppCompatActivity activity;
  private ServerAddress device;
  private BottomSheetBehavior<FrameLayout> behavior;
  ConnectionPoller reconnectTimer;
  private final LayoutInflater inflater;
  // Shown panel: 0 reconnect question, 1 new address question, 2 connecting, 3 auto-reconnect disabled, -1 none
  private int state;
  private BottomSheetListener listener;
  private ThemeColors theme;

  /**
   * The activity must already have its content view set, since the sheet container is looked up
   * here; the activity also serves as the listener.
   */
  public BottomSheetController(DeviceBrowserActivity activity) {
    inflater = activity.getLayoutInflater();
    sheetView = activity.findViewById(R.id.bottom_sheet);
    behavior = BottomSheetBehavior.from(sheetView);
    listener = activity;
    this.activity = activity;
  }

  public interface BottomSheetListener {
    void connect(ServerAddress address);
    void setRememberChoice(boolean rememberChoice);
    void setRememberDecline(boolean rememberDecline);
    void cancelConnection();
  }

  /**
   * Looks the button up inside whichever panel is currently inflated, so it must run after that
   * panel's layout is added to sheetView.
   */
  private void bindButton(final int buttonResId, final View.OnClickListener clickListener) {
    final Button btn = sheetView.findViewById(buttonResId);
    TintHelper.tintButton(btn, theme);
    btn.setOnClickListener(clickListener);
  }

  /**
   * Polls the current Wi-Fi SSID on a background Timer thread until it matches the expected SSID
   * or the attempts run out.
   */
  private class ConnectionPoller extends TimerTask {
    /**
     * Counts finished checks; the timeout fires on the run where this equals 5, which is the sixth
     * check.
     */
    private int attempts = 0;
    private final String expectedSsid;
    private final int delayMs;
    private final int periodMs;
    /**
     * Each poller owns its own Timer, since a TimerTask can be scheduled only once.
     */
    private final Timer timer = new Timer();

    /**
     * Construction starts polling at once. With the 1000 and 10_000 passed by startReconnectTimer,
     * checks run at about 1 s, 11 s, 21 s, 31 s, 41 s and 51 s, and the timeout dialog follows the
     * sixth.
     */
    public ConnectionPoller(String expectedSsid, int delayMs, int periodMs) {
      this.expectedSsid = expectedSsid;
      this.delayMs = delayMs;
      this.periodMs = periodMs;
      schedule();
    }

    private void schedule() {
      timer.scheduleAtFixedRate(this, delayMs, periodMs);
    }

    private void onReconnectTimeout() {
      collapseSheet();
      showDialog(R.string.reconnection_error, expectedSsid);
      stopTimer();
    }

    /**
     * Cancelling the Timer drops all later runs but does not stop a run already in progress.
     */
    public void stopTimer() {
      if (timer != null) {
        timer.cancel();
      }
    }

    /**
     * Runs on the Timer thread, so the UI work on success and on timeout is posted to the UI thread.
     */
    @Override
    public void run() {
      String ssid = ConnectionHelper.getCurrentSsid(activity.getApplicationContext());
      if (ssid != null && ssid.equalsIgnoreCase(expectedSsid)) {
        activity.runOnUiThread(BottomSheetController.this::collapseSheet);
        stopTimer();
        return;
      }
      if (attempts == 5 && (ssid == null || !ssid.equalsIgnoreCase(expectedSsid))) {
        activity.runOnUiThread(this::onReconnectTimeout);
      }
      attempts += 1;
    }
  }

  /**
   * The message resource is formatted with the SSID as its argument. The dialog is not cancelable,
   * so it closes only through OK, which reports to the activity.
   */
  private void showDialog(final int messageId, String ssid) {
    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
    alertDialog.setMessage(activity.getResources().getString(messageId, ssid));
    alertDialog.setTitle(activity.getResources().getString(R.string.warning));
    alertDialog.setCancelable(false);
    alertDialog.setIcon(R.drawable.ic_warning);
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", this::onWarningOk);
    alertDialog.show();
  }

  /**
   * Each show method sets state first, then clears the container and inflates a fresh layout into
   * it; with no theme set, the TintHelper calls return without tinting.
   */
  private void showAutoReconnectDisabled() {
    state = 3;
    sheetView.removeAllViews();
    inflater.inflate(R.layout.bottom_auto_reconnect_disabled, sheetView, true);
    TintHelper.tintImageView(sheetView.findViewById(R.id.wifi_icon), theme);
    bindButton(R.id.btn_ok, this::onAutoReconnectOk);
  }

  /**
   * The Cancel button keeps this SSID for its dialog, and entering this panel starts a new poller
   * in place of any earlier one.
   */
  private void showConnecting(final String ssid) {
    state = 2;
    sheetView.removeAllViews();
    inflater.inflate(R.layout.bottom_sheet_wifi_connecting, sheetView, true);
    ((TextView)sheetView.findViewById(R.id.tv_connecting)).setText(sheetView.getContext().getString(R.string.connecting_to, ssid));
    bindButton(R.id.btn_cancel, (v) -> onCancelConnecting(ssid, v));
    TintHelper.tintProgressBar(sheetView.findViewById(R.id.progress_bar), theme);
    TintHelper.tintImageView(sheetView.findViewById(R.id.wifi_icon), theme);
    startReconnectTimer(ssid);
  }

  private void showIpQuestion() {
    state = 1;
    sheetView.removeAllViews();
    inflater.inflate(R.layout.bottom_sheet_ip_question, sheetView, true);
    ((TextView)sheetView.findViewById(R.id.info_message)).setText(R.string.suggest_go_to_new_ip);
    TintHelper.tintImageView(sheetView.findViewById(R.id.wifi_icon), theme);
    bindButton(R.id.btn_connect, this::onConnectClicked);
  }

  /**
   * Both buttons read the one checkbox; its checked state at click time is what the listener
   * receives as remember-choice or remember-decline.
   */
  private void showReconnectQuestion(final String ssid) {
    state = 0;
    sheetView.removeAllViews();
    inflater.inflate(R.layout.bottom_sheet_wifi_question, sheetView, true);
    ((TextView)sheetView.findViewById(R.id.info_message)).setText(sheetView.getContext().getString(R.string.reconnect_question, ssid));
    AppCompatCheckBox rememberButton = sheetView.findViewById(R.id.remember);
    TintHelper.tintCheckBox(rememberButton, theme);
    bindButton(R.id.btn_connect, (v) -> onRememberConnect(rememberButton, ssid, v));
    bindButton(R.id.btn_do_not_connect, (v) -> onRememberDoNotConnect(rememberButton, ssid, v));
    TintHelper.tintImageView(sheetView.findViewById(R.id.wifi_icon), theme);
  }

  private void cancelReconnectTimer() {
    if (reconnectTimer != null) {
      reconnectTimer.stopTimer();
    }
  }

  /**
   * Cancels any earlier poller before replacing the field, so only one polls at a time.
   */
  private void startReconnectTimer(final String ssid) {
    cancelReconnectTimer();
    reconnectTimer = new ConnectionPoller(ssid, 1000, 10_000);
  }

  private void expandSheet() {
    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    behavior.setHideable(false);
  }

  /**
   * The null check makes poller callbacks that arrive after release do nothing. Hideable is set
   * before hiding because BottomSheetBehavior does not move a non-hideable sheet to STATE_HIDDEN.
   */
  private void collapseSheet() {
    if (behavior != null) {
      behavior.setHideable(true);
      behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
      state = -1;
    }
  }

  private void onWarningOk(DialogInterface dialog, int which) {
    ((DeviceBrowserActivity)activity).onWarningConfirmed(false, true);
  }

  private void onAutoReconnectOk(View v) {
    collapseSheet();
  }

  /**
   * The poller is stopped first, so it can neither hide the sheet nor show the timeout dialog
   * after the user has cancelled.
   */
  private void onCancelConnecting(String ssid, View v) {
    cancelReconnectTimer();
    if (listener != null) {
      listener.cancelConnection();
    }
    collapseSheet();
    showDialog(R.string.canceled_connecting, ssid);
  }

  /**
   * Passes the device last stored by onDeviceSelected.
   */
  private void onConnectClicked(View v) {
    if (listener != null) {
      listener.connect(device);
    }
    collapseSheet();
  }

  /**
   * Keeps the sheet open and switches to the connecting panel instead of hiding it.
   */
  private void onRememberConnect(AppCompatCheckBox cb, String ssid, View v) {
    final boolean rememberChoice = cb.isChecked();
    if (listener != null) {
      listener.setRememberChoice(rememberChoice);
    }
    showConnecting(ssid);
  }

  private void onRememberDoNotConnect(AppCompatCheckBox cb, String ssid, View v) {
    final boolean rememberDecline = cb.isChecked();
    if (listener != null) {
      listener.setRememberDecline(rememberDecline);
    }
    collapseSheet();
    showDialog(R.string.not_connect, ssid);
  }

  /**
   * Does nothing while the sheet is expanded, whatever panel it shows, or while the disabled
   * notice is already the recorded panel.
   */
  public void notifyConnectionLost() {
    if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED && state != 3) {
      expandSheet();
      showAutoReconnectDisabled();
      expandSheet();
    }
  }

  public void onConnectingStarted(String ssid) {
    if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED && state != 2) {
      expandSheet();
      showConnecting(ssid);
    }
  }

  /**
   * Unlike the other entry points this has no guard, so it replaces any panel that is showing.
   */
  public void showReconnectQuestionFor(String ssid) {
    expandSheet();
    showReconnectQuestion(ssid);
    expandSheet();
  }

  public void dismiss() {
    collapseSheet();
  }

  /**
   * Stops polling and drops the views and listener; afterwards collapseSheet does nothing.
   */
  public void release() {
    cancelReconnectTimer();
    behavior = null;
    listener = null;
    sheetView = null;
  }

  /**
   * The colors apply only to panels inflated from now on; views already inflated keep their tint.
   */
  public void setTheme(ThemeColors colors) {
    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    this.theme = colors;
  }

  /**
   * The device is stored even when the question panel is not shown, so a later Connect click uses
   * it.
   */
  public void onDeviceSelected(ServerAddress device) {
    this.device = device;
    if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED && state != 1) {
      expandSheet();
      showIpQuestion();
      expandSheet();
    }
  }

  public void onUrlChanged(String urlString) {
    try {
      URL url = new URL(urlString);
      if (device != null && device.getHost().equals(url.getHost())) {
        collapseSheet();
      }
    } catch (MalformedURLException e) {
      AppLog.logVerboseWithCause(TAG, "Url parse problem", e);
    }
  }
}
