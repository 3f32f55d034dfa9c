// Stand-in for the workflow engine's connection contract (com.zoho.workengine.services.connection.ConnectionInterface):
// what the product tells the engine about its outside connections.
package com.zoho.workengine.services.connection;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.zoho.deluge.connections.Connections;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public interface ConnectionInterface {
    String getConfigurationProperty(String property);

    Long getOrg(Integer serviceID, String ticket);

    JSONObject getDefaultSMSCredintials() throws JSONException;

    boolean skipDefaultConnection();

    String getiscTicket(int constantId, Long adminZUID, String productNo);

    String getPropertyValue(String key);

    String getIntegrationUrl(String url);

    String getRebrandValForKey(String key);

    String getIntegrationPropertyValue(String property, String assetType);

    String getCurrentTicket();

    Map<String, String> getAuthorizationMap(int serviceID);

    Map getFileContent(String serviceName, String zuid);

    void sendPushMessage(List mobileList, String title, String message, long imageFileId, String contentType, Long rights) throws Exception;

    String getISCSignature() throws Exception;

    String getPlanVersion(Long zUserId);

    DataObject getServiceDetailObject() throws DataAccessException;

    DataObject getConnectionDobj() throws DataAccessException;

    JSONObject generateAuthTokenByScope(String[] scopes, String ticket) throws JSONException;

    String getOrgOauthAccessToken(String uniqueKey, String serviceCode, Connections connection,String key, String url);

    String getDomainValue(String key);
}

