// Stand-in for the sign-in service's SAML exception (com.adventnet.authentication.saml.SamlException): a message and an error code.
package com.adventnet.authentication.saml;

public class SamlException extends Exception {

    private final int errorCode;

    public SamlException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
