/*
 * Adds MSP account rules on top of the base change validation. validateAndPreProcess resolves the
 * change's account, then checks the template and the site against that account and checks the
 * requester against the site or account, before the base checks run. validate rechecks the change
 * manager, assets and category against the account and site already stored on the bean. The role
 * sub-entity "change_to_change_role" follows its own path: only the role user is checked, against
 * the parent change's account. The instance flag skipChangeAccountSiteValidation carries state
 * from the account step to the site step within one validateAndPreProcess call.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChangeValidator extends ChangeValidator 
{
	public static final String EMAIL_ID = "email_id";
	/**
	 * Set when the account was derived from the site on create, because the site is then already
	 * tied to that account by construction.
	 */
	boolean skipChangeAccountSiteValidation;

	public MSPChangeValidator(Entity entity) throws Exception {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
	{
		String entityName = apiRequest.entity.getName();
		// Role rows carry no account or site of their own, so these checks apply only to the
		// change itself.
		if(!entityName.equals("change_to_change_role"))
		{
			Long accountID = currentBean.getJSONObject("account").getLong("id");
			Long siteID = currentBean.getJSONObject("site").getLong("id");
			// The change manager must be a technician of the site, because the technician-only
			// flag is true. It is rechecked when the manager was supplied, or when the site
			// changed, since a new site may not include the existing manager.
			validateUserAndSiteAssociation("change_manager", true, currentBean, accountID,siteID,(currentBean.isUserGivenField("change_manager") || (diff!=null && diff.containsKey("site"))),null);
		
			if(currentBean.isUserGivenField("assets")) {
				validateAssetAndAccount(currentBean.getJSONArray("assets"), accountID);
			}
			
			if(currentBean.isUserGivenField("category")) {
				validateCategoryAndAccount(currentBean.getJSONObject("category").getLong("id"), accountID);
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
	{
		// Reset on every call, because validators may be reused and a stale true value would skip
		// the site check on a later request.
		skipChangeAccountSiteValidation=false;
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = apiRequest.entity.getName();
		if(entityName.equals("change_to_change_role"))
		{
			if(newBean.isUserGivenField("role"))
			{
				// The parent change id is taken from the request path, and its account bounds
				// which users may hold the role.
				Long changeID = APIFrameworkUtil.getEntityIDMap(apiRequest).get("change");
				Long accountID = AccountUtil.getInstance().getAccountForChange(changeID);
				validateRoleAndUserAssociation(newBean, accountID,null);
			}
			super.validateAndPreProcess(oldBean, newBean);
			return;
		}
		boolean isUpdateCall = false;
		if(apiRequest.operation.equals(EntityOperation.UPDATE))
		{
			isUpdateCall =true;
		}
		Long accountID = validateAndGetChangeAccountID(oldBean,newBean,isUpdateCall);
		validateAccountAndChangeTemplate(accountID,newBean);
		Long siteID = null;
		if(!skipChangeAccountSiteValidation)
		{
			// The account was taken from the request or from the old change, so the site must be
			// confirmed to belong to it.
			siteID = validateChangeAccountAndSite(accountID,newBean,isUpdateCall);
		}
		else
		{
			siteID = newBean.getJSONObject("site").getLong("id");
		}

		// Passing false for technician-only also accepts requesters of the account, and lets a
		// name or email be resolved to an id.
		validateUserAndSiteAssociation("change_requester", false,newBean,accountID,siteID,newBean.isUserGivenField("change_requester"),null);

		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * On update, the account may be restated but not changed: a different id raises error 4001 on
	 * "account", and leaving it out keeps the old account. On create without an account, the
	 * account is looked up from the site, and the skip flag is set so the site is not validated
	 * against an account derived from itself.
	 */
	protected Long validateAndGetChangeAccountID(EntityBeanObject oldBean, EntityBeanObject newBean, boolean isUpdateCall) throws Exception
	{
		Long accountID=null;
		Long oldAccountID = null;
		if(isUpdateCall)
		{
			oldAccountID = oldBean.getJSONObject("account").getLong("id");
		}
		if(newBean.isUserGivenField("account"))
		{
			accountID = MSPProjectAndChangeAPIValidationUtil.getInstance().validateAndGetAccountID(newBean);
			if(isUpdateCall && !oldAccountID.equals(accountID))
			{
				throw new SDPAPIException("sdp.api.v3.validation.change.account.update.invalid", 4001,"account");
			}
		}
		else if(isUpdateCall)
		{
			accountID = oldAccountID;
		}
		else
		{
			accountID = MSPProjectAndChangeAPIValidationUtil.getInstance().getAccountFromSite(newBean);
			skipChangeAccountSiteValidation = true;
		}
		return accountID;
	}
	
	protected void validateAccountAndChangeTemplate(Long accountID,EntityBeanObject newBean) throws Exception
	{
		if(newBean.isUserGivenField("template"))
		{
			JSONObject templateJSON = newBean.optJSONObject("template");
			// Skipped when the template is cleared or has no id, so only an explicit template id
			// is checked.
			if(!(templateJSON == null || JSONObject.NULL.equals(templateJSON)) && templateJSON.has("id"))
			{
				Long templateID = templateJSON.getLong("id");
				ArrayList changeTempAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(templateID, "CHANGE");
				// A null account list from the lookup lets any account through; a non-null list
				// must contain this change's account.
				if((changeTempAccounts != null) && (!changeTempAccounts.contains(accountID)))
				{
					throw new SDPAPIException("sdp.api.v3.validation.change.account.template.invalid", 4001,"template");
				}
			}
		}
	}
	
	/**
	 * On create, a site is mandatory and its absence raises error 4001 on "site". On update, the
	 * id is read from the bean's existing site value.
	 */
	protected Long validateChangeAccountAndSite(Long accountID,EntityBeanObject newBean,boolean isUpdateCall) throws Exception
	{
		Long siteID = null;
		if(newBean.isUserGivenField("site"))
		{
			MSPProjectAndChangeAPIValidationUtil.getInstance().validateAccountAndSite(newBean, accountID);
			siteID = newBean.getJSONObject("site").getLong("id");
		}
		else
		{
			if(!isUpdateCall)
			{
				throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 4001,"site");
			}
			siteID = newBean.getJSONObject("site").getLong("id");
		}
		
		return siteID;
	}
	
	/**
	 * Does nothing unless the field was user-given and holds a non-null object. An id is accepted
	 * if the user is a technician of the site, or, for fields that are not technician-only, a
	 * requester of the account. A name or email is resolved to an id only for fields that are not
	 * technician-only, and the id is written back into the bean. So a technician-only field given
	 * only a name ends with a null id and is rejected.
	 */
	protected void validateUserAndSiteAssociation(String fieldName, boolean isTechnicianOnlyField,EntityBeanObject newBean,Long accountID,Long siteID,boolean userGivenField,String displayName) throws Exception
	{
		if(displayName == null)
		{
			displayName=fieldName;
		}
		if(userGivenField)
		{
			JSONObject userJSON = newBean.optJSONObject(fieldName);
			if(!(userJSON == null || JSONObject.NULL.equals(userJSON)))
			{
				Long userID = null;
				
				if(userJSON.has("id"))
				{
					userID = userJSON.getLong("id");
					if(!((siteID != null && MSPDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(userID)) || (!isTechnicianOnlyField && MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true))))
					{
						throw new SDPAPIException("common.calendar.invalidinputvalue", 4001,displayName);
					}
				}
				else if(!isTechnicianOnlyField && (userJSON.has("name") || userJSON.has(EMAIL_ID)))
				{
					String userName = userJSON.has("name")? userJSON.optString("name"):null;
					String userMail = userJSON.has(EMAIL_ID)? userJSON.optString(EMAIL_ID):null;
					userID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null,userName,null,accountID,userMail);
					// Writing the resolved id back lets later validation and persistence work with
					// an id instead of a name.
					userJSON.put("id", userID);
					newBean.put(fieldName, userJSON);
				}
				if(userID == null)
				{
					throw new SDPAPIException("common.calendar.invalidinputvalue", 4001,displayName);
				}
			}

		}
	}
	
	/**
	 * A non-null label_id skips the user check entirely. The role name, taken from the request or
	 * looked up by role id, becomes the label used in the error. The caller passes a null site, so
	 * only the requester-of-account path can accept the user.
	 */
	protected void validateRoleAndUserAssociation(EntityBeanObject roleBean, Long accountID,Long siteID) throws Exception
	{
		if(!roleBean.isNull("label_id"))
		{
			return;
		}
		String roleName=null;
		JSONObject roleDefn = roleBean.getJSONObject("role");
		if(roleDefn.has("name"))
		{
			roleName = roleDefn.getString("name");
		}
		else if(roleDefn.has("id"))
		{
			roleName = CMQueryUtil.getInstance().getRoleIdVsDisplayName().get(roleDefn.optLong("id"));
		}
		validateUserAndSiteAssociation("user", false,roleBean,accountID,siteID,true,roleName);
	}

	protected void validateAssetAndAccount(JSONArray assetArr,Long accountID) throws Exception{
		for(int i=0;i<assetArr.length();i++){
			// optLong gives 0 for an entry without an id, so that entry fails the match unless a
			// CI lookup for 0 returns this account.
			Long assetCIID = assetArr.getJSONObject(i).optLong("id");
			if(!accountID.equals(MSPCMDBUtil.getInstance().getCIAccountId(assetCIID))){
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001,"assets");
			}
		}
	}
	
	protected void validateCategoryAndAccount(Long categoryID,Long accountID) throws Exception{
		if(!AccountUtil.getInstance().checkCategoryAccountAssociation(accountID, categoryID)){
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001,"category");
		}
	}
	
}
