// Stand-in for the old Places API's Place: the place type the app filters the autocomplete by.
package com.google.android.gms.location.places;

public interface Place {
    int TYPE_COUNTRY = 1005;
}
