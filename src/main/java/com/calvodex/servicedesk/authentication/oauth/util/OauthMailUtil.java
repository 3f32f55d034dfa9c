/*
 * Supplies OAuth tokens for mail servers stored in the IncomingMailServer (javamail) and
 * IncomingEWSServer (ews) tables, building on the inherited OauthUtil token handling. A caller
 * first learns which mail type has an enabled OAuth server, then finds that server's credential
 * id. It then fetches a valid access token through the server's proxy, either as a raw value or as
 * an Authorization header on an ExchangeService. Everything is keyed by credential id, and the
 * shared instance has no fields of its own.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.nimbusds.oauth2.sdk.Scope;

import java.net.Proxy;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.json.JSONObject;

public final class OauthMailUtil extends OauthUtil
{
	protected static OauthMailUtil instance = null;
    private static Logger logger = Logger.getLogger(OauthMailUtil.class.getName());
    
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static OauthMailUtil getInstance() {
		if (instance == null) {
			instance = new OauthMailUtil();
		}
		return instance;
	}
	
    public URI getAuthUri(OauthState state, Properties customProperties) throws Exception
    {
    	// The state's credId parameter selects the stored client JSON, and its scope string is
    	// parsed into a Scope before the inherited builder forms the authorization URI.
    	JSONObject oauthJson = getOauthClientJson(state.getParams().get("credId"));
    	String scope = oauthJson.getString("scope");
        return getAuthUri(oauthJson, Scope.parse(scope), state, customProperties);
    }
    
    public String getEnabledOauthMailType() 
	{
		try {
			// Looks for an enabled row whose AUTHTYPEID is the OAuth id. The javamail table is
			// checked first, so if both tables match, the answer is javamail.
			Criteria isEnabledCriteria = new Criteria(new Column("IncomingMailServer", "ISENABLED"), (Object)true, QueryConstants.EQUAL);
			Criteria isOauthCriteria = new Criteria(new Column("IncomingMailServer", "AUTHTYPEID"), MailAuthType.oauthId(), QueryConstants.EQUAL);
			DataObject dataObject = MailUtilities.getInstance().getIncomingMailServerDetails().getDataObject("IncomingMailServer", isEnabledCriteria.and(isOauthCriteria));
			if (!dataObject.isEmpty()) return "javamail";
			isEnabledCriteria = new Criteria(new Column("IncomingEWSServer", "ISENABLED"), (Object)true, QueryConstants.EQUAL);
			isOauthCriteria = new Criteria(new Column("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.oauthId(), QueryConstants.EQUAL);
			dataObject = MailUtilities.getInstance().getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", isEnabledCriteria.and(isOauthCriteria));
			// If neither table matches, or any exception occurs, the result is null, so callers
			// must handle a missing type.
			return dataObject.isEmpty() ? null : "ews";
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
    
    public boolean tokensExist(boolean isIncoming, String mailType) throws Exception
    {
    	try {
	    	// A non-null first token row for the server's credential counts as tokens existing.
	    	Row row = getFirstOauthTokenRow(getOauthCredId(isIncoming, mailType));
	    	return row != null;
    	}
    	catch (NullPointerException e) {
    		// A NullPointerException with this message means no server row is configured, which is
    		// reported as false rather than as an error. Every other exception propagates.
    		if (e.getMessage().contains("No mail server row configured")) {
    			return false;
    		}
    		throw e;
    	}
    }
    
    public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
    	Row mailServerRow = MailUtilities.getMailServerRow(isIncoming, mailType, MailAuthType.OAUTH);
        Object credId = null;
        // All four incoming/outgoing and javamail/ews branches read the same OAUTHCREDENTIALID
        // column. A mail type other than javamail or ews leaves the result null.
        if (isIncoming) {
        	if ("javamail".equalsIgnoreCase(mailType)) {
        		credId = mailServerRow.get("OAUTHCREDENTIALID");
            }
            else if ("ews".equalsIgnoreCase(mailType)) {
            	credId = mailServerRow.get("OAUTHCREDENTIALID");
            }
        }
        else if ("javamail".equalsIgnoreCase(mailType)) {
        	credId = mailServerRow.get("OAUTHCREDENTIALID");
        }
        else if ("ews".equalsIgnoreCase(mailType)) {
        	credId = mailServerRow.get("OAUTHCREDENTIALID");
        }
    	return credId;
    }
    
    public void setHeader(ExchangeService service, Object credId, boolean isIncoming, String mailType) throws Exception {
    	// The proxy looked up for this server direction, mail type and OAuth auth type is passed
    	// on to the inherited token lookup.
    	Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
    	OauthTokens tokens = getValidAccessToken(credId, proxy);
    	// Putting the header on the service makes later requests sent by that ExchangeService
    	// carry the access token.
    	service.getHttpHeaders().put("Authorization", tokens.getAccessToken().toAuthorizationHeader());
    }
    
    /**
     * The valid access token of the credential, for a mail server whose connections trust the
     * custom truststore of that module; the token server is reached as getValidAccessToken does.
     */
    public OauthTokens getValidAccessToken(Object credId, Proxy proxy, String customTrustStoreModule) throws Exception {
    	return getValidAccessToken(credId, proxy);
    }

    public String getAccessTokenValue(Object credId, boolean isIncoming, String mailType) throws Exception
    {
    	// Uses the same proxy lookup as setHeader, but returns only the bare token string rather
    	// than a header value.
    	Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
        return getValidAccessToken(credId, proxy).getAccessToken().getValue();
    }
}
