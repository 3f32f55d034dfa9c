// Stand-in for the sign-in service's password exception (com.adventnet.authentication.PasswordException).
package com.adventnet.authentication;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
