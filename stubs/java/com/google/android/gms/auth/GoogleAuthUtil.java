/*
 * Stand-in for play-services-auth's GoogleAuthUtil, as the Drive client's GoogleAccountCredential
 * calls it: the access token of the account signed in through the sign-in stand-in (GoogleSignIn).
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() { }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * The scope is ignored here; play-services-auth fetches a token for it.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (!accountName.equals(store(context).getString("email", null))) {
            throw new GoogleAuthException("not signed in: " + accountName);
        }
        return store(context).getString("token", null);
    }

    /** A rejected token is replaced, as a fresh one would be fetched. */
    public static void clearToken(Context context, String token) {
        if (token.equals(store(context).getString("token", null))) {
            store(context).edit().putString("token", UUID.randomUUID().toString()).commit();
        }
    }
}
