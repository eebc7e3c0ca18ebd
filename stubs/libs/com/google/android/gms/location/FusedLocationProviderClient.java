// Stand-in for Google Play services' FusedLocationProviderClient: the app obtains one but asks it nothing; its
// location updates go through LocationServices.FusedLocationApi.
package com.google.android.gms.location;

public final class FusedLocationProviderClient {
    FusedLocationProviderClient() {
    }
}
