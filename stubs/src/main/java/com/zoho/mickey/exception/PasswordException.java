// Stand-in for the framework's password failure (com.zoho.mickey.exception.PasswordException).
package com.zoho.mickey.exception;

public class PasswordException extends Exception {
    public PasswordException(String message) {
        super(message);
    }

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
