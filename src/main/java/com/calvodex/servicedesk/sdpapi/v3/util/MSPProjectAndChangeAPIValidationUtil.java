/*
 * Checks the account and site given in an API entity bean and turns them into ids. A missing, null
 * or unknown value throws SDPAPIException with code 4001 and names the field at fault.
 * validateAccountAndSite needs the account id, so validateAndGetAccountID must run first and its
 * result be passed in. getAccountFromSite works the other way: it derives the account from the
 * site and writes that account into the bean. When only a site name is given, both site paths
 * write the resolved id back into the bean's site object.
 */
package com.calvodex.servicedesk.sdpapi.v3.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import org.json.JSONObject;

public class MSPProjectAndChangeAPIValidationUtil {

	private static MSPProjectAndChangeAPIValidationUtil mspProjChgUtil = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MSPProjectAndChangeAPIValidationUtil getInstance() throws Exception{
		if(mspProjChgUtil == null) {
			mspProjChgUtil = new MSPProjectAndChangeAPIValidationUtil();
		}
		return mspProjChgUtil;
	}
	
	public Long validateAndGetAccountID(EntityBeanObject newBean) throws Exception{
		Long accountID=null;
		JSONObject accountJSON = newBean.optJSONObject("account");
		// optJSONObject gives null for a missing key or a non-object value. A missing account, a
		// JSON null or a plain value therefore all reach the "restricted" error.
		if(accountJSON != null && !JSONObject.NULL.equals(accountJSON)){
			// When both id and name are present, the id wins and the name is ignored.
			if (accountJSON.has("id")){
				accountID = accountJSON.getLong("id");

				// The id is accepted only if an account name can be found for it.
				String accName = AccountUtil.getInstance().getAccountName(accountID);
				if(accName == null){
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "account");
				}

			} else if (accountJSON.has("name")){
				accountID = AccountUtil.getInstance().getMSPAccountId(accountJSON.getString("name"));
			}

			// Also catches an account object that has neither id nor name, and a name lookup that
			// returned null.
			if(accountID == null){
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "account");
			} 
		} else {
			throw new SDPAPIException("Setting Account to null is restricted", 4001,"account");
		}
		return accountID;
	}
	
	public Long validateAccountAndSite(EntityBeanObject newBean,Long accountID) throws Exception{
		Long siteID = null;
		JSONObject siteJSON = newBean.optJSONObject("site");
		if(siteJSON != null && !JSONObject.NULL.equals(siteJSON)){
			if(siteJSON.has("id")){
				siteID = siteJSON.getLong("id");
				// A site given by id must belong to the given account. A site given by name is
				// looked up within that account instead.
				boolean isValid = MSPProjectUtil.getInstance().validateAccountAndSite(siteID, accountID);
				if(!isValid){
					throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid",4001,"site");
				}
			} else if(siteJSON.has("name")){
				siteID = AccountUtil.getInstance().getSiteId(accountID, siteJSON.getString("name"));
				siteJSON.put("id", siteID);
				newBean.put("site", siteJSON);
			}

			if(siteID == null){
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "site");
			} 
		} else {
			throw new SDPAPIException("Setting Site to null is restricted", 4001,"site");
		}
		return siteID;
	}
	
	public Long getAccountFromSite(EntityBeanObject newBean) throws Exception{
		Long accountID = null;
		// The site is mandatory here: if the user did not give it, the call fails with a
		// not-present error.
		if(newBean.isUserGivenField("site")){
			Long siteID = null;
			JSONObject siteJSON = newBean.optJSONObject("site");
			if(siteJSON != null && !JSONObject.NULL.equals(siteJSON)){
				if(siteJSON.has("id")){
					siteID = siteJSON.getLong("id");
				} else if(siteJSON.has("name")){
					// Unlike validateAccountAndSite, this name lookup is not limited to any
					// account.
					siteID = ServiceDeskUtil.getInstance().getSiteId(siteJSON.getString("name"));
					siteJSON.put("id", siteID);
					newBean.put("site", siteJSON);
				}

				accountID = AccountUtil.getInstance().getAccountForSite(siteID);
				// One check covers both cases: a site that could not be resolved, and a site with
				// no owning account.
				if(siteID == null || accountID == null){
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "site");
				}
				
				// Replaces any account the caller sent with one built from the site's owner.
				newBean.put("account", EntityBeanUtil.getTempObject("account", accountID));

			} else {
				throw new SDPAPIException("Setting Site to null is restricted", 4001,"site");
			}
		}else{
			throw new SDPAPIException("sdp.api.security.exception.value.notpresent",
					4001, "site");
		}
		return accountID;

	}
}
