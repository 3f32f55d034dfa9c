/*
 * Implements the Deluge v2 engine ConnectionInterface with fixed answers and no stored state.
 * Lookups such as getConnection and getAuthenticationMap return null, and the yes/no checks return
 * false. Two methods return something different: isValidDomainUrl approves every URL, and
 * getConnectionLinkName hands back its input. The validate and generate methods do nothing.
 */
package com.calvodex.deluge.onpremise.connection;

import com.zoho.deluge.connections.IConnections;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;

import java.util.Map;

public class OnPremiseConnectionInterfaceImpl implements ConnectionInterface {

	@Override
	public IConnections getConnection(String connectionLinkName) throws Exception {
		return null;
	}

	@Override
	public IConnections getConnection(Long connectedServiceId) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> getAuthenticationMap(String linkName, Map<Object, Object> authenticationMap,
			String serviceName, String key, Boolean isGetOrgOAuthTokenCheck, Boolean isConnectorCheck)
			throws Exception {
		return null;
	}

	@Override
	public void validateConnectionLinkName(String linkName) throws Exception {
	}

	@Override
	public boolean isFlowConnection(String linkName) throws Exception {
		return false;
	}

	@Override
	public boolean isZohoConnection(String linkName) throws Exception {
		return false;
	}

	@Override
	public void generateAuthentication(String linkName, String oauthRenew) throws Exception {
	}

	@Override
	public boolean isConnected(String connectionLinkName) throws Exception {
		return false;
	}

	@Override
	public Boolean isValidDomainUrl(String domainUrl, String accountDomain) throws Exception {
		// Every domain and account pair counts as valid, so no domain check blocks a call.
		return true;
	}

	@Override
	public String getMultiDCUrl(String accountDomain, String domainUrl) throws Exception {
		return null;
	}

	@Override
	public String getConnectorLinkName(String linkName) throws Exception {
		return null;
	}

	@Override
	public String getConnectionLinkName(String linkName) throws Exception {
		// The link name is returned as given, e.g. "crm_link" gives "crm_link"; null gives null.
		return linkName;
	}

	@Override
	public Long getConnectionServiceId(String linkName) throws Exception {
		return null;
	}

	@Override
	public Boolean getUserDefined(String linkName) throws Exception {
		// Every link is reported as not user defined, including unknown or null names.
		return false;
	}

}
