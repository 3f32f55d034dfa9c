/*
 * Exchanges authorization codes and refresh tokens for OAuth tokens at the token URL stored in a
 * credential's client JSON. Both requests authenticate with the client id and secret in an HTTP
 * Basic header, and also append the same values, URL-encoded, to the request's query parameters. A
 * successful response is wrapped in OauthTokens and logged with whether a refresh token came back.
 * An error response is thrown as an Exception whose message is the error object's JSON.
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

public class OauthOpOdMigUtil extends OauthUtil 
{
	protected static OauthOpOdMigUtil instance = null;
    private static Logger logger = Logger.getLogger(OauthOpOdMigUtil.class.getName());
    
	/**
	 * Creates the shared instance lazily on the first call and returns it on every later call.
	 */
	public static OauthOpOdMigUtil getInstance() {
		if (instance == null) {
			instance = new OauthOpOdMigUtil();
		}
		return instance;
	}
	
	public String getAccessTokenValue(Object credId) throws Exception
    {
        // Calls the single-argument inherited lookup, so no proxy is passed, and returns just the
        // token string.
        return getValidAccessToken(credId).getAccessToken().getValue();
    }

	@Override
	public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
		// The redirect URI sent with the code comes from the inherited getRedirectUri. The token
		// server compares it with the one used in the authorization request.
		AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, getRedirectUri());
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, codeGrant);
        HTTPRequest req = request.toHTTPRequest();
        String queryParams = req.getQuery();
        // Client credentials are appended after whatever query the request already holds. For
        // example, grant_type=authorization_code&code=c1 becomes
        // grant_type=authorization_code&code=c1&client_id=abc&client_secret=xyz. URL encoding
        // keeps characters such as & or + in the secret from splitting or altering the parameters.
        req.setQuery(queryParams + "&client_id=" + URLEncoder.encode(oauthJson.getString("clientid"), "UTF-8") + "&client_secret=" + URLEncoder.encode(oauthJson.getString("clientsecret"), "UTF-8"));
        HTTPResponse resp = req.send();
        TokenResponse response = TokenResponse.parse(resp);
        // On success the tokens are wrapped and logged without their values, noting only whether a
        // refresh token is present.
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        }
        TokenErrorResponse errorResponse = response.toErrorResponse();
        // An error response becomes an Exception carrying the server's error object as JSON, such
        // as its error code and description.
        throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
	}
	
    protected OauthTokens refreshAccessToken(JSONObject oauthJson) throws Exception
    {
        // The inherited getRefreshToken supplies the refresh token for this client JSON, which is
        // then sent as a refresh_token grant.
        RefreshToken refreshToken = getRefreshToken(oauthJson);
        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);
        HTTPRequest req = request.toHTTPRequest();
        String queryParams = req.getQuery();
        // As in obtainTokensFromCode, the client id and secret are sent twice: once in the Basic
        // header and once appended to the query.
        req.setQuery(queryParams + "&client_id=" + URLEncoder.encode(oauthJson.getString("clientid"), "UTF-8") + "&client_secret=" + URLEncoder.encode(oauthJson.getString("clientsecret"), "UTF-8"));
        HTTPResponse resp = req.send();
        TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
			// The log names the credentialid from the JSON and whether the response held a refresh
			// token, never the token values.
			logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId " + oauthJson.get("credentialid") + ". RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));

            return oauthTokens;
        }
        TokenErrorResponse errorResponse = response.toErrorResponse();
        // Failures are reported the same way as in obtainTokensFromCode, so callers see the
        // server's error JSON as the exception message.
        throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
    }
}
