/*
 * Hosts the account authenticator: onCreate builds it with this service as context, and onBind
 * hands its binder to the system.
 */
package ru.drarano.drcu.drive.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
  private Authenticator authenticator;

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    authenticator = new Authenticator(this);
  }
}
