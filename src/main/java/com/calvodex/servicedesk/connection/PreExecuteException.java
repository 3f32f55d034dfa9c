/*
 * Signals a failed pre-execution step; ProtocolExecutor wraps preExecute errors in it and keeps
 * the cause.
 */
package com.calvodex.servicedesk.connection;

public class PreExecuteException extends Exception {
    public PreExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
