/*
 * The two fingerprint stages: setting one up and logging in with one.
 */
package com.briretix.mobile.login;

public enum Stage {
	SET_FINGERPRINT,
	LOGIN_FINGERPRINT,
}
