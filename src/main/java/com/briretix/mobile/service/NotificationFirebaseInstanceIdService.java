/*
 * Firebase Messaging service whose new-token callback just defers to the base class; TOKEN is a
 * key string built from the class name.
 */
package com.briretix.mobile.service;

import com.google.firebase.messaging.FirebaseMessagingService;

public class NotificationFirebaseInstanceIdService extends FirebaseMessagingService {

    public static final String TOKEN = NotificationFirebaseInstanceIdService.class + ".TOKEN";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
