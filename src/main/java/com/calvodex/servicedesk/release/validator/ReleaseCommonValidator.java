/*
 * Common-stage validator for the release's roles. validate passes the roles of a release, or a
 * single release-role relation, to ReleaseUtil for validation. Deleting a role entry is checked
 * against the template's mandatory roles only when no other entry holds the same role. That check
 * uses an overridden getMandatoryViolatedFields, which matches mandatory "roles.<id>" keys against
 * the bean's role ids.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonValidator extends ReleaseBaseValidator {
	 private static Logger logger=Logger.getLogger(ReleaseCommonValidator.class.getName());
	 private static ReleaseCommonValidator releCommonValidator=null;
	
	public static ReleaseCommonValidator getInstance() {
        if (releCommonValidator == null) {
        	releCommonValidator = new ReleaseCommonValidator();
        }
        return releCommonValidator;
    }
	
	@Override
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception  {
		validateRoles(diff, currentBean);
		
	}
	
	@Override
	public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest,  AuthInfo info) throws Exception {
		logger.log(Level.FINE, "Validating role entity deletion");
		
		// Parsed from the bean's string form, so removing from this copy leaves the bean's own
		// roles untouched.
		JSONArray roleArray = new JSONArray(releaseBean.get("roles").toString());
		Long deletingEntityId = apiRequest.entityId;
		boolean isMandatoryCheckNeeded = false;
		int deletingIndex = -1;
		// If no entry has the deleted id, nothing is checked and the deletion passes.
		outter:for(int i=0; i< roleArray.length(); i++)
		{
			JSONObject singleJson = roleArray.getJSONObject(i);
			Long id = singleJson.getLong("id");
			 if(id.equals(deletingEntityId))
			 {
				 // Removed before the presence check, so the entry being deleted cannot count as
				 // another holder of its own role.
				 roleArray.remove(i);
				 deletingIndex = i;
				 Long associatedRoleID = singleJson.optJSONObject("role").optLong("id");
				 // mandatory roles need rechecking only if no other entry holds the same role
				 if(!ReleaseUtil.getInstance().checkRoleIDPresent(roleArray, associatedRoleID))
				 {
					 isMandatoryCheckNeeded=true;
				 }
				 break outter;
			 }
		}
		
		if(isMandatoryCheckNeeded)
		{
			// The template supplies the mandatory-role list checked below.
			Long templateId = releaseBean.optJSONObject("template").optLong("id");
			HashMap templateProperties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(templateId);
			// An empty default JSON means template defaults play no part. The role check used is
			// the override below.
			// The deleted entry is taken out of the bean's roles for the check and put back afterwards.
			JSONArray beanRoles = releaseBean.optJSONArray("roles");
			// The copy was built from this same array, so deletingIndex points to the same entry
			// here.
			Object deletedRole = beanRoles.remove(deletingIndex);
			HashSet violatedFields;
			try {
				violatedFields = this.getMandatoryViolatedFields(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName(), releaseBean, apiRequest, templateProperties, new JSONObject());
			} finally {
				// Shifts later entries up one slot and reinserts the removed entry, even if the
				// check throws. For [A, B, C] with index 1, removal leaves [A, C], put(2, C) gives
				// [A, C, C], and put(1, B) restores [A, B, C].
				for(int j = beanRoles.length(); j > deletingIndex; j--) {
					beanRoles.put(j, beanRoles.get(j-1));
				}
				beanRoles.put(deletingIndex, deletedRole);
			}
			if(!violatedFields.isEmpty())
			{
				// The error lists the mandatory role keys left unfilled.
				throw new SDPAPIException("api.validation.mandatory", 4001, new ArrayList(violatedFields));
			}
		}
	}

	/**
	 * A release bean supplies its roles array, or an empty one when it has none; a release-role
	 * relation bean is wrapped as a one-element array. Other entity names leave the array null.
	 */
	private void validateRoles(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception {
		logger.log(Level.FINE,"Validating Roles.");
		JSONArray userGivenRoles = null;

		if(bean.getEntityOrRelationName().equals("release")){
			userGivenRoles=bean.optJSONArray("roles")!=null ? bean.optJSONArray("roles") : new JSONArray();
		}
		else if(bean.getEntityOrRelationName().equals("release_to_release_role")){
			userGivenRoles = new JSONArray().put(bean);
		}

		ReleaseUtil.getInstance().validateandAddValuesForRoles(userGivenRoles,bean,false);
	}

	@Override
	public HashSet getMandatoryViolatedFields(String stagename,EntityBeanObject currentBean,APIRequest apiRequest, HashMap templateProperties, JSONObject templateDefaultJSON) throws Exception {
				HashSet<String> mandatoryList = new HashSet<>();
				HashMap templateMandatoryObj=(HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
				HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get("role");
				if(currentBean.optJSONArray("roles")!=null){
					 HashSet usrGivenRoles = new HashSet<>();
					  JSONArray roles = currentBean.optJSONArray("roles");
					  EntityBeanObject rolesObj = new EntityBeanObject();
					  String roleID = null;
					  for(int k=0; k< roles.length(); k++) {
						  rolesObj = (EntityBeanObject) roles.get(k);
						  // A role with id 5 becomes "roles.5", the form the mandatory set uses.
						  roleID = rolesObj.optJSONObject("role").optString("id");
						  usrGivenRoles.add("roles"+"."+roleID);
					  }
					 // removeAll works on the set stored in templateProperties itself, so that set
					 // loses the matched entries.
					 stagemandatoryFields.removeAll(usrGivenRoles);
					}

				mandatoryList.addAll(stagemandatoryFields);
				return  mandatoryList;
	 }
	

}
