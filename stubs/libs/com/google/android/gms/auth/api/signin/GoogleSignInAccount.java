// Stand-in for Google Play services' GoogleSignInAccount: the account the user chose on the sign-in screen.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
