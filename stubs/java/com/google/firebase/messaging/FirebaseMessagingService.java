// Stand-in for the push-messaging client library of this package, which cannot run here: only the
// members the app calls. Started with the messaging event action, the service hands the intent's
// extras to onMessageReceived; with the new-token action, the "token" extra becomes the device's
// token (what FirebaseMessaging.getToken answers from then on) and goes to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                // Runs on the main thread here, whereas the real service calls onMessageReceived
                // on a background thread.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE).edit().putString("token", token).apply();
                onNewToken(token);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
