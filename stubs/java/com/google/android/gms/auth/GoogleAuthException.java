/* Stand-in for play-services-auth's GoogleAuthException, which the Drive client's GoogleAccountCredential catches. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
