package com.briretix.mobile.aggreements;

import java.io.Serializable;

/**
 * One agreement the user has not signed yet, as named by the API.
 */
public class Agreement implements Serializable {

    private String name;

    private Agreement(String name) {
        this.name = name;
    }

    public static Agreement fromString(String name) {
        return new Agreement(name);
    }
}
