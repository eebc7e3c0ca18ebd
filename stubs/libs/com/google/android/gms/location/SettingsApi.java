// Stand-in for Google Play services' SettingsApi: answers that the location settings the app needs are on.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.SUCCESS), new LocationSettingsStates()));
    }
}
