// Stand-in for the sign-in service's callback (com.adventnet.authentication.callback.ServletCallback): the HTTP request the sign-in came with.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class ServletCallback implements Callback {

    private HttpServletRequest request;

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
    }
}
