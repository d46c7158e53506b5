package com.briretix.api;

// thrown when the API answers with no content
class OrbisApiNoContentException extends Exception {
    OrbisApiNoContentException(String message) {
        super(message);
    }
}
