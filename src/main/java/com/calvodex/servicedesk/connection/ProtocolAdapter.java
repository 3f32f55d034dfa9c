/*
 * Exposes an underlying client through raw(), plus hooks that ProtocolExecutor calls before and
 * after each operation.
 */
package com.calvodex.servicedesk.connection;

public interface ProtocolAdapter<T> {
    T raw();

    void preExecute() throws Exception;

    void postExecute() throws Exception;
}
