package ru.drarano.drcu.homeactivity;

import android.content.Context;
import android.graphics.Bitmap;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.MaybeValue;

/**
 * Single-entry cache shared across callers, keyed by the string passed in.
 */
public class DeviceImageLoader {

  private static String cachedDeviceId;

  private static Bitmap cachedBitmap;

  // Keeps the last loaded bitmap and reuses it while the same id is requested
  public static Single<MaybeValue<Bitmap>> loadBitmap(String deviceId, Context ctx) {
    // Lazy, so the cache is checked when subscribed, on the background scheduler. A null id
    // throws here.
    return Single.fromCallable(() -> {
      // Only the last id is kept; alternating between two ids reloads every time. The pair is
      // read and written under one lock, as loads for different ids may run at once.
      synchronized (DeviceImageLoader.class) {
        if (!deviceId.equals(cachedDeviceId)) {
          cachedBitmap = AppUtils.loadDeviceIcon(deviceId, ctx);
          cachedDeviceId = deviceId;
        }
        return MaybeValue.ofNullable(cachedBitmap);
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }
}
