// Stand-in for Google Play services' GoogleAuthUtil: gives the token that names the signed-in account,
// "google:" + its e-mail, the form the stand-in server takes as a Google login.
package com.google.android.gms.auth;

import android.content.Context;
import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) throw new GoogleAuthException("no account given");
        return "google:" + accountName;
    }
}
