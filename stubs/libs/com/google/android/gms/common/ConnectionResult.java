// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect. The stand-in client
// always connects, so none is ever made; the type is here for the app's onConnectionFailed listeners.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
