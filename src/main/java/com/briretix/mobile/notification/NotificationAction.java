package com.briretix.mobile.notification;

import android.support.annotation.DrawableRes;

/**
 * A button of a notification: what it opens, its icon and its title.
 */
public class NotificationAction {

	private NotificationType action;
	private int icon;
	private String title;

	public NotificationAction(NotificationType action, @DrawableRes int icon, String title) {
		this.action = action;
		this.icon = icon;
		this.title = title;
	}

	public NotificationType getAction() {
		return action;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
