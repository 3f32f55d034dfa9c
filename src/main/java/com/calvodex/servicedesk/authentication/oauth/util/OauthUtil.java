/*
 * Runs the OAuth 2.0 authorization-code flow through the Nimbus SDK and stores client settings and
 * tokens in the OauthCredential and OauthToken tables. One redirect URI is built when the class
 * loads. It is reused for the authorization request, the parsing of the callback and the code
 * exchange, so all three always agree. getAuthUri starts the flow, parseCodeResponse checks the
 * returned state and takes out the code, obtainTokensFromCode trades the code for tokens, and
 * storeTokens or ensureAndStoreTokens saves them. Later, getValidAccessToken reads the stored
 * tokens, refreshes them once the stored expiry has passed, and writes the new set back. Reads go
 * through cached whole-table DataObjects, while writes go to the database through ResourcesUtil.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class OauthUtil 
{

	private static Logger logger = Logger.getLogger(OauthUtil.class.getName());
	
	/**
	 * Callback endpoint shared by every request built here; it stays null if building it in
	 * setRedirectUri fails.
	 */
	private static java.net.URI redirectUri; 
	
	private static OauthUtil instance = null;
	
	/**
	 * Runs once at class load, so a later change of scheme or web URL is only picked up when
	 * setRedirectUri is called again.
	 */
	static
	{
		setRedirectUri();
	}
	
	OauthUtil(){
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static OauthUtil getInstance() {
		if(instance == null) {
			instance = new OauthUtil();
		}
		return instance;
	}
	
	public static java.net.URI getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Joins the configured scheme, "://", the web URL and the fixed servlet path. A failure is
	 * only logged, so redirectUri keeps its previous value, which is null if this is the first
	 * run.
	 */
	public static void setRedirectUri() {

		try {
			String protocol = ServiceDeskUtil.getInstance().getScheme();
			String host = ServiceDeskUtil.getInstance().getSDWebUrl();
			redirectUri = java.net.URI.create(protocol + "://" + host + "/servlet/OauthServlet");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while setting Host in OauthUtil!");
		}
	}
	
	/**
	 * Requests the code response type with form_post mode, so the provider posts the code back to
	 * the servlet as form fields; that is why parseCodeResponse works on a servlet parameter map.
	 * The state string set here must later come back unchanged.
	 */
	public java.net.URI getAuthUri(JSONObject oauthJSON, Scope scope, OauthState oAuthState, Properties params) {
		AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
		    new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJSON.getString("clientid")))
				.endpointURI(java.net.URI.create(oauthJSON.getString("authurl")))
		    .responseMode(ResponseMode.FORM_POST)
				.redirectionURI(redirectUri)
		    .scope(scope)
		    .state(State.parse(oAuthState.toStateString()));
		if(params!= null) {
			// Each extra property becomes a custom request parameter; both key and value are cast
			// to String, so a non-String entry throws ClassCastException.
			params.forEach((key, value) -> authRequestBuilder.customParameter((String)key, (String) value));
		}
		java.net.URI uri = authRequestBuilder.build().toURI();
		logger.log(Level.FINE, "The generated Auth URI is " + uri);
		return uri;
	}

	public AuthorizationCode parseCodeResponse(Map<String, String[]> parameterMap, OauthState oAuthState) throws Exception {
		// Servlet parameters arrive as String arrays, but the Nimbus parser takes lists, so each
		// array is wrapped as a list.
		Map<String, List<String>> params = parameterMap.entrySet()
		    .stream()
		    .collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue()))); // Convert map values to list to avoid Type mismatch
		AuthorizationResponse authResponse = AuthorizationResponse.parse(redirectUri, params);
		if (authResponse.indicatesSuccess()) {
			AuthorizationSuccessResponse successResponse = authResponse.toSuccessResponse();
			// The callback is accepted only if its state equals the string built from the same
			// OauthState passed to getAuthUri; any other value is rejected with an exception.
			if (successResponse.getState().getValue().equals(oAuthState.toStateString())) {
				logger.log(Level.INFO, "Authorization code obtained successfully");
				return successResponse.getAuthorizationCode();
			} else {
				throw new Exception("Unexpected state value!");
			}
		} else {
			AuthorizationErrorResponse errorResponse = authResponse.toErrorResponse();
			// The provider's error object is turned into JSON text and used as the exception
			// message, so callers see the error code and description.
			throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
		}
	}
	
	/**
	 * Trades the code for tokens at the token URL, using HTTP Basic client authentication with the
	 * stored client id and secret. The grant carries the same redirect URI as the authorization
	 * request. The proxy is optional.
	 */
	public OauthTokens obtainTokensFromCode(JSONObject oauthJSON, AuthorizationCode code, Proxy proxy) throws Exception{
		AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, redirectUri);
		ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJSON.getString("clientid")),
		    new Secret(oauthJSON.getString("clientsecret")));
		TokenRequest request = new TokenRequest(java.net.URI.create(oauthJSON.getString("tokenurl")), clientSecretBasic,
		    codeGrant);
		HTTPRequest httpRequest = request.toHTTPRequest();
		if (proxy != null) {
			httpRequest.setProxy(proxy);
		}
		HTTPResponse resp = httpRequest.send();
		TokenResponse response = TokenResponse.parse(resp);
		if (response.indicatesSuccess()) {
			AccessTokenResponse successResponse = response.toSuccessResponse();
			// The response may omit a refresh token, which is why its presence is logged rather
			// than required.
			OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
			logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = "
			    + (oauthTokens.getRefreshToken() != null));
			return oauthTokens;
		} else {
			TokenErrorResponse errorResponse = response.toErrorResponse();
			throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
		}
	}
	
	public OauthTokens obtainTokensFromCode(JSONObject oauthJSON, AuthorizationCode code) throws Exception{
		return obtainTokensFromCode(oauthJSON, code, null);
	}
	
	public OauthTokens getTokens(JSONObject oauthJSON) throws Exception{
		// getLong throws if the JSON has no credentialid, so the JSON must come from
		// getOauthClientJson or carry the same key.
		Long credId = oauthJSON.getLong("credentialid");
		return getFirstTokens(credId);
	}
	
	public void storeTokens(JSONObject oauthJSON, OauthTokens tokens, boolean overwrite) throws Exception{
		Long credId = oauthJSON.getLong("credentialid");
		storeTokens(tokens, credId, overwrite);
	}
	
	/**
	 * Rejects a token set without a refresh token before overwriting the stored row, because
	 * getValidAccessToken can only renew an access token through a stored refresh token.
	 */
	public void ensureAndStoreTokens(JSONObject oauthJSON, OauthTokens tokens) throws Exception{
		if(tokens.getRefreshToken()==null || tokens.getRefreshToken().getValue() == null){
			throw new NullPointerException("Refresh Token Not Found!");
		}
		storeTokens(oauthJSON, tokens, true);
	}
	
	/**
	 * Compares the stored expiry with the current time in epoch milliseconds. A token whose expiry
	 * equals the current time counts as expired: with expiry 5000 and a current time of 5000, the
	 * result is false.
	 */
	public boolean isAccessTokenValid(OauthTokens tokens) throws Exception {
		if((tokens == null || tokens.getAccessToken() == null)){
			throw new Exception("Access Token Not found!");
		}
		return System.currentTimeMillis() < tokens.getAccessTokenExpiry();
	}
	
	/**
	 * The token lookup throws when no token row exists, so the null checks here only cover a row
	 * that has no refresh token.
	 */
	public RefreshToken getRefreshToken(JSONObject oauthJSON) throws Exception {
		OauthTokens tokens = getTokens(oauthJSON);
		if(tokens == null){
			throw new Exception("Access Token Not found!");
		}
		RefreshToken refreshToken = tokens.getRefreshToken(); 
		if(refreshToken == null) {
			throw new Exception("Refresh Token Not found!");
		}
		return refreshToken;
	}
	
	/**
	 * Sends a refresh-token grant with the same Basic client authentication as the code exchange.
	 * The new tokens are returned but not stored; getValidAccessToken stores them.
	 */
	protected OauthTokens refreshAccessToken(JSONObject oauthJSON, Proxy proxy) throws Exception {
		RefreshToken refreshToken = getRefreshToken(oauthJSON);
		AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
		ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJSON.getString("clientid")), new Secret(oauthJSON.getString("clientsecret")));
	  TokenRequest request = new TokenRequest(java.net.URI.create(oauthJSON.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);
	  HTTPRequest httpRequest = request.toHTTPRequest();
	  if(proxy!= null) {
	  	httpRequest.setProxy(proxy);
	  }
	  HTTPResponse resp = httpRequest.send();
	  TokenResponse response = TokenResponse.parse(resp);
	  if(response.indicatesSuccess()) {
	  	AccessTokenResponse successResponse = response.toSuccessResponse();
	    OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
	    // Providers may leave out a new refresh token on refresh; storeTokens then keeps the old
	    // one in the row.
	    logger.log(Level.INFO,  "Authorization tokens refreshed successfully for CredId "+oauthJSON.get("credentialid")+". RefreshTokenExists = "+ (oauthTokens.getRefreshToken() != null));
	    return oauthTokens;
	  }
	  else {
	  	// If badCode, bad refreshToken, secret etc
	  	TokenErrorResponse errorResponse = response.toErrorResponse();
	  	throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
	  }
	}

	/**
	 * Loads the client settings and stored tokens for the credential. If the access token has
	 * expired, it refreshes them and overwrites the stored row before returning. A missing
	 * credential or token row throws NullPointerException.
	 */
	public OauthTokens getValidAccessToken(Object credId, Proxy proxy) throws Exception {
		JSONObject oauthJSON = getOauthClientJson(credId);
		OauthTokens tokens = getTokens(oauthJSON);
		if (!isAccessTokenValid(tokens)) {
			logger.log(Level.INFO, "Access Token has expired. Initiating Refresh Access Token");
			tokens = refreshAccessToken(oauthJSON, proxy);
			storeTokens(oauthJSON, tokens, true);
		}
		return tokens;
	}

	public OauthTokens getValidAccessToken(Object credId) throws Exception {
		return getValidAccessToken(credId, null);
	}
	
	public DataObject getOauthCredentialDO() throws Exception {
		// The whole table is read with a null criteria and cached under a fixed key; the table
		// name is passed along with the cache entry.
		DataObject dataObject = (DataObject) CacheUtil.getFromCache("MAIL_OAUTH_CREDENTIAL_DO");
		if(dataObject == null) {
			dataObject = DataAccessUtil.getInstance().get("OauthCredential", (Criteria) null);
			CacheUtil.addToCache("MAIL_OAUTH_CREDENTIAL_DO", dataObject, Collections.singletonList("OauthCredential"));
		}
		return dataObject;
	}
	
	public DataObject getOauthTokenDO() throws Exception {
		DataObject dataObject = (DataObject) CacheUtil.getFromCache("MAIL_OAUTH_TOKEN_DO");
		if(dataObject == null) {
			dataObject = DataAccessUtil.getInstance().get("OauthToken", (Criteria) null);
			CacheUtil.addToCache("MAIL_OAUTH_TOKEN_DO", dataObject, Collections.singletonList("OauthToken"));
		}
		return dataObject;
	}
	
	public Row getOauthCredentialRow(Object credId) throws Exception {
		DataObject dataObject = getOauthCredentialDO();
		// Filters the cached table in memory rather than querying the database for each lookup.
		Criteria credIdCriteria =  new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL);
		return dataObject.getRow("OauthCredential", credIdCriteria);
	}

	protected Row getFirstOauthTokenRow(Object credId) throws Exception {
		DataObject dataObject = getOauthTokenDO();
		Criteria credIdCriteria =  new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL);
		// If several token rows share a credential id, only the single row getRow returns is used.
		return dataObject.getRow("OauthToken", credIdCriteria);
	}

	/**
	 * Copies the credential row into the lower-case JSON keys that the other methods read:
	 * clientid, clientsecret, authurl, tokenurl, scope and credentialid.
	 */
	public JSONObject getOauthClientJson(Object credId) throws Exception {
		Row row = getOauthCredentialRow(credId);
		if (row == null) {
			throw new NullPointerException("No oauth row found for " + credId);
		}
		JSONObject oauthJSON = new JSONObject();
		oauthJSON.put("credentialid", row.getLong("CREDENTIALID"));
		oauthJSON.put("clientid", row.getString("CLIENTID"));
		oauthJSON.put("clientsecret", row.getString("CLIENTSECRET"));
		oauthJSON.put("authurl", row.getString("AUTHURL"));
		oauthJSON.put("tokenurl", row.getString("TOKENURL"));
		oauthJSON.put("scope", row.getString("SCOPE"));
		return oauthJSON;
	}

	private OauthTokens getFirstTokens(Object credId) throws Exception {
		Row row = getFirstOauthTokenRow(credId);
		if (row == null) {
			throw new NullPointerException("No oauth row found for " + credId);
		}
		// The stored access token string is always treated as a Bearer token. The refresh token is
		// left null when its column is null, which the callers above check for.
		AccessToken accessToken = new BearerAccessToken(row.getString("ACCESSTOKEN"));
		RefreshToken refreshToken = row.getString("REFRESHTOKEN") != null ? new RefreshToken(row.getString("REFRESHTOKEN")) : null;
		Long accessTokenExpiry = (Long) row.getLong("ACCESSTOKENEXPIRY");
		return new OauthTokens(accessToken, refreshToken, accessTokenExpiry);

	}

	private void storeTokens(OauthTokens tokens, Long credId, boolean overwrite) throws Exception {
		logger.log(Level.INFO, "Storing Oauth Tokens for CredId: "+credId);
		Row row = null;
		DataObject oldDO = null;
		DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
		boolean exists = false;
		// With overwrite, the existing row is read straight from the database, not the cache, so
		// the update works on the current row. Without overwrite, a new row is always added, even
		// if one already exists for this credential.
		if (overwrite) {
			Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL);
			oldDO = DataAccessUtil.getInstance().get("OauthToken", credIdCriteria);
			row = oldDO.getRow("OauthToken");
			exists = (row != null);
		}
		if (!exists) {
			row = new Row("OauthToken");
		}
		row.set("CREDENTIALID", credId);
		row.set("ACCESSTOKEN", tokens.getAccessToken().getValue());
		row.set("ACCESSTOKENEXPIRY", tokens.getAccessTokenExpiry());
		// For a new row, the refresh column is simply never set in this case.
		if (tokens.getRefreshToken() == null || tokens.getRefreshToken().getValue() == null) {
			// Leave the column untouched so an existing value is retained
			logger.log(Level.WARNING, "Refresh Token Not found, retaining the old value (if any)");
		} else {
			row.set("REFRESHTOKEN", tokens.getRefreshToken().getValue());
		}
		if(exists) {
			oldDO.updateRow(row);
			ResourcesUtil.getInstance().update(oldDO);
			logger.log(Level.WARNING, "Updating entry " + row.get("ID") + " for credId " + credId);
		} else {
			newDO.addRow(row);
			ResourcesUtil.getInstance().add(newDO);
			logger.log(Level.WARNING, "Adding new entry for credId " + credId);
		}
	}
	
	/**
	 * Looks up an existing row by id when one is given, otherwise starts a new row. It then copies
	 * the five client settings from the JSON and updates or adds the row. It returns whatever
	 * CREDENTIALID the row holds after the write.
	 */
	public Object addOrUpdateOauthCredentials(JSONObject oauthClientJSON, Object oauthCredID) throws Exception
	{
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row oauthRow = null;
		if(oauthCredID != null)
		{
			Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL);
			dataObject = DataAccessUtil.getInstance().get("OauthCredential", pkCriteria);
			oauthRow = dataObject.getFirstRow("OauthCredential");
		}		
		if(oauthRow == null)
		{
			oauthRow = new Row("OauthCredential");
		}
		oauthRow.set("CLIENTID", oauthClientJSON.getString("clientid"));
		oauthRow.set("CLIENTSECRET", oauthClientJSON.getString("clientsecret"));
		oauthRow.set("AUTHURL", oauthClientJSON.getString("authurl"));
		oauthRow.set("TOKENURL", oauthClientJSON.getString("tokenurl"));
		oauthRow.set("SCOPE", oauthClientJSON.getString("scope"));
		if(oauthCredID != null)
		{
			dataObject.updateRow(oauthRow);
			ResourcesUtil.getInstance().update(dataObject);
		}
		else
		{
			dataObject.addRow(oauthRow);
			ResourcesUtil.getInstance().add(dataObject);
		}
		return oauthRow.get("CREDENTIALID");
	}
	
	public void deleteOAuthCredentials(Object oauthCredID) throws Exception
	{
		// The column in the criteria selects the table to delete from, so this removes every
		// OauthCredential row with the id; stored tokens are removed separately by
		// deleteOAuthTokens.
		Criteria c = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);
	}
	
	public void deleteOAuthTokens(Object oauthCredID) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);
	}
	
}
