// Stand-in for Google Play services' GoogleSignInApi: the sign-in screen is asked for with an intent, and its
// activity result carries the chosen account as the extra "email" (a run or test returns it the way an activity
// result is returned). Signing out has no account store to clear and succeeds whether or not the client connected.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        return new GoogleSignInResult(email == null || email.isEmpty() ? null : new GoogleSignInAccount(email));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0)); // 0: success
    }
}
