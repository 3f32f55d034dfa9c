/*
 * Serves the integration-key entity of the v3 API on top of the cached entity handler, adding
 * owner checks, a password-gated "decrypt" operation and an owner "reassign" operation.
 * handleOperation handles these two convenience operations itself and passes every other operation
 * to the parent. Before returning a decrypted key it calls validateUser, which re-checks the
 * caller's login password according to the session's authentication type: a local password hash,
 * domain authentication, or an LDAP simple bind. Reassignment checks each key's current owner,
 * writes the new owner, then records audit history and a system log per key and sends one
 * notification.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationKeyEntityHandler extends CachedEntityHandler {
	
	private static Logger logger = Logger.getLogger(IntegrationKeyEntityHandler.class.getName());
	
	public IntegrationKeyEntityHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Asset-only builds reject this entity outright with error 4007, before the parent's license
	 * checks run.
	 */
	@Override
	protected void checkLicenseRestrictions(APIRequest apiRequest) throws SDPAPIException {
		if(MDHSettings.getInstance().isAssetBuild()) {
			throw new SDPAPIException(4007);
		}
		super.checkLicenseRestrictions(apiRequest);
	}
	
	/**
	 * Only the key's owner may update a single key or delete one. For a non-bulk update the owner
	 * is read fresh through get(entityId), while for delete it comes from the supplied bean
	 * object. Bulk updates and all other operations skip the owner test and go straight to the
	 * parent's checks. For example, user 5 updating a key whose owned_by id is 7 gets false.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isBulkOperation()) {
			JSONObject integKeyObj = get(apiRequest.entityId);
			// equals boxes the owner's long id to a Long, so this compares values rather than
			// references.
			if(!apiRequest.userId.equals(integKeyObj.getJSONObject("owned_by").getLong("id"))) {
				return false;
			}
		} else if (apiRequest.operation.equals(EntityOperation.DELETE) ) {
			if(!apiRequest.userId.equals(eob.getJSONObject("owned_by").getLong("id"))) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		JSONObject responseObj = null;
		// "decrypt" returns the full key record with its stored key replaced by the decrypted
		// value, but only after login_password passes validateUser; a failed check raises error
		// 4001 naming login_password.
		if("decrypt".equals(apiRequest.convenienceOperationName)) {
			JSONObject inputDataJSON = apiRequest.inputData.getInputJSON();	
			if(validateUser(inputDataJSON.getString("login_password"))) {
				responseObj = get(apiRequest.entityId);
				responseObj.put("key", CryptoUtil.decrypt(responseObj.getString("key")));
			} else {
				throw new SDPAPIException(4001, "login_password");
			}
		} else if("reassign".equals(apiRequest.convenienceOperationName)) {
			// Every requested id is checked before anything is written: a missing key aborts with
			// 4001 and a key the caller doesn't own aborts with 4002, so no ownership changes
			// unless all keys pass.
			JSONObject integKeyObj = null;
			Long[] entityIDs = apiRequest.inputData.getEntityIDs();
			for(Long entityID : entityIDs) {
				integKeyObj = get(entityID);
				if(integKeyObj == null) {
					throw new SDPAPIException(4001);
				}
				if(!apiRequest.userId.equals(integKeyObj.getJSONObject("owned_by").getLong("id"))) {
					throw new SDPAPIException(4002);
				}
			}
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			JSONObject ownedByObj = inputData.getJSONObject("owned_by");
			// optLong yields 0 when owned_by has no id, so input such as {"owned_by":{}} arrives
			// here as 0 and is rejected.
			Long ownedBy = ownedByObj.optLong("id");
			if(ownedBy == 0) {
				throw new SDPAPIException(4001, "owned_by");
			}
			// The new owner must differ from the caller and must hold the SDAdmin role. Caller 5
			// reassigning to user 5 fails, as does reassigning to a user without that role.
			if(apiRequest.userId.equals(ownedBy) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",ownedBy)) {
				throw new SDPAPIException(4001, "owned_by");
			}
			
			IntegrationKeyUtil.getInstance().updateOwnership(ownedBy, entityIDs);
			
			String comments = inputData.optString("comments");
			ArrayList<FieldDiff> fieldDiffArrayList = null;
			HashMap<String, Object> paramMap = null;
			// Each key gets its own audit entry, recording the TECHNICIANID change from the caller
			// to the new owner, and a system-log line built from the key's name, which is re-read
			// after the ownership update.
			for(Long id : entityIDs) {
				fieldDiffArrayList = new ArrayList<>();
				fieldDiffArrayList.add(new FieldDiff("TECHNICIANID",apiRequest.userId,ownedBy));
				paramMap = new HashMap<>();
				paramMap.put("module", apiRequest.entity.getName());
				paramMap.put("entityId", id);
				paramMap.put("operation", "edit");
				paramMap.put("comment", comments);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
				integKeyObj = get(id);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration key",
						"\""+ServiceDeskUtil.getInstance().getUserName(apiRequest.userId)+" has reassigned the integration key [ \""+integKeyObj.getString("name")+"\" ] to \""+ServiceDeskUtil.getInstance().getUserName(ownedBy)+"\".", "", 2, 2);
			}
			// One notification covers the whole batch and carries only its first id.
			IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("reassign", entityIDs[0], ownedBy);
		} else {
			return super.handleOperation(apiRequest);
		}

		// Only the two convenience operations reach this point. Reassign leaves responseObj null,
		// so its response carries just the operation name and messages.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
		if (responseObj != null) {
			er.setData(responseObj);
		}
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
	
	/**
	 * Sessions marked as SAML or SSO logins return true without checking the password. Otherwise
	 * the password is RSA-decrypted and checked according to USER_AUTHENTICATED_TYPE, and a
	 * missing or unmatched type returns false.
	 */
	private boolean validateUser(String userPassword) throws Exception {
		logger.log(Level.INFO,"Inside of validateUser Method ::: ");
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		HttpSession reqSession = request.getSession(false);
		boolean isSAMLAuth = reqSession.getAttribute("saml") == null ? false:Boolean.valueOf(reqSession.getAttribute("saml").toString());
		boolean isSSOAuth = reqSession.getAttribute("sso_Login_Status") == null ? false:Boolean.valueOf(reqSession.getAttribute("sso_Login_Status").toString());
		if(isSAMLAuth || isSSOAuth) {
			return true;
		}
		else {
			String authType = (String) request.getSession().getAttribute("USER_AUTHENTICATED_TYPE");
			logger.log(Level.INFO,"authType ::: "+authType);
			if(authType != null){
				String loginName = ServiceDeskUtil.getInstance().getLoginName();
				 userPassword = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(userPassword);
				String domainName = (String) request.getSession().getAttribute("USER_LOGGED_IN_DOMAIN");
				// The "-" default is used for both the local account lookup and the LDAP query
				// below.
				if(domainName==null){
					domainName="-";
				}
				logger.log(Level.INFO,"domainName ::: "+domainName);
				if("LOCAL_AUTH".equals(authType)){
					// The typed password is hashed with the stored salt and algorithm and compared
					// with the stored hash; a mismatch falls through to the final false.
					DataObject passwordDO = AuthDBUtil.getAccountPasswordDO(ServiceDeskUtil.getInstance().getLoginName(), ServiceDeskUtil.getInstance().getServiceName(), domainName);
					Row passwordRow = passwordDO.getFirstRow("currentPass");
					String pwdFromDB = (String) passwordRow.get("PASSWORD");
					String salt = (String) passwordRow.get("SALT");
					String algorithm = (String) passwordRow.get("ALGORITHM");
					String encPassword = AuthUtil.getEncryptedPassword(userPassword, salt, algorithm);
					if(pwdFromDB.equals(encPassword)){
						return true;
					}
				}
				else if("AD_AUTH".equals(authType)){
					JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
					// Domain authentication is handed to the native handler along with this
					// domain's details. Only an IsAuthenticated value of exactly "true" counts, so
					// a missing property yields false.
					Properties statusProp = ADSNativeHandler.DomainUserADAuth(null,new JSONArray().put(domainDetails),loginName,userPassword,null);
					boolean result = "true".equals(statusProp.getProperty("IsAuthenticated")) ? true : false;
					return result;
				}
				else if("LDAP_AUTH".equals(authType)){
					// An empty password would make the simple bind anonymous and succeed
					if(userPassword == null || userPassword.isEmpty()){
						return false;
					}
					try {
						// Looks up the user's DN and LDAP server by joining the login row to the
						// user row and then to its LDAP adapter, filtered on login name and
						// domain. Because the joins are inner joins, a user without an adapter
						// produces no LDAPAdapter rows.
						SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
				        sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
				        sql.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
				        sql.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
				        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				        sql.addSelectColumn(Column.getColumn("SDUser", "LDAP_ID"));
				        sql.addSelectColumn(Column.getColumn("SDUser", "USER_DN"));
				        sql.addSelectColumn(Column.getColumn("LDAPAdapter", "LDAP_ID"));
						sql.addSelectColumn(Column.getColumn("LDAPAdapter", "INITIAL_CONTEXT_FACTORY"));
				        sql.addSelectColumn(Column.getColumn("LDAPAdapter", "DOMAINCONTROLLER"));
						sql.addJoin(new Join("AaaLogin", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
				        sql.addJoin(new Join("SDUser", "LDAPAdapter", new String[] {"LDAP_ID"}, new String[] {"LDAP_ID"}, Join.INNER_JOIN));
						Criteria cri = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
				        cri = cri.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
						sql.setCriteria(cri);
						DataObject dObject = DataAccessUtil.getInstance().get(sql);
						if(!dObject.containsTable("LDAPAdapter")){
							return false;
						}
						// Creating the InitialLdapContext performs a simple bind as the user's DN
						// with the typed password, and a successful bind is closed at once. A
						// wrong password or any query or connection failure throws, and the catch
						// turns that into false.
						Hashtable<String, Object> env = new Hashtable<String, Object>();
						Row ldapRow = dObject.getFirstRow("LDAPAdapter");
						String factoryName = ldapRow.getString("INITIAL_CONTEXT_FACTORY");
						if(factoryName == null){
							factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
						}
						env.put(Context.INITIAL_CONTEXT_FACTORY,factoryName);
						env.put(javax.naming.Context.SECURITY_AUTHENTICATION,"simple");
						env.put(Context.PROVIDER_URL, ldapRow.getString("DOMAINCONTROLLER"));
						env.put(Context.SECURITY_PRINCIPAL,dObject.getFirstRow("SDUser").getString("USER_DN"));
						env.put(Context.SECURITY_CREDENTIALS,userPassword);
						LdapContext ctx = new InitialLdapContext(env, null);
						ctx.close();
						return true;

					}
					catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Passes straight through to the parent's cache lookup.
	 */
	@Override
	public DataObject getFromCache() throws Exception {
		return super.getFromCache();
	}
}
