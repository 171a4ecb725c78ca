/*
 * Stand-in for Firebase Cloud Messaging's client, which no registry here serves. It keeps one
 * registration token per process, issued on first request and kept until deleteToken().
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.call(() -> {
            synchronized (this) {
                if (token == null) {
                    byte[] random = new byte[48];
                    new SecureRandom().nextBytes(random);
                    token = "fcm:" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                }
                return token;
            }
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(() -> {
            synchronized (this) {
                token = null;
            }
            return null;
        });
    }
}
