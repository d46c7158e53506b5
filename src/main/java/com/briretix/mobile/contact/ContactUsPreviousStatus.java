/*
 * Records which screen opened ContactUs so back can return there; it travels as a serializable
 * intent extra and can be looked up by its code string.
 */
package com.briretix.mobile.contact;

import android.support.annotation.NonNull;

public enum ContactUsPreviousStatus {

    LOGIN("LOGIN"),
    PLATFORM("PLATFORM");

    public String name;

    ContactUsPreviousStatus(String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Compares code with each constant's name in turn and returns null when none matches; "LOGIN"
     * gives LOGIN while "login" gives null. code must be non-null, since equals is called on it.
     */
    public static ContactUsPreviousStatus getContactUsPreviousStatusByCode(String code) {

        for (ContactUsPreviousStatus v : values()) {
            if (code.equals(v.name)) {
                return v;
            }
        }
        return null;
    }

}
