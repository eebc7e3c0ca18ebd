// Stand-in for the Facebook SDK's FacebookSdk: there is no Facebook server or app to set up a link to, so
// initialising has nothing to do.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
