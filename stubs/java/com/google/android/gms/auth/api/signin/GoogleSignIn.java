/*
 * Stand-in for Google Sign-In of play-services-auth (it needs Google Play services and Google's
 * servers): the calls the app makes, no more. The signed-in account and its access token are kept
 * in the app's own preferences file "com.google.android.gms.signin". Nobody is signed in until the
 * sign-in screen (the intent of GoogleSignInClient.getSignInIntent) answers with a local account's
 * name under AccountManager.KEY_ACCOUNT_NAME; a test answers for the user.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GoogleSignIn {
    // The application of the last sign-in client: the sign-in result carries no context.
    private static Context context;

    private GoogleSignIn() { }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * The options are ignored, unlike play-services-auth.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient(context);
    }

    /** Signs in the account the sign-in screen answered with; no account means the user cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            // Cancelling gives CANCELED here; play-services-auth gives SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        store(context).edit().putString("email", email).putString("token", UUID.randomUUID().toString()).commit();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
