// Stand-in for Google Play services' GoogleAuthException: no token can be had for the account asked about.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
