// Stand-in for the old Places API's PlaceAutocomplete: builds the intent that asks for the place-picking screen
// (shown over the caller, within the "bounds" the caller may set); the screen answers as an activity result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import com.google.android.gms.location.places.AutocompleteFilter;

public final class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;

    private PlaceAutocomplete() {
    }

    public static final class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity) {
            Intent intent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
            intent.putExtra("mode", mode);
            if (filter != null) intent.putExtra("type_filter", filter.getTypeFilter());
            intent.putExtra("bounds", new Rect());
            return intent;
        }
    }
}
