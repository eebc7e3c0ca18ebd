// Stand-in for Google Play services' FusedLocationProviderApi: hands the device's location, as Android's
// LocationManager knows it (its last known fix, then each new fix of the GPS, network or fused provider), to the
// app's LocationListener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS =
            {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    /** One forwarder per app listener: asking again with the same listener replaces the earlier request. */
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        android.location.LocationListener earlier = forwarders.put(listener, forwarder);
        if (earlier != null) manager.removeUpdates(earlier);
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, 0, 0f, forwarder, Looper.getMainLooper());
            } catch (RuntimeException noSuchProviderOrPermission) {
                // this provider gives no fixes here
            }
        }
        final Location last = lastLocation(manager);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(last);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            ((LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(forwarder);
        }
    }

    /** The newest of the providers' last known fixes, or null when none has one. */
    private static Location lastLocation(LocationManager manager) {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (RuntimeException noSuchProviderOrPermission) {
                // this provider has no fix to give
            }
        }
        return best;
    }
}
