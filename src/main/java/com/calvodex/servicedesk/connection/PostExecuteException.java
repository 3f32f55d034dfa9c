/*
 * Signals a failed post-execution step; ProtocolExecutor wraps postExecute errors in it and keeps
 * the cause.
 */
package com.calvodex.servicedesk.connection;

public class PostExecuteException extends Exception {
    public PostExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
