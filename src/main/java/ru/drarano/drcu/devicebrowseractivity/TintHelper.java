/*
 * Static helpers that color widgets with the theme's primary color and choose a status-bar style
 * from a color's brightness. Most helpers return without effect when the widget or theme is null.
 */
package ru.drarano.drcu.devicebrowseractivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;

import ru.drarano.drcu.model.ThemeColors;

public class TintHelper {

  /**
   * The checked state maps to the primary color and the unchecked state to a fixed grey.
   */
  private static ColorStateList buildStateList(ThemeColors themeColors) {
    final int[] colors = new int[] { themeColors.getPrimaryColor(), Color.rgb(0x73, 0x73, 0x73)  };
    final int[][] states = new int[][] {
        new int[] { android.R.attr.state_checked },
        new int[] { -android.R.attr.state_checked }
    };
    return new ColorStateList(states, colors);
  }

  @SuppressLint("RestrictedApi")
  public static void tintCheckBox(AppCompatCheckBox rememberButton, ThemeColors theme) {
    if (rememberButton == null || theme == null) return;
    final ColorStateList stateList = buildStateList(theme);
    rememberButton.setSupportButtonTintMode(PorterDuff.Mode.SRC_IN);
    rememberButton.setSupportButtonTintList(stateList);
  }

  /**
   * Converts an 8-bit sRGB channel to linear light; 128 gives v of about 0.502 and a result of
   * about 0.216.
   */
  private static double toLinear(float x) {
    double v = x / 255.0f;
    return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
  }

  /**
   * Weights the linear channels into relative luminance, and above 0.179 the color counts as
   * light; mid grey 0x808080 gives about 0.216, so it is light. From API 23 a light color gets
   * dark status-bar icons and keeps its color. Earlier versions can't darken the icons, so the bar
   * becomes black instead.
   */
  public static void applyStatusBarColor(View decor, Activity activity, int statusbarColor) {
    double L = 0.2126 * toLinear(Color.red(statusbarColor)) +
        0.7152 * toLinear(Color.green(statusbarColor)) +
        0.0722 * toLinear(Color.blue(statusbarColor));
    if (L > 0.179) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        decor.setSystemUiVisibility(
            decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        activity.getWindow().setStatusBarColor(statusbarColor);
      } else {
        activity.getWindow().setStatusBarColor(Color.BLACK);
      }
    } else {
      activity.getWindow().setStatusBarColor(statusbarColor);
    }
  }

  @SuppressLint("UseCompatTextViewDrawableApis")
  public static void tintCheckedTextView(AppCompatCheckedTextView checkedTextView, ThemeColors theme) {
    final ColorStateList stateList = buildStateList(theme);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checkedTextView.setCompoundDrawableTintMode(PorterDuff.Mode.SRC_IN);
      checkedTextView.setCompoundDrawableTintList(stateList);
    } else {
      for (final Drawable d : checkedTextView.getCompoundDrawables()) {
        if (d != null) {
          d.setTintList(stateList);
          d.setTintMode(PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  public static void tintImageView(ImageView iv, ThemeColors theme) {
    if (iv == null || theme == null) return;
    iv.setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
  }

  /**
   * Only child views that currently exist are tinted, and each must be an AppCompatCheckedTextView
   * for the cast to succeed.
   */
  public static void tintListView(ListView lv, ThemeColors theme) {
    if (lv == null || theme == null) return;
    for (int i = 0; i < lv.getChildCount(); ++i) {
      tintCheckedTextView((AppCompatCheckedTextView) lv.getChildAt(i), theme);
    }
  }

  public static void tintProgressBar(ProgressBar progressBar, ThemeColors theme) {
    if (progressBar == null || theme == null) return;
    // Tints only the drawable used for indeterminate progress.
    progressBar.getIndeterminateDrawable().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
  }

  /**
   * Enabled text takes the primary color, while disabled text keeps the button's current disabled
   * color, falling back to black at alpha 36 (255 times 0.143, truncated).
   */
  public static void tintButton(Button btn, ThemeColors theme) {
    if (btn == null || theme == null) return;
    final ColorStateList textColors = btn.getTextColors();
    final int defaultDisabled = Color.argb((int) (255 * 0.143), 0, 0, 0);
    final int disabledColor = textColors.getColorForState(new int[] { -android.R.attr.state_enabled }, defaultDisabled);
    btn.setTextColor(
        new ColorStateList(
            new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled} },
            new int[] { theme.getPrimaryColor(), disabledColor }
        )
    );
  }

}
