package com.briretix.mobile.login;

/**
 * Types of the different login pages
 */
public enum LoginFragmentType {
    /**
     * One value per login page; valueOf accepts only these exact names.
     */
    LOGIN, SETUP_ACCESS, ABOUT_VIEWTRADE, LEGAL, SET_SUCCESS, PRIVACY_POLICY, CONTACT_US, SECURITY_LOGIN, FINGERPRINT
}
