// Stand-in for the analytics service client's service error (com.adventnet.zoho.client.report.ServerException):
// the service's error code and message.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {
    private final int errorCode;

    public ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
