/*
 * Turns incoming data-only Firebase messages into on-device notifications. The NoticeType field
 * picks a NoticeType by numeric id, that type supplies a DisplayNotification, and the Payload
 * field, parsed as JSON, is handed to it with the base context. A message that lacks any of these
 * pieces is dropped without notice.
 */
package com.briretix.mobile.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briretix.api.NoticeType;
import com.briretix.mobile.notification.DisplayNotification;

import java.util.Map;

import org.json.JSONObject;

public class NotificationFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message with an empty data map carries nothing this service can use.
        if (message.getData().size() == 0) {
            return;
        }

        Map<String, String> data = message.getData();

        try {
            String typeId = data.get("NoticeType");
            if (typeId == null) {
                return;
            }

            // A non-numeric id throws NumberFormatException here, and a malformed Payload throws
            // below; both end up logged by the catch.
            NoticeType type = NoticeType.fromId(Integer.parseInt(typeId));
            if (type == null) {
                return;
            }

            JSONObject payload = new JSONObject(data.get("Payload"));
            DisplayNotification displayNotification = type.getInstance();
            if (displayNotification == null) {
                return;
            }

            displayNotification.sendNotification(getBaseContext(), payload);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error processing the message", e);
        }
    }

}
