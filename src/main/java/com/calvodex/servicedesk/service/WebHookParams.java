/*
 * Holds one webhook's definition plus its retry state: a failure counter that counts down from 5
 * and a waiting period that grows as attempts are used up. resetFailureCount returns both to their
 * idle values, -1 and 0.
 */
package com.calvodex.servicedesk.service;

import java.util.logging.Logger;

public class WebHookParams {

    private static final String CLASS_NAME = WebHookParams.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);

    private String webHookName, apiFormat, callbackUrl;
    private Long webHookID, methodType;
    private boolean isEnabled = true;
    private Long failure_count = -1L, waiting_period = 0L;

    public WebHookParams(Long webHookID, String webHookName, String callbackUrl, String apiFormat, Long methodType) {
        this.webHookID = webHookID;
        this.callbackUrl = callbackUrl;
        this.webHookName = webHookName;
        this.apiFormat = apiFormat;
        this.methodType = methodType;
    }

    public Long getWebHookID() {
        return this.webHookID;
    }

    public String getName() {
        return this.webHookName;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public String getAPIFormat() {
        return this.apiFormat;
    }

    public Long getMethodType() {
        return this.methodType;
    }

    /**
     * Trace from idle: the first call sets the counter to 5 and the wait to 1 and returns 5, and
     * the next returns 4 with a wait of 2. The call that returns 0 sets a wait of 6 and leaves the
     * counter at -1, so the following call starts again at 5.
     */
    public Long getAttemptsRemaining() {
        if (failure_count == -1) {
            failure_count = 5L;
        }
        setWaitingPeriod();
        return failure_count--;
    }

    public void resetFailureCount() {
        if (failure_count != -1) {
            failure_count = -1L;
        }
        if (waiting_period != 0) {
            waiting_period = 0L;
        }
    }

    private void setWaitingPeriod() {
        waiting_period = 6 - failure_count;
    }

    /**
     * Uses up one unit of the waiting period per call, so a wait of n gives true n times and then
     * false.
     */
    public boolean isWaiting() {
        if (waiting_period == 0) {
            return false;
        } else {
            waiting_period--;
            return true;
        }
    }
}
