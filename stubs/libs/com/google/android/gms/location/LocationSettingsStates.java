// Stand-in for Google Play services' LocationSettingsStates: which location sources are usable. The app takes it
// from the result without reading it, so it holds nothing.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
