// Stand-in for Firebase Cloud Messaging (not served by the registries); no messaging server is reached.
// getToken completes with a registration token made on the device and kept for the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /**
     * Firebase's token task can fail, for example offline; here it always carries the local token.
     */
    public Task<String> getToken() { return new Task<>(token, null); }
}
