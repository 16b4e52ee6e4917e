// Stand-in for Firebase Instance ID (com.google.firebase.iid), which is not served by Maven
// Central and needs Google Play services and a Firebase project. Written from the app's calls
// (getInstance().getToken()). It is also the one holder of the push token that the
// FirebaseMessaging stand-in hands out, so both give the same token.
package com.google.firebase.iid;

import java.security.SecureRandom;

/** Gives this app install's push token: made at random once per process. */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId(String token) {
        this.token = token;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            instance = new FirebaseInstanceId(hex.toString());
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
