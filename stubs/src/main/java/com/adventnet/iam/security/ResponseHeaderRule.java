// Stand-in for the security filter's response header rule (com.adventnet.iam.security.ResponseHeaderRule).
package com.adventnet.iam.security;

public class ResponseHeaderRule {

    private final String headerName;
    private final String headerValue;

    public ResponseHeaderRule(String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }
}
