/*
 * Runs an operation against an adapter's raw client between its preExecute and postExecute hooks.
 * A failure at each stage becomes PreExecuteException, ConnectionException or
 * PostExecuteException.
 */
package com.calvodex.servicedesk.connection;

public final class ProtocolExecutor {

    public static <T> void execute(ProtocolAdapter<T> adapter, VoidOperation<T> operation) throws ConnectionException, PreExecuteException, PostExecuteException {
        try {
            // preExecute sits outside the later try, so when it fails, both the operation and
            // postExecute are skipped.
            adapter.preExecute();
        } catch (Exception e) {
            throw new PreExecuteException("Error during pre-execution: " + e.getMessage(), e);
        }
        try {
            operation.execute(adapter.raw());
        } catch (Exception e) {
            throw new ConnectionException(e);
        } finally {
            // postExecute runs in finally after success or failure. If it throws, the
            // PostExecuteException replaces any ConnectionException already being thrown.
            try {
                adapter.postExecute();
            } catch (Exception e) {
                throw new PostExecuteException("Error during post-execution: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Same stages as the void overload, but returns the operation's result.
     */
    public static <T, R> R execute(ProtocolAdapter<T> adapter, Operation<T, R> operation) throws ConnectionException, PreExecuteException, PostExecuteException {
        try {
            adapter.preExecute();
        } catch (Exception e) {
            throw new PreExecuteException("Error during pre-execution: " + e.getMessage(), e);
        }
        try {
            return operation.execute(adapter.raw());
        } catch (Exception e) {
            throw new ConnectionException(e);
        } finally {
            // A postExecute failure here also discards the operation's return value.
            try {
                adapter.postExecute();
            } catch (Exception e) {
                throw new PostExecuteException("Error during post-execution: " + e.getMessage(), e);
            }
        }
    }

    @FunctionalInterface
    public interface VoidOperation<T> {
        void execute(T reuse) throws Exception;
    }

    @FunctionalInterface
    public interface Operation<T, R> {
        R execute(T client) throws Exception;
    }
}
