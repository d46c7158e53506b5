/*
 * Turns a JSON payload into a system notification. A subclass parses the payload into a
 * NotificationItem, and buildNotification fills in the title, the joined message lines and any
 * action buttons. sendNotification then applies the user's sound, vibration and light settings
 * through subclass hooks before posting. Every notification is posted with id 0, so a new one
 * replaces the previous one, and NotificationActionService cancels that same id when a button is
 * tapped. On Android O and later one shared channel is created before each post, and a parse
 * failure is logged with nothing shown.
 */
package com.briretix.mobile.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.setting.SettingsDialogFragment;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayNotification {

    /**
     * String.valueOf(Class) yields "class " plus the full class name, so the id is "class
     * com.briretix.mobile.notification.DisplayNotification.NOTIFICATION_CHANNEL_ID". Changing it
     * creates a new channel on Android O and later.
     */
    private final static String NOTIFICATION_CHANNEL_ID = String.valueOf(DisplayNotification.class) + ".NOTIFICATION_CHANNEL_ID";
    private final static String NOTIFICATION_CHANNEL_NAME = String.valueOf(DisplayNotification.class) + ".NOTIFICATION_CHANNEL_NAME";

    public static final String NOTIFICATION = String.valueOf(DisplayNotification.class) + ".NOTIFICATION";

    /**
     * Handles taps on notification action buttons on a worker thread. It opens the main platform
     * or the login screen and passes the tapped type as the NOTIFICATION extra.
     */
    public static class NotificationActionService extends IntentService {
		
		public NotificationActionService() {
			super(NotificationActionService.class.getSimpleName());
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			String action = intent.getAction();
			
			Intent notificationIntent = null;
			// A non-null getCurrentUser() opens the main platform; otherwise the login screen opens.
			if (((OrbisApp) getApplication()).getCurrentUser() != null) {
				notificationIntent = new Intent(getBaseContext(), ActivityMainPlatform.class);
			} else {
				notificationIntent = new Intent(getBaseContext(), LoginActivity.class);
			}
			// CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity instead
			// of stacking a new one. NEW_TASK is needed to start an activity from a service
			// context.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// The action is a NotificationType name set in buildNotification; valueOf throws
			// IllegalArgumentException for any other string.
			switch (NotificationType.valueOf(action)) {
			case PORTFOLIONOTIFICAITON :
				notificationIntent.putExtra(NOTIFICATION, NotificationType.PORTFOLIONOTIFICAITON.toString());
				break;
			case ORDERNOTIFICATION :
				notificationIntent.putExtra(NOTIFICATION, NotificationType.ORDERNOTIFICATION.toString());
				break;
			}
			
			startActivity(notificationIntent);
			// Id 0 matches the id used by notify in sendNotification, so this removes the posted
			// notification.
			NotificationManagerCompat.from(this).cancel(0);
			
			//close the notifiacion shade
			Intent closeShade = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			getApplication().sendBroadcast(closeShade);
		}
		
	}
    
    /**
     * Turns JSON or parse failures from the subclass parser into a logged null, which
     * sendNotification treats as nothing to show.
     */
    private NotificationItem doCreateNotificationItem(JSONObject notification) {
		try {
			return createNotificationItem(notification);
		} catch (JSONException | ParseException e) {
			Log.e(getClass().getSimpleName(), "Couldn't create the notification", e);
		}
		
		return null;
	}
	
	/**
	 * 
	 * @return the notification Item to be presented in the pull down bar from mobile.
	 */
	public abstract NotificationItem createNotificationItem(final JSONObject notification) throws JSONException, ParseException;
	
	/**
	 * To send of sound mobile.
	 */
	public abstract void createSound(final Context context, final SharedPreferences sharedPreferences);
	
	/**
	 * Deal with static vibration of mobile.
	 */
	public abstract void createVibration(final Notification notification);
	
	/**
	 * Display of led light in mobile.
	 */
	public abstract void createLight(final Notification notification);
	
	/**
	 * Get action in the pull down bar in the mobile.
	 */
	public abstract List<NotificationAction> getAction(final Context context);
	
	/**
	 * Send notification mobile and deal with notification Item.
	 */
	public void sendNotification(final Context context, final JSONObject notification) {
		NotificationItem notificationItem = doCreateNotificationItem(notification);
		if (notificationItem == null) {
			return;
		}
	
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder builder = buildNotification(context, notificationItem);
		
		Notification notify = builder.build();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(SettingsDialogFragment.AppSetting, Context.MODE_PRIVATE);
		// Each flag defaults to true when absent, for example right after SetupAccessFragment
		// clears the settings file.
		boolean soundNotify = sharedPreferences.getBoolean(SettingsDialogFragment.SoundNotification, true);
		boolean vibrateNotify = sharedPreferences.getBoolean(SettingsDialogFragment.VibrateNotification, true);
		boolean ledNotify = sharedPreferences.getBoolean(SettingsDialogFragment.LightNotification, true);
		boolean earningNotify = sharedPreferences.getBoolean(SettingsDialogFragment.EarningNotification, true);
		// The earnings switch only suppresses EarningsNotification items; other items ignore it.
		if (!earningNotify && notificationItem instanceof EarningsNotification)
			return;
		// Vibration and light change the built notify object before it is posted, while sound is
		// played directly by the subclass.
		if (soundNotify)
			createSound(context, sharedPreferences);
		if (vibrateNotify)
			createVibration(notify);
		if (ledNotify)
			createLight(notify);
		
        // OR-ing here, after createLight, keeps these bits even when a subclass replaces the flags
        // field, as DisplayOrderNotification does. Auto-cancel removes the notification on tap,
        // and only-alert-once silences updates to the same id.
        notify.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        
        if (notificationManager != null) {
			// Re-creating an existing channel id does not add a second channel, so this can run on
			// every post.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android O +
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, 
						NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			
			notificationManager.notify(0, notify);
		}
	}
	
	/**
	 * Build the Notification start with method {@link DisplayNotification#sendNotification(Context, JSONObject)}
	 */
	private NotificationCompat.Builder buildNotification(final Context context, final NotificationItem notificationItem) {
		// A content tap launches the app's launcher intent, and FLAG_ONE_SHOT lets that
		// PendingIntent fire once.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder.setTicker(notificationItem.getTitle(context));
        builder.setSmallIcon(R.mipmap.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon));
        builder.setContentTitle(notificationItem.getTitle(context));
        
        //set default pending intent
        PendingIntent launchApp = PendingIntent.getActivity(context, 0, 
        		context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        
        builder.setContentIntent(launchApp);
        
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        StringBuilder notifiMessage = new StringBuilder();
        String[] messages = notificationItem.getMessage(context);
        // Puts "\n" between lines but not after the last, so {"a","b"} gives "a\nb" and an empty
        // array gives empty text.
        for (int i = 0; i < messages.length; i++) {
        	if (i != (messages.length - 1)) {
        		notifiMessage.append(messages[i]);
        		notifiMessage.append("\n");
        	} else {
        		notifiMessage.append(messages[i]);
        	}
        }
        builder.setContentText(notifiMessage);
        // The big-text style shows every line when expanded, while the content text serves the
        // collapsed view.
        bigTextStyle.bigText(notifiMessage);
        
        builder.setStyle(bigTextStyle);
        // getAction is called twice, and DisplayOrderNotification builds a fresh list on each
        // call; a null result means no buttons.
        if (getAction(context) != null) {
	        for (NotificationAction action : getAction(context)) {
	        	Intent intent = new Intent(context, NotificationActionService.class).setAction(action.getAction().toString());
	        	// All action PendingIntents share request code 0 but stay distinct because their
	        	// intents differ by action.
	        	PendingIntent actionPendingItent = PendingIntent.getService(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	builder.addAction(action.getIcon(), action.getTitle(), actionPendingItent);
	        }
        }
        
        return builder;
	}
}
