/*
 * Triggers a sync of the app's Drive data through the Android sync framework, but only while a
 * Google account is signed in. performSync ensures a local account exists, marks it syncable for
 * the "ru.drarano.drcu.drive" authority and requests a sync.
 */
package ru.drarano.drcu.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class DriveSync {

    public static void syncIfSignedIn(Context context) {
        if (hasSignedInAccount(context)) {
            performSync(context);
        }
    }

    // Returns the local sync account, registering it when it does not exist yet
    private static Account getOrCreateAccount(Context context, Bundle extras) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account account = new Account("dlinkassistant", "ru.drarano.drcu.app");
        // An existing account is detected by its non-null password. Otherwise the account is added
        // with the package name as its password and the extras as user data, and null is returned
        // if adding fails.
        if (accountManager.getPassword(account) != null || accountManager.addAccountExplicitly(account, context.getPackageName(), extras)) {
            return account;
        }
        return null;
    }

    public static boolean hasSignedInAccount(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null;
    }

    public static void performSync(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return;
        }
        Bundle extras = new Bundle();
        // The "force" (manual) and "expedited" flags ask the framework to run this sync now
        // instead of on its usual schedule.
        extras.putBoolean("force", true);
        extras.putBoolean("expedited", true);
        Account syncAccount = getOrCreateAccount(context, extras);
        ContentResolver.setIsSyncable(syncAccount, "ru.drarano.drcu.drive", 1);
        ContentResolver.requestSync(syncAccount, "ru.drarano.drcu.drive", extras);
    }
}
