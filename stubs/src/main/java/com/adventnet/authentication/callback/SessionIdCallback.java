// Stand-in for the sign-in service's callback (com.adventnet.authentication.callback.SessionIdCallback): the session id of the sign-in to close.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class SessionIdCallback implements Callback {

    private Long sessionId;

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }
}
