package ru.drarano.drcu.homeactivity;

import android.content.Context;
import android.graphics.Bitmap;

import f.c.s;
import f.c.v.b.a;

import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.MaybeValue;

/**
 * Single-entry cache shared across callers, keyed by the string passed in.
 */
public class DeviceImageLoader {

  private static String cachedUrl;

  private static Bitmap cachedBitmap;

  // Keeps the last loaded bitmap and reuses it while the same id is requested
  public static s<MaybeValue<Bitmap>> loadBitmap(String url, Context ctx) {
    // Lazy, so the cache is checked when subscribed, on the background scheduler. A null url
    // throws here.
    return s.k(() -> {
      // Only the last url is kept; alternating between two ids reloads every time.
      if (!url.equals(cachedUrl)) {
        cachedBitmap = AppUtils.loadDeviceIcon(url, ctx);
        cachedUrl = url;
      }
      return MaybeValue.ofNullable(cachedBitmap);
    })
        .w(f.c.d0.a.b())
        .n(a.a());
  }
}
