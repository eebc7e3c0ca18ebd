// Stand-in for Google Maps' Marker: a marker shown on the stand-in map until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final LatLng position;
    private final Collection<Marker> shownOn;

    /** shownOn is the map's list of markers; the marker takes itself off it when removed. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.position = options.getPosition();
        this.shownOn = shownOn;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
