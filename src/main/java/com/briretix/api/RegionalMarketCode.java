/*
 * Market codes give a one-character code, a description and an id.
 */
package com.briretix.api;

public interface RegionalMarketCode {

	char getCode();

	String getDescription();

	String getId();
}
