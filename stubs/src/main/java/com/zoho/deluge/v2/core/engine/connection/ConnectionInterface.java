// Stand-in for the script engine's connection contract (com.zoho.deluge.v2.core.engine.connection.ConnectionInterface).
package com.zoho.deluge.v2.core.engine.connection;

import com.zoho.deluge.connections.IConnections;
import java.util.Map;

public interface ConnectionInterface {
    IConnections getConnection(String connectionLinkName) throws Exception;

    IConnections getConnection(Long connectedServiceId) throws Exception;

    Map<String, Object> getAuthenticationMap(String linkName, Map<Object, Object> authenticationMap, String serviceName, String key, Boolean isGetOrgOAuthTokenCheck, Boolean isConnectorCheck) throws Exception;

    void validateConnectionLinkName(String linkName) throws Exception;

    boolean isFlowConnection(String linkName) throws Exception;

    boolean isZohoConnection(String linkName) throws Exception;

    void generateAuthentication(String linkName, String oauthRenew) throws Exception;

    boolean isConnected(String connectionLinkName) throws Exception;

    Boolean isValidDomainUrl(String domainUrl, String accountDomain) throws Exception;

    String getMultiDCUrl(String accountDomain, String domainUrl) throws Exception;

    String getConnectorLinkName(String linkName) throws Exception;

    String getConnectionLinkName(String linkName) throws Exception;

    Long getConnectionServiceId(String linkName) throws Exception;

    Boolean getUserDefined(String linkName) throws Exception;
}

