/*
 * Contract for a parsed notification: create fills it from JSON, then getTitle and getMessage
 * supply the title and body lines for display.
 */
package com.briretix.mobile.notification;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification items.
 * 
 *
 */
interface NotificationItem {

	public String getTitle(Context context);

	public Date getTime(Context context);
	
	public String[] getMessage(Context context);

	public void create(final JSONObject notficationObject) throws JSONException, ParseException;
}
