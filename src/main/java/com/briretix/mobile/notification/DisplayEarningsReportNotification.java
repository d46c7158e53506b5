/*
 * Earnings-report variant of DisplayNotification. It parses the payload into an
 * EarningsNotification and adds no sound, vibration, light or action buttons.
 */
package com.briretix.mobile.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayEarningsReportNotification extends DisplayNotification {

	@Override
	public void createSound(Context context, SharedPreferences sharedPreferences) {
	}

	@Override
	public void createVibration(Notification notification) {
	}

	@Override
	public void createLight(Notification notification) {
	}

	@Override
	public List<NotificationAction> getAction(Context context) {
		// Null tells buildNotification to add no action buttons.
		return null;
	}

	@Override
	public NotificationItem createNotificationItem(JSONObject notification) throws JSONException, ParseException {
		NotificationItem notificationItem = new EarningsNotification();
		notificationItem.create(notification);
		
		return notificationItem;
	}

}
