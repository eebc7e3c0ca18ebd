// Stand-in for the Facebook SDK's AccessToken: the token of the Facebook login, and the one currently held.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Holds the token as current and tells the running AccessTokenTrackers. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        AccessTokenTracker.changed(old, token);
    }
}
