/*
 * Order variant of DisplayNotification. It parses the payload into an OrderNotification and plays
 * the chosen or default notification sound. It also turns on default vibration and a red blinking
 * light, and offers Portfolio and Order buttons.
 */
package com.briretix.mobile.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.briretix.mobile.R;
import com.briretix.mobile.setting.SettingsDialogFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayOrderNotification extends DisplayNotification {

	@Override
	public void createSound(Context context, SharedPreferences sharedPreferences) {
		
		String notifiSound = sharedPreferences.getString(SettingsDialogFragment.SoundNotificationUri, "");
		// An empty stored URI, the default when none is saved, falls back to the system
		// notification sound.
		Uri uri = notifiSound.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(notifiSound);
	
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// The ringtone plays at once, apart from the notification posted afterwards.
		ringtone.play();
	}

	@Override
	public void createVibration(Notification notification) {
		notification.defaults |= Notification.DEFAULT_VIBRATE;
	}

	@Override
	public void createLight(Notification notification) {
		notification.ledARGB = Color.RED;
        // This assignment replaces any existing flags; sendNotification ORs its own flags back in
        // afterwards. The LED blinks 2 s on and 2 s off.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 2000; 
        notification.ledOffMS = 2000;
	}

	@Override
	public List<NotificationAction> getAction(Context context) {
		// Each entry becomes one button whose tap reaches NotificationActionService with the type
		// name as the intent action.
		List<NotificationAction> actions = new ArrayList<NotificationAction>();
		NotificationAction actionPortfolio = new NotificationAction(NotificationType.PORTFOLIONOTIFICAITON, 
				R.drawable.ic_portfolio, context.getString(R.string.notification_portfolio));
		
		NotificationAction actionOrder = new NotificationAction(NotificationType.ORDERNOTIFICATION, 
				R.drawable.ic_order, context.getString(R.string.notification_order));
		
		actions.add(actionPortfolio);
		actions.add(actionOrder);
		
		return actions;
	}

	@Override
	public NotificationItem createNotificationItem(JSONObject notification) throws JSONException, ParseException {
		NotificationItem notificationItem = new OrderNotification();
		notificationItem.create(notification);
		
		return notificationItem;
	}

}
