// Stand-in for Firebase's FirebaseInstanceId: with no Firebase server, this install's token is a random UUID made
// once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token), null);
    }
}
