/*
 * Implements the workengine ConnectionInterface without supplying any connection data. Every
 * getter returns null, skipDefaultConnection returns false, and sendPushMessage does nothing. No
 * method reads state or calls another, so calls can come in any order. Callers get null instead of
 * empty maps, JSON objects or DataObjects, and must handle that themselves.
 */
package com.calvodex.deluge.connection;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.zoho.deluge.connections.Connections;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInterfaceImpl implements ConnectionInterface {

    @Override
    public String getConfigurationProperty(String property) {
        return null;
    }

    @Override
    public Long getOrg(Integer serviceID, String ticket) {
        return null;
    }

    @Override
    public JSONObject getDefaultSMSCredintials() throws JSONException {
        // No credential JSON is built, so the declared JSONException cannot arise here and callers
        // get null rather than an empty object.
        return null;
    }

    @Override
    public boolean skipDefaultConnection() {
        // A constant false: skipping the default connection is never requested from this
        // implementation.
        return false;
    }

    @Override
    public String getiscTicket(int constantId, Long adminZUID, String productNo) {
        return null;
    }

    @Override
    public String getPropertyValue(String key) {
        return null;
    }

    @Override
    public String getIntegrationUrl(String url) {
        return null;
    }

    @Override
    public String getRebrandValForKey(String key) {
        return null;
    }

    @Override
    public String getIntegrationPropertyValue(String property, String assetType) {
        return null;
    }

    @Override
    public String getCurrentTicket() {
        return null;
    }

    @Override
    public Map<String, String> getAuthorizationMap(int serviceID) {
        return null;
    }

    @Override
    public Map getFileContent(String serviceName, String zuid) {
        return null;
    }

    /**
     * The request is accepted and dropped; nothing is sent and, despite the throws clause, nothing
     * is thrown for any mobile list, including null or empty.
     */
    @Override
    public void sendPushMessage(List mobileList, String title, String message, long imageFileId, String contentType, Long rights) throws Exception {
    }

    @Override
    public String getISCSignature() throws Exception {
        return null;
    }

    @Override
    public String getPlanVersion(Long zUserId) {
        return null;
    }

    @Override
    public DataObject getServiceDetailObject() throws DataAccessException {
        // No data access happens, so DataAccessException is never raised; the same holds for
        // getConnectionDobj below.
        return null;
    }

    @Override
    public DataObject getConnectionDobj() throws DataAccessException {
        return null;
    }

    @Override
    public JSONObject generateAuthTokenByScope(String[] scopes, String ticket) throws JSONException {
        // Scopes and ticket are ignored, so an empty or null scope array gives the same null
        // result as any other.
        return null;
    }

    @Override
	public String getOrgOauthAccessToken(String uniqueKey, String serviceCode, Connections connection,String key, String url) {
		return null;
	}

	@Override
    public String getDomainValue(String key) {
        return null;
    }
}
