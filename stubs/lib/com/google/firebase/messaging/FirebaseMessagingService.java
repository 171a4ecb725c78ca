/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves.
 * As with the real service, the push client starts it with an intent: MESSAGING_EVENT carries a
 * message in its extras, NEW_TOKEN a new registration token in "token". Each is handed to the
 * app's callback on a background thread, after which the service stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            try {
                if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                } else if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            } finally {
                stopSelf(startId);
            }
        }, "firebase-messaging").start();
        return START_NOT_STICKY;
    }
}
