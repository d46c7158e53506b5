/*
 * Action button types; their names travel as intent actions and extras.
 */
package com.briretix.mobile.notification;

public enum NotificationType {
	PORTFOLIONOTIFICAITON, ORDERNOTIFICATION
}
