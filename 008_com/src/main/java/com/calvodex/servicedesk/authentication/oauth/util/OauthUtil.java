/*
 * Runs the OAuth authorization-code flow against a provider described by a stored credential, and
 * keeps the resulting tokens in the OauthToken table. A caller builds a client JSON with
 * getOauthClientJson, sends the user to getAuthUri, checks the callback with parseCodeResponse,
 * exchanges the code in obtainTokensFromCode and saves the result with storeTokens. Later reads go
 * through getTokens, with isAccessTokenValid and refreshAccessToken handling expiry. All requests
 * share the static redirectUri, set once when the class loads, and the credential and token tables
 * are read whole and cached under fixed keys.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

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

public class OauthUtil {
    private static Logger logger = Logger.getLogger(OauthUtil.class.getName());
    /**
     * Used by the auth request, the callback parse and the code grant, so all three see the same
     * value. It stays null if setRedirectUri fails on first load.
     */
    private static URI redirectUri;
    private static OauthUtil instance = null;

    static {
        // Runs once at class load, so a later change of scheme or host is picked up only if
        // setRedirectUri is called again.
        setRedirectUri();
    }

    OauthUtil() {
    }

    /**
     * Creates the single instance on first call; the constructor is package-private, so other
     * packages reach the object only through here.
     */
    public static OauthUtil getInstance() {
        if(instance == null){
            instance = new OauthUtil();
        }
        return instance;
    }

    public static URI getRedirectUri() {
        return redirectUri;
    }

    public static void setRedirectUri() {
        try {
            String protocol = ServiceDeskUtil.getInstance().getScheme();
            String host = ServiceDeskUtil.getInstance().getSDWebUrl();
            OauthUtil.redirectUri = URI.create(protocol + "://" + host + "/servlet/OauthServlet");
        } catch (Exception exp) {
            // The exception's details are not logged, and redirectUri keeps its previous value.
            logger.log(Level.SEVERE, "Exception while setting Host in OauthUtil!");
        }
    }

    /**
     * Builds the provider's authorization URL for a code response delivered by form post to
     * redirectUri. The state string comes from oAuthState so that parseCodeResponse can compare it
     * later; oauthJson must carry clientid and authurl.
     */
    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params) {
        final AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
                .endpointURI(URI.create(oauthJson.getString("authurl")))
                .responseMode(ResponseMode.FORM_POST)
                .redirectionURI(redirectUri)
                .scope(scope)
                .state(State.parse(oAuthState.toStateString()));
        if(params != null) {
            // Each extra property becomes a request parameter; keys and values must be Strings or
            // the cast throws ClassCastException.
            params.forEach((key, value) -> authRequestBuilder.customParameter((String) key, (String) value));
        }
        AuthorizationRequest authorizationRequest = authRequestBuilder.build();
        URI uri = authorizationRequest.toURI();
        logger.log(Level.FINE,"The generated Auth URI is " + uri);
        return uri;
    }

    /**
     * Returns the code only for a success response whose state equals oAuthState's string, and
     * throws otherwise. An error response is thrown with its error object as JSON text.
     */
    public AuthorizationCode parseCodeResponse(Map<String, String[]> parameterMap, OauthState oAuthState) throws Exception {
        // The servlet-style map holds String arrays while the SDK parser takes lists, so each
        // array is wrapped as a list.
        Map<String, List<String>> params = parameterMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue())));
        // redirectUri is passed as the base URI against which the response is parsed.
        AuthorizationResponse authResponse = AuthorizationResponse.parse(redirectUri, params);
        if (authResponse.indicatesSuccess()) {
            AuthorizationSuccessResponse successResponse = (AuthorizationSuccessResponse) authResponse;
            // A different state means the callback does not belong to this request, so no code is
            // handed out.
            if (successResponse.getState().getValue().equals(oAuthState.toStateString())) {
                logger.log(Level.INFO, "Authorization code obtained successfully");
                return successResponse.getAuthorizationCode();
            } else {
                throw new Exception("Unexpected state value!");
            }
        } else {
            AuthorizationErrorResponse errorResponse = (AuthorizationErrorResponse) authResponse;
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Exchanges the code at tokenurl, sending clientid and clientsecret as HTTP Basic credentials,
     * and wraps the issued tokens in OauthTokens, which computes the expiry from the current time.
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
        // The code grant carries the same redirectUri that getAuthUri put in the authorization
        // request.
        final AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, redirectUri);
        final ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        final TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, codeGrant);
        // Blocking network call to the token endpoint; I/O failures propagate to the caller as
        // exceptions.
        final HTTPResponse resp = request.toHTTPRequest().send();
        final TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Reads the stored tokens for the JSON's credentialid. It throws NullPointerException when no
     * OauthToken row exists, and getLong throws when the key is missing.
     */
    public OauthTokens getTokens(JSONObject oauthJson) throws Exception {
        final Long credId = oauthJson.getLong("credentialid");
        return getFirstTokens(credId);
    }

    /**
     * With overwrite true the credential's existing row is updated if there is one; with false a
     * new row is always inserted.
     */
    public void storeTokens(JSONObject oauthJson, OauthTokens tokens, boolean overwrite) throws Exception {
        final Long credId = oauthJson.getLong("credentialid");
        storeTokens(tokens, credId, overwrite);
    }

    /**
     * A null tokens object or a missing access token throws instead of returning false.
     */
    public boolean isAccessTokenValid(OauthTokens tokens) throws Exception{
        if(tokens != null && tokens.getAccessToken() != null){
            // For tokens built from a provider response the expiry is ten minutes before the real
            // one. With a lifetime of 3600 seconds, this turns false after 3000 seconds, leaving
            // time to refresh.
            return System.currentTimeMillis() < tokens.getAccessTokenExpiry();
        }else {
            throw new Exception("Access Token Not found!");
        }
    }

    /**
     * Throws when the stored row has no refresh token.
     */
    public RefreshToken getRefreshToken(JSONObject oauthJson) throws Exception{
        OauthTokens tokens = getTokens(oauthJson);
        if(tokens != null) {
            final RefreshToken refreshToken = tokens.getRefreshToken();
            if (refreshToken != null) {
                return refreshToken;
            } else {
                throw new Exception("Refresh Token Not found!");
            }
        }else {
            throw new Exception("Access Token Not found!");
        }
    }

    /**
     * Uses the stored refresh token to get new tokens from tokenurl. It does not save them; the
     * caller stores them with storeTokens, where a response without a refresh token keeps the old
     * one only when an existing row is updated.
     */
    protected OauthTokens refreshAccessToken(JSONObject oauthJson) throws Exception {
        final RefreshToken refreshToken = getRefreshToken(oauthJson);
        final AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
        final ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        final TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);
        final TokenResponse response = TokenResponse.parse(request.toHTTPRequest().send());
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId " + oauthJson.get("credentialid") + ". RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Loads the whole OauthCredential table once and caches it under a fixed key, listing the
     * table name with the entry. Later calls reuse the cached object while it stays in the cache.
     */
    public DataObject getOauthCredentialDO() throws Exception {
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("MAIL_OAUTH_CREDENTIAL_DO");
        if (dataObject == null) {
            dataObject = DataAccessUtil.getInstance().get("OauthCredential", (Criteria) null);
            CacheUtil.addToCache("MAIL_OAUTH_CREDENTIAL_DO", dataObject, Collections.singletonList("OauthCredential"));
        }
        return dataObject;
    }

    /**
     * Same caching pattern for OauthToken. storeTokens writes through ResourcesUtil and reads the
     * database directly, not through this cached object.
     */
    public DataObject getOauthTokenDO() throws Exception {
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("MAIL_OAUTH_TOKEN_DO");
        if (dataObject == null) {
            dataObject = DataAccessUtil.getInstance().get("OauthToken", (Criteria) null);
            CacheUtil.addToCache("MAIL_OAUTH_TOKEN_DO", dataObject, Collections.singletonList("OauthToken"));
        }
        return dataObject;
    }

    /**
     * Picks one credential row from the cached table by CREDENTIALID; the callers treat a null
     * result as no match.
     */
    public Row getOauthCredentialRow(Object credId) throws Exception{
        final DataObject dataObject = getOauthCredentialDO();
        final Criteria credIdCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, 0);
        return dataObject.getRow("OauthCredential", credIdCriteria);
    }

    /**
     * Looks up a token row by CREDENTIALID in the cached table. getRow yields a single Row, so
     * only one row is used even if several share the id.
     */
    protected Row getFirstOauthTokenRow(Object credId) throws Exception{
        final DataObject dataObject = getOauthTokenDO();
        final Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, 0);
        return dataObject.getRow("OauthToken", credIdCriteria);
    }

    /**
     * Turns a credential row into the JSON keys that the other methods read: credentialid,
     * clientid, clientsecret, authurl, tokenurl and scope. Throws NullPointerException naming the
     * id when no row exists.
     */
    public JSONObject getOauthClientJson(Object credId) throws Exception {
        Row row = getOauthCredentialRow(credId);
        if (row == null) {
            throw new NullPointerException("No oauth row found for " + credId);
        }

        JSONObject oauthJson = new JSONObject();
        oauthJson.put("credentialid", (Long) row.getLong("CREDENTIALID"));
        oauthJson.put("clientid", (String) row.getString("CLIENTID"));
        oauthJson.put("clientsecret", (String) row.getString("CLIENTSECRET"));
        oauthJson.put("authurl", (String) row.getString("AUTHURL"));
        oauthJson.put("tokenurl", (String) row.getString("TOKENURL"));
        oauthJson.put("scope", (String) row.getString("SCOPE"));

        return oauthJson;
    }

    private OauthTokens getFirstTokens(Object credId) throws Exception {
        Row row = getFirstOauthTokenRow(credId);
        if (row == null) {
            throw new NullPointerException("No oauth row found for " + credId);
        }

        final AccessToken accessToken = new BearerAccessToken(row.getString("ACCESSTOKEN"));
        // A null REFRESHTOKEN column gives a null refresh token, which getRefreshToken turns into
        // an exception.
        final RefreshToken refreshToken = row.getString("REFRESHTOKEN") != null ? new RefreshToken(row.getString("REFRESHTOKEN")) : null;
        // The stored expiry is used as is, so the safety margin applied when the tokens were
        // issued carries over.
        final Long accessTokenExpiry = (Long) row.getLong("ACCESSTOKENEXPIRY");
        return new OauthTokens(accessToken, refreshToken, accessTokenExpiry);
    }

    /**
     * Writes the tokens either by updating the credential's existing row or by adding a new one.
     */
    private void storeTokens(OauthTokens tokens, Long credId, boolean overwrite) throws Exception {
        logger.log(Level.INFO, "Storing Oauth Tokens for CredId: " + credId);
        Row row = null;
        DataObject oldDO = null;
        final DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;

        if (overwrite) {
            final Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, 0);
            // Queries the database directly rather than the cached token table, so the row found
            // reflects the current data.
            oldDO = DataAccessUtil.getInstance().get("OauthToken", credIdCriteria);
            row = oldDO.getRow("OauthToken");
            // When no row is found, an insert follows even though overwrite was set.
            exists = row != null;
        }

        if(!exists) {
            row = new Row("OauthToken");
        }

        row.set("CREDENTIALID", credId);
        row.set("ACCESSTOKEN", tokens.getAccessToken().getValue());
        row.set("ACCESSTOKENEXPIRY", tokens.getAccessTokenExpiry());
        // On an update, leaving REFRESHTOKEN unset keeps the stored value; on a new row the column
        // is simply not set.
        if(tokens.getRefreshToken() != null && tokens.getRefreshToken().getValue() != null) {
            row.set("REFRESHTOKEN", tokens.getRefreshToken().getValue());
        }else{
            logger.log(Level.WARNING,"Refresh Token Not found, retaining the old value (if any)");
        }

        // Only true when overwrite was requested and a row was found.
        if (exists) {
            oldDO.updateRow(row);
            ResourcesUtil.getInstance().update(oldDO);
            logger.log(Level.WARNING, "Updating entry " + row.get("ID") + " for credId " + credId);
        } else {
            newDO.addRow(row);
            ResourcesUtil.getInstance().add(newDO);
            logger.log(Level.WARNING, "Adding new entry for credId " + credId);
        }
    }

}
