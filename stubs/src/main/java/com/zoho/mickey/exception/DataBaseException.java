// Stand-in for the framework's database preparation failure (com.zoho.mickey.exception.DataBaseException):
// an error code and its cause.
package com.zoho.mickey.exception;

public class DataBaseException extends Exception {
    private final int errorCode;

    public DataBaseException(int errorCode, Throwable cause) {
        super(cause == null ? "Error " + errorCode : cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
