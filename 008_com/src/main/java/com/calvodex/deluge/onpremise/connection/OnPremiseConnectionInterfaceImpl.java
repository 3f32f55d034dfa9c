/*
 * Implements the engine's connection interface with no behaviour: every connection link name
 * passes validation, and every connection lookup and authentication map comes back null.
 */
package com.calvodex.deluge.onpremise.connection;

import com.zoho.deluge.connections.IConnections;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;

import java.util.Map;

public class OnPremiseConnectionInterfaceImpl implements ConnectionInterface {
    @Override
    public void validateConnectionLinkName(String connectionLinkName) throws Exception {
    }

    @Override
    public IConnections getConnection(String connectionLinkName) throws Exception {
        return null;
    }

    @Override
    public IConnections getConnection(Long connectedServiceId) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> getAuthenticationMap(String url, Map<Object, Object> requestMap, String connectionName, String typeString) throws Exception{
        return null;
    }
}
