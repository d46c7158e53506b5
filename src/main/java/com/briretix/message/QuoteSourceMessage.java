/*
 * Contract for producing a user-facing quote source label string.
 */
package com.briretix.message;

public interface QuoteSourceMessage {

    String displaySource();
}
