package com.briretix.api;

// thrown when the API answers with an error
class OrbisApiErrorException extends Exception {
    OrbisApiErrorException(String message) {
        super(message);
    }
}
