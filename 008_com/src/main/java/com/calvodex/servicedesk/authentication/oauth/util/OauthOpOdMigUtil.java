/*
 * Provides the migration-flow variant of OauthMailUtil. It replaces the code exchange and the
 * token refresh with Nimbus token requests that carry the client credentials twice: in an HTTP
 * Basic header and appended to the request's form query. Client JSON lookup, token storage and
 * validity checks are inherited. As a result, OauthServlet drives this singleton through the same
 * parseCodeResponse, obtainTokensFromCode and storeTokens sequence as the mail flow. A provider
 * error response becomes an Exception whose message is the error object's JSON.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OauthOpOdMigUtil extends OauthMailUtil {
	
	protected static OauthOpOdMigUtil instance = null;
	
	private static Logger logger = Logger.getLogger(OauthOpOdMigUtil.class.getName());
	
	/**
	 * Uses its own hiding static field, so this method and OauthMailUtil.getInstance hold two
	 * distinct singletons.
	 */
	public static OauthOpOdMigUtil getInstance() {
		if (instance == null) {
			instance = new OauthOpOdMigUtil();
		}
		return instance;
	}
	
	@Override
	public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
		// The redirect URI comes from the inherited getRedirectUri and must match the one sent in
		// the authorization request.
		AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, getRedirectUri());

		ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")),
				new Secret(oauthJson.getString("clientsecret")));
		TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic,
				codeGrant); 
		// Nimbus keeps a POST request's form parameters as its query string. client_id and
		// client_secret are appended URL-encoded; for example, a secret a b&c becomes a+b%26c.
		com.nimbusds.oauth2.sdk.http.HTTPRequest req=request.toHTTPRequest();
		String queryParams=req.getQuery();
		
		req.setQuery(queryParams+"&client_id="+URLEncoder.encode(oauthJson.getString("clientid"), "UTF-8")+"&client_secret="+URLEncoder.encode(oauthJson.getString("clientsecret"), "UTF-8"));
		com.nimbusds.oauth2.sdk.http.HTTPResponse resp=req.send();
		TokenResponse response = TokenResponse.parse(resp);
		// On success, the access and refresh tokens are wrapped in OauthTokens. The log records
		// only whether a refresh token came back, not its value.
		if (response.indicatesSuccess()) {
			AccessTokenResponse successResponse = response.toSuccessResponse();
			OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
			logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
			return oauthTokens;
		} else {
			TokenErrorResponse errorResponse = response.toErrorResponse();
			// The error JSON becomes the exception message, so OauthServlet's text checks, such as
			// the scope pattern, run against it.
			throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
		}
	}
	
	@Override
	protected OauthTokens refreshAccessToken(JSONObject oauthJson) throws Exception {
		
		// The stored refresh token for this client JSON is read through the inherited
		// getRefreshToken.
		RefreshToken refreshToken = getRefreshToken(oauthJson);
		
		AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);

		ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")),
				new Secret(oauthJson.getString("clientsecret")));
		TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic,
				refreshTokenGrant);
		
		com.nimbusds.oauth2.sdk.http.HTTPRequest req=request.toHTTPRequest();
		String queryParams=req.getQuery();
		
		// Appends the credentials the same way as obtainTokensFromCode does.
		req.setQuery(queryParams+"&client_id="+URLEncoder.encode(oauthJson.getString("clientid"), "UTF-8")+"&client_secret="+URLEncoder.encode(oauthJson.getString("clientsecret"), "UTF-8"));
		com.nimbusds.oauth2.sdk.http.HTTPResponse resp=req.send();
		TokenResponse response = TokenResponse.parse(resp);
		
		if (response.indicatesSuccess()) {
			AccessTokenResponse successResponse = response.toSuccessResponse();
			OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
			// Logs the credentialid from the client JSON and whether the refresh response included
			// a refresh token.
			logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId " + oauthJson.get("credentialid") + ". RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
			return oauthTokens;
		} else {
			TokenErrorResponse errorResponse = response.toErrorResponse();
			throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
		}
	}
	
}
