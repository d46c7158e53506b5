package com.briretix.api;

import java.io.Serializable;

// represents a pairing code shown to the user, with the token that retrieves its payload
public class PayloadCode implements Serializable {
    // the code shown to the user
    private String code;

    // the token sent along with the code
    private String token;

    public PayloadCode(String code, String token) {
        this.code = code;
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
