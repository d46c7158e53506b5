package com.briretix.api;

// represents the error returned by the API
class OrbisApiError {
    // the error message
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
