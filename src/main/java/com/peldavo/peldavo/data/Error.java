package com.peldavo.peldavo.data;

/**
 * An error a method reports, with the text shown to the user.
 */
public class Error {
    public String message;
    public Exception cause;

    public Error(String message) {
        this.message = message;
    }

    public Error(String message, Exception cause) {
        this.message = message;
        this.cause = cause;
    }
}
