// Stand-in for Firebase Cloud Messaging's service (firebase-messaging is not served here), a push service: the
// system creates it and hands it new tokens and messages; here a test hands them in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // The library needs no such call; here FirebaseInstanceId fails until this runs.
        FirebaseInstanceId.init(getApplicationContext());
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
