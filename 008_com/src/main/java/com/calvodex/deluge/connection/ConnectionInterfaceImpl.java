/*
 * Implements the workflow engine's connection interface with fixed answers and no state.
 * getConfigurationProperty returns "false", primitive boolean checks return false, getScopeId
 * returns 0, and the other value-returning methods return null, including the Boolean-typed ones.
 * The void operations do nothing. Nothing here reads configuration, the database or the network,
 * so each method gives the same answer on every call whatever its arguments. Callers must handle
 * null themselves, since no method returns an empty map, list or JSON object.
 */
package com.calvodex.deluge.connection;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.workengine.util.TransMail;
import com.zoho.deluge.connections.Connections;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInterfaceImpl implements ConnectionInterface {

    /**
     * The only String-returning method whose value is not null: it is "false" for any key, so
     * Boolean.parseBoolean on it gives false.
     */
    public String getConfigurationProperty(String key) {
        return "false";
    }

	@Override
	public Map getFileContent(String filePath, String adminscope) {
		return null;
	}

	@Override
	public String getZohoServiceName(int zohoServiceNumber) {

    		return null;
	}

	@Override
	public Map<String, String> getAuthorizationMap(int scopeid) {
		return null;
	}

	@Override
	public String getCurrentTicket() {
		return null;
	}

	/**
	 * Declared to throw Exception but only returns false, so transactional mail always appears
	 * disabled.
	 */
	@Override
	public boolean isTransMailEnabled() throws Exception {
		return false;
	}

	@Override
	public JSONObject getServiceInfo(Long versionId) throws Exception {
		return null;
	}

	@Override
	public String getPlanVersion(Long adminZUID) {
		return null;
	}

	@Override
	public boolean deleteRefreshToken(String refreshToken) {
		return false;
	}

	@Override
	public JSONObject getZohoInternalConnectionDetailsJson(String sharedBy,String serviceName, String zuid, String ticket, String refreshToken, String currentProductName, Connections connection) {
		return null;
	}

	@Override
	public String getDomainValue() {
		return null;
	}

	@Override
	public JSONObject getNameAndMailId(String mailAddress) throws JSONException {
		return null;
	}

	/**
	 * Sends nothing and returns normally for any arguments.
	 */
	@Override
	public void sendPushMessage(List senderList, String message, String viewLinkName, long recordId, String title, Long appid) throws Exception {
	}

	@Override
	public JSONObject refreshZohoInternalOauth(String serviceName, String zuId, JSONObject connectionDetails) {
		return null;
	}

	@Override
	public String getPropertyValue(String key) {
		return null;
	}

	@Override
	public JSONObject getServiceInfo(String serviceName) throws Exception {
		return null;
	}
	@Override
	public String getCreatorPropertyValue(String propName) {
		return null;
	}

	@Override
	public String getIntegrationUrl(String serviceAPIUrl, String currentServiceName) {
		return null;
	}

	@Override
	public String getIntegrationUrl(String key) {
		return null;
	}

	@Override
	public String getIntegrationUrl(String key, String currentServiceName, Integer scopeId) {
		return null;
	}

	@Override
	public String getISCSignature() throws Exception {
		return null;
	}
	@Override
	public String getIntegrationPropertyValue(String serviceName, String propertyName) {
		return null;
	}

	@Override
	public String getRebrandValForKey(String serviceAPIUrl) {
		return null;
	}

	@Override
	public String getDomainValue(String urlDomain) {
		return null;
	}

	@Override
	public String getServiceUrl(String serviceUrl) {
		return null;
	}

	@Override
	public String getRemoteIpAddress() {
		return null;
	}

	@Override
	public String getRemoteUserIpAddress() {
		return null;
	}

	/**
	 * Sends no mail and returns false for any input.
	 */
	@Override
	public boolean sendErrorTransmail(TransMail transmailObj, JSONObject responseObj, String scope, String appName, String formName, String actionType) {
		return false;
	}

	
	@Override
	public JSONObject getServiceInfo(String category, String serviceName) throws Exception {
		return null;
	}
	
	/**
	 * Returns null for any service number and sharer.
	 */
	public Long getOrg(Integer zohoServiceNumber, String sharedBy) {
		return null;
	}
	
	public java.util.Map<String ,java.util.List<java.util.Map<String, String>>> getAllServiceDetails() throws com.adventnet.persistence.DataAccessException, org.json.JSONException {
		return null;
	}
	
	public boolean skipDefaultConnection() {
		return false;
	}
	
	public DataObject getServiceDetailObject() throws DataAccessException{
		return null;
	}
	
	
	public JSONObject getDefaultSMSCredintials() throws JSONException{
		return null;
	}
   
	/**
	 * Adds nothing for any zuid and throws no DataAccessException.
	 */
	public void addDefaultConnection(String zuid) throws DataAccessException {
	;
   }
    
	public void addNewService(String serviceName, String versionName, String uploadedFileName, String description, String versionDescription, String category) throws DataAccessException {
	;	
	}

	/**
	 * encrypt and decrypt both return null rather than a transformed value, so a round trip loses
	 * the input.
	 */
	public String encrypt(String value) {
		return null;
	}

	public String decrypt(String value) {
		return null;
	}
	
	public ArrayList<String> getFunctions(Long connectedServiceId, String sharedBy) throws DataAccessException{
		return null;
	}
	/**
	 * Boolean-typed, so it returns null rather than false; unboxing the result into a boolean
	 * throws NullPointerException.
	 */
	public Boolean deleteAuthToken(String authtoken) throws JSONException{
		return null;
	}
	public DataObject getConnectionDobj() throws DataAccessException{
		return null;
	}
	
	public JSONObject generateAuthTokenByScope(String[] array, String userTicket) throws JSONException{
		return null;
	}
	/**
	 * Also returns a null Boolean, while isCRMSandbox below returns a primitive false.
	 */
	public Boolean isCRMService(int serviceNumber) {
		return null;
	}
	public boolean isCRMSandbox(int serviceNumber){
		return false;
	}
	/**
	 * Makes no change for any app ID.
	 */
	public void doAppConfigurationCorrection(Long appID){
	}
	public List<Long> getVersionListFromCategory(String category) {
		return null;
	}

	/**
	 * Returns 0 for every service name.
	 */
	@Override
	public int getScopeId(String zohoServiceName) {
		return 0;
	}
	
	@Override
	public String getOrgOauthAccessToken(String serviceName, String adminScope, Connections connection) {
		return null;
	}
	
	@Override
	public String getiscTicket(int serviceID) {
		return null;
	}
	
	/**
	 * Both getiscTicket forms return null whatever the service, admin or product arguments.
	 */
	@Override
	public String getiscTicket(int serviceID, Long adminZuid, String productNumber) {
		return null;
	}
}
