package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Template cache whose keys carry the account, user or caller context, so cached templates are
 * kept apart per account.
 */
public class MSPRequestTemplateCacheUtil extends RequestTemplateCacheUtil {

	private static Logger logger = Logger.getLogger(MSPRequestTemplateCacheUtil.class.getName());

	private static MSPRequestTemplateCacheUtil mspRequestTemplateCacheUtil = null;
	private static Map<String, String> keys = new ConcurrentHashMap<String, String>();
	static {
		// Runs once at class load and adds to the inherited templatesTable.
		templatesTable.add("RequestTemplate_Fields");
		templatesTable.add("ServiceTempAccMapping"); // Changing service template based on account id
	}

	public static synchronized MSPRequestTemplateCacheUtil getInstance() {
		if (mspRequestTemplateCacheUtil == null) {
			mspRequestTemplateCacheUtil = new MSPRequestTemplateCacheUtil();
		}

		return mspRequestTemplateCacheUtil;
	}

	/**
	 * Examples for key "X": account "12" gives "X_12", with BR "X_12_ForBR". Account "0" for user
	 * 7 gives "X_0_7". Any exception is logged, and the key built so far is returned.
	 */
	public String getModifiedKey(String key) {
		if (ServiceDeskUtil.isSCPLicense()) { // SCP customers no multi-tenant
			return key;
		}
		try { // Changing modified key based on account id
			if (MSPServiceCatalogUtil.getInstance().isFromRequestCustomMenu()
			    || ServiceDeskUtil.getInstance().isSystemUserInAPI()) { // No I18N
				return getAllTemplatesModifiedKey(key);
			}
			// Key to find whether the account-id or site--id for API.
			HashMap resources = MSPThreadLocal.get();
			// HelpdeskConfig users get the all-accounts key only when the thread-local map marks a
			// help-desk, catalog-list or PM-task context.
			if (ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && resources != null && resources.size() > 0) { // No I18N
				if (resources.containsKey("forHelpDeskRole") && "true".equals(resources.get("forHelpDeskRole"))) { // No I18N
					return getAllTemplatesModifiedKey(key);
				} else if (resources.containsKey("10") && ((String) resources.get("10")).contains("SCatalogTemplateListView_jsp")) { //No I18N
					return getAllTemplatesModifiedKey(key);
				} else if (MSPRequestTemplateQueryUtil.getInstance().isFromPMTask()) {//  No I18N
					return getAllTemplatesModifiedKey(key);
				}
			}
			String orig_key = key;
			String accId = MSPRequestTemplateQueryUtil.getInstance().getThreadLocalAccountID();
			key = key + "_" + accId; // No I18N
			if (MSPRequestTemplateQueryUtil.isFromBR()) {
				key = key + "_ForBR"; // No I18N
			} else if (MSPRequestTemplateQueryUtil.isFromReorder()) {
				key = key + "_ForReorder"; // No I18N
			} else {
				if (ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) { // No I18N
					if (! accId.equals("0")) { // No I18N
						Map accountsMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
						// An account this user cannot see falls back to "0". Thread-local entry
						// "1" is rewritten so later lookups in this thread agree.
						if (accId != null && !accountsMap.containsKey(new Long(accId))) { // No I18N
							accId = "0"; // No I18N
							resources.put("1", "0"); // No I18N
							MSPThreadLocal.set(resources);
							key = orig_key + "_" + accId; // No I18N
						}
					}
				}
				// Account-0 keys are split per user.
				if (accId.equals("0")) { //No I18N
					key = key + "_" + ServiceDeskUtil.getInstance().getUserId();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception getting modified key", e);
		}
		return key;
	}

	@Override
	public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception {
		SelectQuery query = super.getServiceTemplateSLAAssociationsSQL();
		query.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssociationAcc_Mapping", new String[] { "ID" }, new String[] { "ASSOCIATIONID" }, Join.LEFT_JOIN)); //No I18N
		query.addJoin(new Join("SC_TemplateSLAAssn_UG", "UserGroupsAccMapping", new String[] { "USERGROUP" }, new String[] { "USERGROUPID" }, Join.LEFT_JOIN)); //No I18N
		query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping","*")); //No I18N
		query.addSelectColumn(Column.getColumn("UserGroupsAccMapping","*")); //No I18N
		return query;
	}

	// Changing modifiedkey value based on account id
	private String getAllTemplatesModifiedKey(String key) throws Exception {
		// Only "ALL_TEMPLATES_DO" is modified. Any other key is returned as passed in.
		String returnKey = "ALL_TEMPLATES_DO"; //No I18N
		if (ServiceDeskUtil.isSCPLicense()) { // SCP customers no multi-tenant
			return returnKey;
		}
		if (!("ALL_TEMPLATES_DO").equals(key)) { // Only the ALL_TEMPLATES_DO key gets modified
			logger.log(Level.FINE, "Returning cache key {0} unmodified as only ALL_TEMPLATES_DO is modified", key);
			return key;
		}
		String modKey = null;
		if (MSPRequestTemplateQueryUtil.getInstance().isFromRequestCustomMenu()) {
			modKey = "_all"; //No I18N
		} else if (MSPRequestTemplateQueryUtil.getInstance().isFromReorder()) {//  No I18N
			modKey = "_all"; //No I18N
		} else {
			String accountId = MSPRequestTemplateQueryUtil.getInstance().getThreadLocalAccountID();
			// A null or non-numeric account id throws here.
			if (new Long(accountId.toString()).longValue() != 0) {
				modKey = "_" + accountId; //No I18N
			} else {
				// BR with account 0 leaves modKey null, giving the plain "ALL_TEMPLATES_DO".
				if (MSPRequestTemplateQueryUtil.isFromBR()) {
					// Do nothing for now
				} else {
					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
					// Example: user 5 gives "ALL_TEMPLATES_DO_0_5_AllTemplatesModified". A null
					// user gives "_0_null".
					modKey = "_0_" + userId; //No I18N
					if (userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) { // No I18N
						HashMap resources = MSPThreadLocal.get();
						if (resources != null && resources.size() > 0) {
							if ((resources.containsKey("forHelpDeskRole") && "true".equals(resources.get("forHelpDeskRole")))
							    || MSPRequestTemplateQueryUtil.getInstance().isFromPMTask()) { // No I18N
								modKey = "_allAccounts"; //No I18N
							} else if (resources.containsKey("10") && ((String) resources.get("10")).contains("SCatalogTemplateListView_jsp")) { //No I18N
								modKey = "_allAccounts"; //No I18N
							}
						}
					}
				}
			}
		}
		if (modKey != null) {
			returnKey = returnKey + modKey + "_AllTemplatesModified"; // No I18N
		}
		logger.log(Level.FINE, "Modified ALL_TEMPLATES_DO cache key is {0}", returnKey);
		return returnKey;
	}

	/**
	 * Returns the first string stored for an equal key, so equal keys always map to one shared
	 * object. Entries are never removed.
	 */
	protected Object getAllTemplatesDOCacheSyncKey(String key) {
		String found = keys.get(key);
		if (found == null) {
			keys.putIfAbsent(key, key);
			found = keys.get(key);
		}

		return found;
	}
}
