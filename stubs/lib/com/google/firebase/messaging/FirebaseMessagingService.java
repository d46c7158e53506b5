// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging; the served builds need
// Google's push servers, which can't be had here): a plain Service; the host that stands in for the push
// servers creates it and calls onMessageReceived and onNewToken.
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
    public IBinder onBind(Intent intent) {
        return null;
    }
}
