/*
 * Answers the DRE connection framework's questions about the host deployment: its domain, the
 * logged-in user, display names, how data is encrypted, which client script and key to load, how
 * to send the CSRF token, and whether a user may perform a connection action. Most methods are
 * single calls to the ServiceDeskUtil, SecurityUtil or SDPAPIUtil singletons. The only instance
 * field is the helpdesk-scoped cache wrapper, which getCacheInstance hands out. isValidUser alone
 * combines checks, pairing an ownership test with a database lookup.
 */
package com.calvodex.deluge.connection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;
import com.zoho.dre.onpremise.opinterface.OnPremiseDREConnectionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DREConnectionsInterfaceImpl implements OnPremiseDREConnectionInterface {

    /**
     * Each interface instance holds its own cache wrapper; all of them share the same
     * helpdesk-scoped external cache.
     */
    private DRERedisAuthorizationCache dreAuthorizationCache = new DREAuthorizationCacheImpl();
    private static final Logger LOGGER = Logger.getLogger(DREConnectionsInterfaceImpl.class.getName());
    @Override
    public Long getOnpremiseSpace() {
        return 12345L;
    }

    @Override
    public String getOnpremiseDomainName() throws Exception {
        // Joins the scheme and web URL with "://".
        return ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
    }

    @Override
    public Long getOnpremiseCurrentUserZuId() throws Exception {
        // Answers with the user ID taken from the logged-in credentials.
        return ServiceDeskUtil.getInstance().getLoggedInUserCredentials().getUserId();
    }

    @Override
    public String getUserDisplayName(Long zuId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserName(zuId);
    }

    @Override
    public String encrypt(String data) throws Exception {
        // Uses the same SDPAPIUtil routine as sensitiveDataEncrypt and the cache's redisEncrypt,
        // so all three produce output in one format.
        return SDPAPIUtil.encrypt(data);
    }

    @Override
    public String decrypt(String data) throws Exception {

        return  SDPAPIUtil.decrypt(data);
    }

    @Override
    public JSONObject getDependencies(HttpServletRequest request) {
        // The same nonce is sent both inside encryptionDependency and as the top-level "nonce".
        String sdpNonce = SecurityUtil.getInstance().getCSPNonce(request);

        JSONObject dependencies = new JSONObject();

        dependencies.put("titleImage", "/favicon.ico");

        JSONObject securityFile = new JSONObject();
        securityFile.put("encryptionMethod", "encryptDreConnAuthenticationData");
        securityFile.put("encryptionJsUrl", "/scripts/dre_connections.js");
        // The client gets the script URL, the function name inside it and this public key
        // together, along with the CSP nonce taken from the request.
        securityFile.put("encryptionKey",  SecurityUtil.getInstance().getPublicKey());
        securityFile.put("sdpNonce", sdpNonce);

        dependencies.put("encryptionDependency", securityFile);
        dependencies.put("maskSensitiveData", true);
        dependencies.put("nonce", sdpNonce);

        return dependencies;
    }

    @Override
    public String sensitiveDataEncrypt(String value) {
        return  SDPAPIUtil.encrypt(value);
    }

    /**
     * Expects a JSON string with "encryptedvalue", "key" and "iv"; a missing field makes getString
     * throw a JSONException.
     */
    @Override
    public String sensitiveDataDecrypt(String value) {
        // Unlike sensitiveDataEncrypt, this reverses an AES payload whose key and iv travel with
        // it, not an SDPAPIUtil ciphertext.
        JSONObject jsonData = new JSONObject(value);
        value = SecurityUtil.getInstance().decryptAES(jsonData.getString("encryptedvalue"), jsonData.getString("key"), jsonData.getString("iv"));

        return  value;
    }

    @Override
    public boolean networkEncryptionNeeded() {
        // Fixed to true, as is dbEncryptionNeeded, so both answers are the same for every call.
        return true;
    }

    @Override
    public JSONObject getCSRFTokenHandler(HttpServletRequest request) {
        JSONObject csrfParams = new JSONObject();
        // Stored as the string "true", not as a boolean.
        csrfParams.put("enable", "true");
        csrfParams.put("key", "X-ZCSRF-TOKEN");
        // Sent under the X-ZCSRF-TOKEN key as a single "name=value" string.
        csrfParams.put("value",SecurityUtil.getInstance().getCSRFParamName(request) + "=" + SecurityUtil.getInstance().getCSRFParamValue(request));

        JSONObject csrf = new JSONObject();
        csrf.put("csrfTokenHandler", csrfParams);

        return csrf;
    }

    @Override
    public boolean dbEncryptionNeeded() {
        return true;
    }
    @Override
    public JSONObject isValidUser(String accountResourceID, String action, JSONObject connDetails) {
        // Starts as allowed, so any action outside the owner-only list passes with no check at
        // all.
        boolean isValidUser = true;
        String errorMgs = null;
        try {
            // Only these actions are limited to the user who created the connection or connector.
            ArrayList<String> getOperations = new ArrayList<>(Arrays.asList("editConnector", "deleteConnector", "editConnection", "deleteConnection"));
            if (getOperations.contains(action)) {
                // Long.equals receives the autoboxed createdBy, so user 5 against createdBy 5
                // passes and user 6 fails; a missing createdBy throws and ends in the catch.
                if(!ServiceDeskUtil.getInstance().getUserId().equals(connDetails.getLong("createdBy"))) {
                    isValidUser = false;
                }
            } if(isValidUser && action.equals("deleteConnection")) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("CWConnectionMapping"));
                sql.addSelectColumn(new Column("CWConnectionMapping", "CWConnectionMappingID"));
                // Looks up CWConnectionMapping rows whose ConnectionID equals the connection's id.
                sql.setCriteria(new Criteria(Column.getColumn("CWConnectionMapping", "ConnectionID"), Long.valueOf(connDetails.getLong("id")), QueryConstants.EQUAL, false));
                DataObject cw_connection = DataAccessUtil.getInstance().get(sql);
                // Any matching row blocks the delete; for example, connection 42 with one mapping
                // row yields isValidUser false plus the localized error.
                if(!cw_connection.isEmpty()) {
                    // This is the only path that adds custom_error to the response.
                    errorMgs = SDPAPIUtil.getI18NString("dre.connections.cannot.delete");
                    isValidUser = false;
                }
            }
        } catch (Exception e) {
            // Any failure, including a null action or a missing JSON field, denies the action
            // without setting custom_error.
            LOGGER.log(Level.SEVERE, "Issue occured during user validation for Connection operation {0} -> {1}", new Object[]{action,e});
            isValidUser = false;
        }
        JSONObject response = new JSONObject();
        response.put("isValidUser", isValidUser);
        if (errorMgs != null) {
        	response.put("custom_error", errorMgs);
        }
        return response;
    }

    @Override
    public String getOnpremiseServiceName(){
        return "SDPOnPremise";
    }
    @Override
    public DRERedisAuthorizationCache  getCacheInstance(){
        // Returns the same wrapper on every call for this instance.
        return dreAuthorizationCache;
    }

}
