/*
 * Exposes one process-wide SyncAdapter to the sync framework; onCreate builds it once under a lock
 * and reattaches each new service instance so the foreground notification uses the current
 * service.
 */
package ru.drarano.drcu.drive.sync;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
  private static final Object       lock    = new Object();

  @SuppressLint("StaticFieldLeak")
  private static SyncAdapter        adapter;

  @Override
  public IBinder onBind(Intent intent) {
    return adapter.getSyncAdapterBinder();
  }

  @Override public void onCreate() {
    super.onCreate();
    synchronized (lock) {
      if (adapter == null) {
        adapter = new SyncAdapter(getApplicationContext());
      }
      adapter.attachService(this);
    }
  }
}
