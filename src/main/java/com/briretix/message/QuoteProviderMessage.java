/*
 * Contract for producing a user-facing quote provider message string.
 */
package com.briretix.message;

public interface QuoteProviderMessage {

    String displayMessage();
}
