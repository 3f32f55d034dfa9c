/*
 * Runs the OAuth 2.0 authorization-code flow against endpoints and client credentials read from a
 * JSON config (clientid, clientsecret, authurl, tokenurl). getAuthUri builds the browser redirect.
 * obtainTokensFromCode exchanges the returned code for tokens, and refreshAccessToken renews them
 * from a stored refresh token. Each token call first resolves an optional HTTP proxy through
 * getProxy, sends the request with the Nimbus SDK, and then either wraps the tokens in OauthTokens
 * or throws with the provider's error JSON.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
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
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OauthOpOdMigUtil extends OauthUtil {

    protected static OauthOpOdMigUtil instance = null;
    private static final Logger LOGGER = Logger.getLogger(OauthOpOdMigUtil.class.getName());

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static OauthOpOdMigUtil getInstance() {
        if (instance == null) {
            instance = new OauthOpOdMigUtil();
        }
        return instance;
    }

    /**
     * Builds an HTTP proxy from the configured proxy details, or returns null so callers send
     * requests directly. If both username and password are non-empty, it installs a JVM-wide
     * default Authenticator. Because that Authenticator is process-wide, it also answers
     * challenges for other connections in the JVM, but only those whose requestor type is PROXY. A
     * non-numeric proxyPort makes Integer.parseInt throw, and that exception reaches the token
     * calls.
     */
    private Proxy getProxy() throws Exception {
        HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
        if (proxyMap != null) {
            if (!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty()) {
                LOGGER.log(Level.INFO, "Setting username and password for proxy");
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(proxyMap.get("proxyUsername"), proxyMap.get("proxyPassword").toCharArray());
                    }
                });
            }
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
        }
        return null;
    }

    /**
     * Resolves the proxy on each call and passes it, with a null third argument, to the inherited
     * getValidAccessToken. It returns only the raw access-token string.
     */
    public String getAccessTokenValue(Object credId) throws Exception {
        LOGGER.log(Level.INFO, "Inside getAccessTokenValue...");
        return getValidAccessToken(credId, getProxy(),null).getAccessToken().getValue();
    }

    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
        LOGGER.log(Level.INFO, "Inside obtainTokensFromCode...");

        Proxy proxy = getProxy();
        // The redirect URI must match the one sent in getAuthUri, or the provider rejects the
        // code.
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, OauthUtil.getRedirectUri());
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, codeGrant);

        HTTPRequest req = request.toHTTPRequest();
        if (proxy != null) {
            req.setProxy(proxy);
        }

        // For a POST request, Nimbus returns the form body from getQuery. Appending here therefore
        // sends client_id and client_secret in the body as well as in the Basic header, without
        // URL encoding.
        String queryParams = req.getQuery();
        req.setQuery(queryParams + "&client_id=" + oauthJson.getString("clientid") + "&client_secret=" + oauthJson.getString("clientsecret"));
        HTTPResponse resp = req.send();
        TokenResponse response = TokenResponse.parse(resp);
        // On failure, the thrown message is the provider's error object as JSON, for example
        // {"error":"invalid_grant"}, so callers can inspect it.
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            LOGGER.log(Level.INFO, "Authorization tokens obtained successfully.");
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Mirrors obtainTokensFromCode but uses a refresh-token grant taken from oauthJson through the
     * inherited getRefreshToken. Proxy handling, credential placement and error reporting are the
     * same.
     */
    protected OauthTokens refreshAccessToken(JSONObject oauthJson) throws Exception {
        Proxy proxy = getProxy();
        RefreshToken refreshToken = getRefreshToken(oauthJson);
        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);

        HTTPRequest req = request.toHTTPRequest();
        if (proxy != null) {
            req.setProxy(proxy);
        }

        String queryParams = req.getQuery();
        req.setQuery(queryParams + "&client_id=" + oauthJson.getString("clientid") + "&client_secret=" + oauthJson.getString("clientsecret"));
        HTTPResponse resp = req.send();
        TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            LOGGER.log(Level.INFO, "Authorization tokens refreshed successfully for CredId");
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Builds the authorization URL the user's browser is sent to, asking for response_type=code
     * with the configured client id, redirect URI, scope and a state string serialized from
     * oAuthState.
     */
    @Override
    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params) {
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                new ResponseType(ResponseType.Value.CODE),
                new ClientID(oauthJson.getString("clientid"))).endpointURI(URI.create(oauthJson.getString("authurl"))).redirectionURI(OauthUtil.getRedirectUri()).scope(scope)
                .state(State.parse(oAuthState.toStateString()));

        // Each extra property becomes a single-valued query parameter. Keys and values are cast to
        // String, so a non-String entry throws ClassCastException.
        if(params != null) {
            params.forEach((key, value) -> {
                authRequestBuilder.customParameter((String) key, new String[]{(String) value});
            });
        }

        AuthorizationRequest authzRequest = authRequestBuilder.build();

        URI uri = authzRequest.toURI();
        return uri;
    }
}
