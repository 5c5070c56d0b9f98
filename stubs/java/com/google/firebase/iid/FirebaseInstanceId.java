/*
 * Stand-in for Firebase's FirebaseInstanceId (no registry serves Firebase): only what the app
 * calls. It holds one push token per process, made on this machine; no Google server is asked.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here; Firebase's may be null before generation.
     */
    public String getToken() {
        return token;
    }
}
