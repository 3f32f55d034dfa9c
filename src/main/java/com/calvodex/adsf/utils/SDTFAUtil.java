package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TFA Util
 *
 */
public class SDTFAUtil {
    private static SDTFAUtil sdTFAUtil = null;
    
    public static String adsAuthenticatorServletURL = "/adsAuthenticator";
    public static String restAPITwoFactorAction = "/RestAPI/TwoFactorAction";
    public static String restAPIWCTwoFactorAction = "/RestAPI/WC/TwoFactorAction";
    
    /**
     * Returns SDTFAUtil instance
     */
    public static SDTFAUtil getInstance(){
        if(sdTFAUtil == null){
        	sdTFAUtil = new SDTFAUtil();
        }
        return sdTFAUtil;
    }
    
    /**
     * Handles AD FW two factor user name and domain name updations
     * @param action
     * @param tfaArguments
     * @throws Exception
     */
    public void handleME1FWUserEnrollmentDetails(String action, JSONObject tfaArguments) throws Exception {
		if (action.equals("userDelete")) {
			/*
			 * If the AD FW is user is deleted, this request will come
			 */
			deleteUserEnrollment(tfaArguments);
		} else if (action.equals("domainUpdate")) {
			/*
			 * This request will come, when domain name is modified.
			 * Domain names of all the users belonging to that old domain name needs to be modified
			 */
			Object domainName = tfaArguments
					.get("domainName");
			Object oldDomainName = tfaArguments
					.get("domainNameOld");
			// Null login names mean only the domain column changes, for every row that has the old
			// domain.
			updateUserNameAndDomainName(null, null, domainName, oldDomainName);
		} else if (action.equals("userUpdate")) {
			/*
			 * This request will come when the user name and domain name of the already enrolled user is modified.
			 * If so, user name and domain name updations needs to be done in the enrollment table
			 */
			Object loginName = tfaArguments
					.get("loginName");
			Object oldLoginName = tfaArguments
					.get("oldLoginName");
			// A domain that prints as "null" becomes "-". Otherwise the domain is a JSON object,
			// and its "name" field is used.
			Object domainName = tfaArguments
					.get("domainName")
					.toString().equals("null") ? "-" : tfaArguments
					.getJSONObject(
							"domainName")
					.get("name");
			Object oldDomainName = tfaArguments
					.get("oldDomainName")
					.toString()
					.equals("null") ? "-" : tfaArguments
					.getJSONObject(
							"oldDomainName").get(
							"name");
			updateUserNameAndDomainName(loginName, oldLoginName, domainName,
					oldDomainName);
		}
	}
    
    /**
     * Deletes AD FW TFA user enrollment details
     * @param tfaArguments
     */
    private void deleteUserEnrollment(final JSONObject tfaArguments){
    	JSONArray userIds = new JSONArray();
		// The handler takes an array, so the single deleted user id is wrapped in one.
		userIds.put(tfaArguments.get("delUserID")); // No I18N
		ADSTwoFactorHandler.deleteUserEnrollment(userIds);
	}
    
	/**
	 * Updates the user name and domain name in AD two factor user enrollment
	 * tables
	 * 
	 * @param loginName
	 * @param oldLoginName
	 * @param domainName
	 * @param oldDomainName
	 * @throws Exception
	 */
	private void updateUserNameAndDomainName(Object loginName,
			Object oldLoginName, Object domainName, Object oldDomainName)
			throws Exception {
		// The three enrollment tables use the same login and domain column names, and each table
		// is updated on its own.
		String[] tablesToUpdate = new String[3];
		String[] tableLoginColumns = new String[3];
		String[] tableDomainColumns = new String[3];
		tablesToUpdate[0] = "ADSTFAUserEnrollment";
		tableLoginColumns[0] = "LOGIN_NAME";
		tableDomainColumns[0] = "DOMAIN_NAME";
		tablesToUpdate[1] = "ADSTFABVCUserEnrollement";
		tableLoginColumns[1] = "LOGIN_NAME";
		tableDomainColumns[1] = "DOMAIN_NAME";
		tablesToUpdate[2] = "ADSTFATrust";
		tableLoginColumns[2] = "LOGIN_NAME";
		tableDomainColumns[2] = "DOMAIN_NAME";
		for (int j = 0; j < tablesToUpdate.length; j++) {
			UpdateQuery query = new UpdateQueryImpl(tablesToUpdate[j]);
			// The login column changes only when an old login is given and differs from the new
			// one. In that case loginName must be non-null.
			if (oldLoginName != null && !loginName.equals(oldLoginName)) {
				query.setUpdateColumn(tableLoginColumns[j], loginName);
			}
			// The domain is stored upper-cased. domainName must be a String here, or the cast
			// throws ClassCastException.
			if (!domainName.equals(oldDomainName)) {
				query.setUpdateColumn(tableDomainColumns[j],
						((String) domainName).toUpperCase());
			}
			// A table with no changed column is skipped, so no update runs without columns to set.
			if (query.getUpdateColumns().size() != 0) {
				Criteria loginCriteria = null;
				Criteria domainCriteria = new Criteria(Column.getColumn(
						tablesToUpdate[j], tableDomainColumns[j]),
						oldDomainName, QueryConstants.EQUAL);
				// Rows are matched on the old domain, and also on the old login name when one is
				// given.
				if (oldLoginName != null) {
					loginCriteria = new Criteria(Column.getColumn(tablesToUpdate[j],
							tableLoginColumns[j]), oldLoginName,
							QueryConstants.EQUAL);
				}
				query.setCriteria(domainCriteria.and(loginCriteria));
				ResourcesUtil.getInstance().update(query);
			}
		}
	}
}
