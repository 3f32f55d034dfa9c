/*
 * Adds a mail-specific layer over OauthUtil. It finds the OAuth credential id configured on
 * incoming or outgoing JavaMail and EWS server rows, builds authorization URIs from each
 * credential's stored scope, and hands out access tokens, refreshing and storing them again when
 * they are no longer valid. A lazily created singleton is shared by OauthServlet and the mail
 * code. Storing tokens through this class requires a refresh token.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.nimbusds.oauth2.sdk.Scope;

import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.json.JSONObject;

public class OauthMailUtil extends OauthUtil {
	
	protected static OauthMailUtil instance = null;
	
	private static Logger logger = Logger.getLogger(OauthMailUtil.class.getName());
	
	/**
	 * Lazily created. This static field is separate from the one in OauthOpOdMigUtil, so this
	 * method always returns a plain OauthMailUtil, even after the subclass instance exists.
	 */
	public static OauthMailUtil getInstance() {
		if (instance == null) {
			instance = new OauthMailUtil();
		}
		return instance;
	}
	
	/**
	 * Loads the client JSON for the state's credId and parses its space-separated scope string, so
	 * the authorization request asks for the scopes stored with that credential.
	 */
	public URI getAuthUri(OauthState state, Properties customProperties) throws Exception {
		JSONObject oauthJson = getOauthClientJson(state.getParams().get("credId"));
		String scope = oauthJson.getString("scope");
		return getAuthUri(oauthJson, Scope.parse(scope), state, customProperties);
	}
	
	/**
	 * Returns javamail when an enabled incoming mail server row uses the OAuth auth type,
	 * otherwise ews for such an EWS row, otherwise null. JavaMail is checked first, and any
	 * exception also yields null.
	 */
	public String getEnabledOauthMailType() {
		try {
			// Incoming JavaMail
			Criteria isEnabledCriteria = new Criteria(new Column("IncomingMailServer", "ISENABLED"), true, 0);
			Criteria isOauthCriteria = new Criteria(new Column("IncomingMailServer", "AUTHTYPEID"), MailAuthType.oauthId(), 0);
			DataObject dataObject = MailUtilities.getInstance().getIncomingMailServerDetails().getDataObject("IncomingMailServer", isEnabledCriteria.and(isOauthCriteria));
			
			if (!dataObject.isEmpty()) {
				return "javamail";
			}
			
			// Incoming EWS
			isEnabledCriteria = new Criteria(new Column("IncomingEWSServer", "ISENABLED"), true, 0);
			isOauthCriteria = new Criteria(new Column("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.oauthId(), 0);
			dataObject = MailUtilities.getInstance().getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", isEnabledCriteria.and(isOauthCriteria));
			
			return dataObject.isEmpty() ? null : "ews";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reports whether a token row is stored for the server's credential. The NullPointerException
	 * thrown when no OAuth server row exists becomes false; any other NullPointerException is
	 * rethrown.
	 */
	public boolean tokensExist(boolean isIncoming, String mailType) throws Exception {
		try {
			Row row = getFirstOauthTokenRow(getOauthCredId(isIncoming, mailType));
			return row != null;
		} catch (NullPointerException e) {
			if (e.getMessage().contains("No mail server row configured")) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Keeps only the rows of tableName whose auth type is OAuth and reads the credential id from
	 * the first of them. tokensExist matches on the text of the exception thrown here.
	 */
	private Long getOauthCredId(DataObject dataObject, String tableName, String authTypeColName, String oauthCredIdColName) throws Exception {
		Criteria oauthCriteria = new Criteria(Column.getColumn(tableName, authTypeColName), MailAuthType.oauthId(), 0);
		Row serverRow = dataObject.getDataObject(tableName, oauthCriteria).getRow(tableName);
		if (serverRow == null) {
			throw new NullPointerException("No mail server row configured for oauth found for " + tableName);
		}
		return (Long) serverRow.getLong(oauthCredIdColName);
	}
		
	/**
	 * mailType is compared case-insensitively. Any value other than javamail or ews returns null
	 * without reading server details.
	 */
	public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
		Object credId = null;
		if (isIncoming) {
			if ("javamail".equalsIgnoreCase(mailType)) {
				credId = getOauthCredId(MailUtilities.getInstance().getIncomingMailServerDetails(), "IncomingMailServer", "AUTHTYPEID", "OAUTHCREDENTIALID");
			}
			else if ("ews".equalsIgnoreCase(mailType)) {
				credId = getOauthCredId(MailUtilities.getInstance().getIncomingEWSServerDetails(), "IncomingEWSServer", "AUTHTYPEID", "OAUTHCREDENTIALID");
			}
		}
		else {
			if ("javamail".equalsIgnoreCase(mailType)) {
				credId = getOauthCredId(MailUtilities.getInstance().getOutgoingMailServerDetails(), "OutgoingMailServer", "AUTHTYPEID", "OAUTHCREDENTIALID");
			}
			else if ("ews".equalsIgnoreCase(mailType)) {
				credId = getOauthCredId(MailUtilities.getInstance().getOutgoingEWSServerDetails(), "OutgoingEWSServer", "AUTHTYPEID", "OAUTHCREDENTIALID");
			}
		}
		return credId;
	}

	// Fetch a valid access token, with refresh, for any mail flow.
	public OauthTokens getValidAccessToken(Object credId) throws Exception {
		JSONObject oauthJson = getOauthClientJson(credId);
		// Tokens come from storage. When isAccessTokenValid rejects them, they are refreshed
		// through refreshAccessToken, which a subclass may override, and stored before being
		// returned.
		OauthTokens tokens = getTokens(oauthJson);
		if (!isAccessTokenValid(tokens)) { // Access token might have expired
			logger.log(Level.INFO, "Access Token has expired. Initiating Refresh Access Token");
			tokens = refreshAccessToken(oauthJson);
			storeTokens(oauthJson, tokens, true);
		}
		return tokens;
	}

	public void setHeader(ExchangeService service, Object credId) throws Exception {
		OauthTokens tokens = getValidAccessToken(credId);
		// Puts an Authorization header on the service, replacing any earlier one, built from a
		// token that was refreshed first if needed.
		service.getHttpHeaders().put("Authorization", tokens.getAccessToken().toAuthorizationHeader());
	}

	public String getAccessTokenValue(Object credId) throws Exception {
		return getValidAccessToken(credId).getAccessToken().getValue();
	}
	
	// Ensures refresh token is non-null - throws NullPointerException if refresh token is null
	public void storeTokens(JSONObject oauthJson, OauthTokens tokens) throws Exception {
		// A missing token object and a token with a null value both count as absent. OauthServlet
		// matches this message text to show a localized error.
		if (tokens.getRefreshToken() == null || tokens.getRefreshToken().getValue() == null) {
			throw new NullPointerException("Refresh Token Not Found!");
		}
		// Delegates to the three-argument OauthUtil.storeTokens with true. This is the same call
		// the refresh path in getValidAccessToken makes, but without this refresh-token check.
		super.storeTokens(oauthJson, tokens, true);
	}
}
