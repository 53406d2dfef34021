/*
 * Wraps the app's default SharedPreferences in static getters and setters, one per key. Getters
 * fall back to a fixed default when a key is absent. Setters use apply, which updates memory at
 * once and writes to disk in the background. Some numbers are kept as strings and parsed on read,
 * and enum-like values are stored in a string form that the matching getter converts back. Two
 * helpers also open system settings screens.
 */
package ru.drarano.drcu.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.d0.webui.WorkMode;

public class Prefs {

  public static int getRemindPeriod(Context ctx) {
    // The value is stored as a string, so a non-numeric value makes parseInt throw
    // NumberFormatException; when the key is absent the result is 1440.
    return Integer.parseInt(
        Prefs.getPrefs(ctx).getString("pref_remind_period", "1440")
    );
  }

  public static String getCurrentLang(Context ctx) {
    return Prefs.getPrefs(ctx).getString("anweb_local_current_lang", "");
  }

  /**
   * Takes any caller-chosen key and pairs with putCustomString; it uses the same file as the named
   * keys, so a matching key overwrites them.
   */
  public static String getCustomString(Context ctx, String key) {
    return Prefs.getPrefs(ctx).getString(key, "");
  }

  public static WorkMode getAnwebMode(Context ctx) {
    // The stored form is what setAnwebMode wrote from getValue; an absent key passes null to
    // fromValue.
    return WorkMode.fromValue(Prefs.getPrefs(ctx).getString("pref_anweb_mode", null));
  }

  public static boolean isLogEnabled(Context ctx) {
    return Prefs.getPrefs(ctx).getBoolean("pref_enable_log", false);
  }

  public static boolean isBackgroundCheck(Context ctx) {
    return Prefs.getPrefs(ctx).getBoolean("pref_background_check", false);
  }

  public static boolean isBackgroundCheckCellular(Context ctx) {
    return Prefs.getPrefs(ctx).getBoolean("pref_background_check_cellular", false);
  }

  public static int getInterval(Context ctx) {
    // Follows the same store-as-string, parse-on-read rule as the remind period, with 900 when the
    // key is absent.
    return Integer.parseInt(Prefs.getPrefs(ctx).getString("pref_interval", "900"));
  }

  public static boolean isHttpsAllowed(Context ctx) {
    return Prefs.getPrefs(ctx).getBoolean("pref_https_allowed", false);
  }

  public static Connection.ConnectionType getCurrentConnection(Context ctx) {
    // Read back from the label that setCurrentConnection stores, so getLabel and fromString must
    // agree.
    return Connection.ConnectionType.fromString(
        Prefs.getPrefs(ctx).getString("pref_current_connection", null)
    );
  }

  public static long getSyncTime(Context ctx, String accountName) {
    // The key is the given account name plus "_sync_time"; 0 means never synced.
    return Prefs.getPrefs(ctx).getLong(accountName + "_sync_time", 0);
  }

  // Returns the flag and resets it once it has been read as set
  public static boolean consumeAnwebModeChanged(Context ctx) {
    // After setAnwebModeChanged(true), the first call returns true and writes false; the next call
    // returns false until the flag is set again.
    boolean result = Prefs.getPrefs(ctx).getBoolean("pref_anweb_mode_changed", false);
    if (result) {
      Prefs.setAnwebModeChanged(ctx, false);
    }
    return result;
  }

  public static boolean isSaveConfigFirstTime(Context ctx) {
    // Defaults to true, so a fresh install reports first time until setSaveConfigFirstTime(false)
    // is called.
    return Prefs.getPrefs(ctx).getBoolean("pref_save_config_first_time", true);
  }

  public static void setSaveConfigFirstTime(Context ctx, boolean value) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_save_config_first_time", value).apply();
  }

  public static boolean isSupportedBannerDisabled(Context ctx) {
    return Prefs.getPrefs(ctx).getBoolean("pref_supported_banner_disabled", false);
  }

  public static void setSupportedBannerDisabled(Context ctx, boolean value) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_supported_banner_disabled", value).apply();
  }

  public static boolean isFirstStart(Context ctx) {
    // True until markFirstStartDone writes false; nothing in this class sets it back.
    return Prefs.getPrefs(ctx).getBoolean("pref_first_start", true);
  }

  public static boolean isBackupRestoreSynced(Context ctx) {
    return Prefs.getPrefs(ctx).getBoolean("pref_backup_restore_is_synced", false);
  }

  public static boolean isPermissionRequested(Context ctx) {
    // Follows the same one-way pattern: false until markPermissionRequested is called.
    return Prefs.getPrefs(ctx).getBoolean("pref_permission_was_requested", false);
  }

  public static void markPermissionRequested(Context ctx) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_permission_was_requested", true).apply();
  }

  public static void markFirstStartDone(Context ctx) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_first_start", false).apply();
  }

  public static void openLocationSettings(Context ctx) {
    // Starts from the given context with no new-task flag, so an Activity context is expected.
    ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }

  public static void openAppSettings(Context ctx) {
    final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // A package URI carrying this app's own package name opens its details page.
    i.setData(Uri.fromParts("package", ctx.getPackageName(), null));
    ctx.startActivity(i);
  }

  private static SharedPreferences getPrefs(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx);
  }

  public static void setCurrentLang(Context ctx, String value) {
    Prefs.getPrefs(ctx).edit().putString("anweb_local_current_lang", value).apply();
  }

  public static void putCustomString(Context ctx, String key, String value) {
    Prefs.getPrefs(ctx).edit().putString(key, value).apply();
  }

  public static void setAnwebMode(Context ctx, WorkMode value) {
    // A null mode throws on getValue.
    Prefs.getPrefs(ctx).edit().putString("pref_anweb_mode", value.getValue()).apply();
  }

  public static void setAnwebModeChanged(Context ctx, boolean value) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_anweb_mode_changed", value).apply();
  }

  public static void setHttpsAllowed(Context ctx, boolean value) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_https_allowed", value).apply();
  }

  public static void setCurrentConnection(Context ctx, Connection.ConnectionType value) {
    // A null type throws on getLabel.
    Prefs.getPrefs(ctx).edit().putString("pref_current_connection", value.getLabel()).apply();
  }

  public static void setBackupRestoreSynced(Context ctx, boolean value) {
    Prefs.getPrefs(ctx).edit().putBoolean("pref_backup_restore_is_synced", value).apply();
  }

  /**
   * Must use the same key as getSyncTime, the account name, or the reader will not find the value.
   */
  public static void setSyncTime(Context ctx, String accountName, long value) {
    Prefs.getPrefs(ctx).edit().putLong(accountName + "_sync_time", value).apply();
  }
}
