/*
 * Validates and pre-processes change template and change template role beans before they are saved
 * through the API. For a template, validateAndPreProcess hands the bean to
 * ctFieldAndLayoutValidation. That method finds the submission layout and the role layout, checks
 * their placement, and collects the placed field names and role ids into sets. It then checks each
 * preset value in the template's change against those sets and against the category, user, site,
 * group and status rules. For a standalone template role, the parent template is fetched and the
 * same changeTemplateroleValidation rules are applied against that template's role layout.
 * verifyCTLayout and verifyCTRoleLayout write a computed "index" into each layout position object,
 * so the incoming bean is modified as a side effect.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ChangeTemplateHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each check throws SDPAPIException with a numeric code and the offending field name, so the first
 * failing rule stops the request.
 */
public class ChangeTemplateValidator extends DefaultEntityValidator {

	/**
	 * Shared by all instances; it is assigned in the constructor, so static use before any
	 * validator is constructed sees null.
	 */
	private static ChangeTemplateODAPIUtil changeTemplateUtil = null;
		/**
		 * Used only to ask whether a workflow id is an emergency workflow.
		 */
		private static AccessTheChange cmAcc=null;
	

	/**
	 * Entity handling is left to the superclass; the constructor only fetches the two helper
	 * singletons.
	 */
	public ChangeTemplateValidator(Entity entity) throws Exception {
		super(entity);
		changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
		cmAcc = AccessTheChange.getInstance();
	}

	/**
	 * Runs the superclass checks first, then dispatches on the bean's entity or relation name;
	 * names other than the two handled here get only the superclass checks.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The current request tells whether this is an add or an update; anything that is not
		// UPDATE is treated as an add.
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = newBean.getEntityOrRelationName();
		super.validateAndPreProcess(oldBean, newBean);
		// diffMap stays null on add, and the helpers below use "diffMap == null" to mean "validate
		// everything".
		boolean isAddOperation = true;
		Map  diffMap = null;
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
			isAddOperation = false;
			// A template that is already the default cannot be switched back to non-default
			// through an update; false to true is allowed.
			if (oldBean.optBoolean("is_default") && !newBean.optBoolean("is_default")) {
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "is_default");
			}
		}
		if("change_template".equals(entityName)) {
			ctFieldAndLayoutValidation(newBean, diffMap);
		}
		else if("change_template_role".equals(entityName)) {
			// On add the template comes from the parent object of the relation; on update it is
			// read from the bean's own "change_template" key.
			JSONObject templateJson = null;
			if (isAddOperation) {
				templateJson = newBean.getParentObject("change_template");
			} else {
				// An update that changes nothing skips the role checks entirely.
				if (diffMap != null) {
					if (diffMap.size() == 0) {
						return;
					}
				}
				templateJson = (JSONObject) newBean.get("change_template");
			}
			// With no template reference found, no role check is made.
			if(templateJson != null) {
				Long templateId = templateJson.getLong("id");
				Long roleId = newBean.getJSONObject("role").getLong("id");
				// The role definition and the saved template are both loaded fresh so that the
				// role's type and flags and the template's layouts come from stored data, not from
				// the request.
				JSONObject roleJson = ChangeAdminODAPIUtil.getInstance().getChangeRolesThroAPI(roleId).optJSONObject("change_role");
				JSONObject changeTemplateBean = ChangeTemplateODAPIUtil.getInstance().getChangeTemplate(templateId).getJSONObject("change_template");
				// The role layout array returned here is searched by changeTemplateroleValidation
				// for an entry whose "name" equals the role id.
				JSONArray roleLayout = changeTemplateUtil.getSpecificLayoutForCt(changeTemplateBean,null,true);
				JSONObject changeFeilds = changeTemplateBean.getJSONObject("change"); 
				// The template's preset group and site, when set, limit which users may be
				// assigned to the role.
				Long groupId = null;
				if(changeFeilds.optJSONObject("group") != null) {
					groupId = changeFeilds.getJSONObject("group").getLong("id");
				}
				Long siteId = null;
				if(changeFeilds.optJSONObject("site") != null) {
					siteId = changeFeilds.getJSONObject("site").getLong("id");
				}
				// Passing a null role layout set selects the standalone-role branch of
				// changeTemplateroleValidation.
				changeTemplateroleValidation(newBean,roleJson, null,roleLayout,groupId,siteId,diffMap);
			}
		}
		
	
	
	}
	
	
	/**
	 * 
	 * @param changeTemplateBean
	 * @param diffMap
	 * @throws Exception
	 */
	private void ctFieldAndLayoutValidation(EntityBeanObject changeTemplateBean,Map  diffMap) throws Exception {
		// Both layouts are required: the one whose stage id equals the submission stage id, and
		// the one named "Role_Layout". Only the first section's "fields" array of each is used,
		// and a later matching layout replaces an earlier one.
		JSONArray submissionLayout=null,roleLayout=null;
    	JSONObject changeDetails = changeTemplateBean.optJSONObject("change");
		// This id marks which entry in "layouts" is the submission layout that holds the
		// template's change fields.
		Long submissionStageId = ChangeTemplateHandler.getInstance().getSubmissionStageId();
 	    // A missing "layouts" array is rejected even on update.
 	    if (changeTemplateBean.optJSONArray("layouts") == null) {
    		throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 30004, "layouts");
    	}
    	JSONArray layouts = changeTemplateBean.optJSONArray("layouts");
		for (int index = 0; index < layouts.length(); index++) {
			JSONObject layout = layouts.optJSONObject(index);
			if (layout == null) {
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "layouts");
			}
			if(layout.optString("name") == null ) {
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "layouts");
			}
			JSONArray sections = layout.optJSONArray("sections");
			if (sections != null && sections.length() > 0) {
				// A layout with no sections, or whose first section is null, is skipped and can
				// satisfy neither required layout.
				if (!changeTemplateUtil.isNullForApi(sections.get(0))) {
					JSONObject fields = sections.getJSONObject(0);
					if (fields.optJSONArray("fields") != null) {
						// The stage test is checked before the name test, so a layout on the
						// submission stage is never taken as the role layout.
						if (layout.optJSONObject("stage") != null
								&& submissionStageId.equals(layout.getJSONObject("stage").optLong("id"))) {
							submissionLayout = fields.optJSONArray("fields");
						} else if (layout.optString("name").equals("Role_Layout")) {
							roleLayout = fields.optJSONArray("fields");
						}
					}
				}
			}
		}
		if (submissionLayout == null) {
			throw new SDPAPIException(30003, "layouts");
		}
		if (roleLayout == null) {
			throw new SDPAPIException(30003, "layouts");
		}
    	// changeLayoutSet collects the names of placed change fields, roleLayoutSet the ids of
    	// placed roles, and roleJsons caches role definitions looked up while verifying the role
    	// layout for reuse in the roles check below.
    	HashSet<String> changeLayoutSet = new HashSet<String>();
    	HashMap<Long,JSONObject> roleJsons = new HashMap<Long,JSONObject>();
    	boolean isLayoutWarningMessageAdded = false;
    	HashSet<Long> roleLayoutSet = new HashSet<Long>();
    	// On an update that leaves "layouts" unchanged, only the submission field names are
    	// collected; placement, mandatory fields and the role layout are not checked again and the
    	// role sets stay empty.
    	if(diffMap != null) {																			// update operation
    		if(!diffMap.containsKey("layouts")) {															// change template layout is not present
    			addCTLayoutToSet(submissionLayout,changeLayoutSet);
    		}
    		else {
			    // The mandatory-field check must follow verifyCTLayout because it reads the set
			    // that call fills.
			    verifyCTLayout(submissionLayout,changeLayoutSet,isLayoutWarningMessageAdded);
			    checkMandatoryCtFields(changeLayoutSet);
				verifyCTRoleLayout(roleLayout,roleLayoutSet,roleJsons,isLayoutWarningMessageAdded);
    		}
    	}
    	else {        //add operation
    		verifyCTLayout(submissionLayout,changeLayoutSet,isLayoutWarningMessageAdded);
		    checkMandatoryCtFields(changeLayoutSet);
			verifyCTRoleLayout(roleLayout,roleLayoutSet,roleJsons,isLayoutWarningMessageAdded);
    	}
		
		// Emergency templates must point at an emergency workflow; on update this is rechecked
		// only when is_emergency itself changed.
		if(diffMap == null || diffMap.containsKey("is_emergency"))
                verifyWorkflowConfigurationForCT(changeTemplateBean);
		
		// Every preset value in the change must refer to a field that is placed in the submission
		// layout.
		if(changeDetails != null) {
			Iterator<?> changeIterator = changeDetails.keys();
			JSONObject categoryJson=null, subCategoryJson=null, itemJson=null,cmJson=null,coJson=null, crJson=null;
			JSONArray rolesArray = null;
			Long stageId=null,statusId=null,groupId=null,siteId=null;
			while (changeIterator.hasNext()) {
				String fieldName = changeIterator.next().toString();
				boolean isValid = false;
				Object fieldJSON = changeDetails.opt(fieldName);
				// Roles are gathered here and checked after the loop, once group and site are
				// known; on update they are gathered only when "roles" changed.
				if(fieldName.equals("roles")) {
					if(diffMap==null || diffMap.containsKey(fieldName))
					rolesArray = (JSONArray)fieldJSON;
					continue;
				}
				// Values that isNullForApi rejects count as not set and need no layout entry.
				if (!changeTemplateUtil.isNullForApi(fieldJSON)) {
					if (fieldJSON instanceof JSONObject) {
						// Each custom field with a non-empty value must itself appear in the
						// layout, for example a value for "udf_a" with no "udf_a" entry fails with
						// code 30003 and "udf_fields-udf_a".
						if (fieldName.equals("udf_fields")) {
							Iterator<?> udfIterator = ((JSONObject) fieldJSON).keys();
							while(udfIterator.hasNext()) {
								String udfName = udfIterator.next().toString();
								if (((JSONObject) fieldJSON).optString(udfName) != null
										&& !"".equals(((JSONObject) fieldJSON).optString(udfName))) {
									if(!changeLayoutSet.contains(udfName)) {
										throw new SDPAPIException(30003,"udf_fields-"+udfName);
									}
								}
							}
						}
						// An object value counts as set only when it carries an id; the ids or
						// objects of the fields used later are captured as they pass.
						if (!changeTemplateUtil.isNullForApi(((JSONObject) fieldJSON).opt("id"))) {
							if(fieldName.equals("category"))
								categoryJson = (JSONObject)fieldJSON;
							else if(fieldName.equals("subcategory"))
								subCategoryJson = (JSONObject)fieldJSON;
							else if(fieldName.equals("item"))
								itemJson = (JSONObject)fieldJSON;
							else if(fieldName.equals("stage"))
								stageId = ((JSONObject)fieldJSON).getLong("id");
							else if(fieldName.equals("status"))
								statusId = ((JSONObject)fieldJSON).getLong("id");
							else if(fieldName.equals("change_manager"))
								cmJson = (JSONObject)fieldJSON;
							else if(fieldName.equals("change_owner"))
								coJson = (JSONObject)fieldJSON;
							else if(fieldName.equals("group"))
								groupId = ((JSONObject)fieldJSON).getLong("id");
							else if(fieldName.equals("site"))
								siteId = ((JSONObject)fieldJSON).getLong("id");
							else if(fieldName.equals("change_requester"))
								crJson = (JSONObject)fieldJSON;
							isValid = true;
						}
					} 
					else if (fieldJSON instanceof JSONArray) {
						// An array value counts as set when its first element is an object with an
						// id.
						if (((JSONArray) fieldJSON).optJSONObject(0) != null) {
							if (!changeTemplateUtil.isNullForApi(((JSONArray) fieldJSON).getJSONObject(0).opt("id")))
								isValid = true;
						}
					}
					// For example, a preset "category" with an id while "category" is not in the
					// submission layout fails with code 30003 and "category".
					if(isValid && !changeLayoutSet.contains(fieldName)) {
						throw new SDPAPIException(30003,fieldName);
					}
				}
			}  // changeDetails keys
			

			// Category, subcategory and item are validated as a chain, then the manager, owner and
			// requester presets.
			verifyCSIForCT(categoryJson,subCategoryJson,itemJson,diffMap);
			cmCOCRValidation(cmJson,coJson,crJson,groupId,siteId,diffMap);
			
			// The site and group pair is validated together, with the group wrapped in an id-only
			// object.
			JSONObject groupJSON = (groupId!=null)?(new JSONObject().put("id", groupId)):null;
			ChangeODAPIUtil.getInstance().validateSG(siteId,groupJSON);	
			// Status is validated only when the change sets one, using the whole change object and
			// the diff.
			if(statusId!=null)
			 ChangeODAPIUtil.getInstance().validateStatus(diffMap,changeDetails,APIContext.getAPIRequest());
			
			// Roles Validation
			if(rolesArray != null) {
				// Null entries in the roles array are skipped.
				for(int index=0;index<rolesArray.length();index++) {
					JSONObject changeTemplateRoleJson = rolesArray.optJSONObject(index);
					if(changeTemplateRoleJson != null) {
						// The cached definition from verifyCTRoleLayout is reused; a role id that
						// was not in the role layout gets null here.
						Long roleId = changeTemplateRoleJson.getJSONObject("role").getLong("id");
						JSONObject changeRoleJson = null;
						changeRoleJson = roleJsons.get(roleId);
						// Passing roleLayoutSet selects the embedded-role branch, which requires
						// the role to be placed in the role layout.
						changeTemplateroleValidation(changeTemplateRoleJson,changeRoleJson,roleLayoutSet,null,groupId,siteId,diffMap);
					}
				}
			}
			
		}
	}
	

	
	/**
	 * get Available field order 
	 * @param order
	 * @param colspan
	 * @param occupiedChangeTabIndex
	 * @return order
	 * @throws Exception
	 */
	private int getAvailableFieldOrder(int order, int colspan,HashSet occupiedChangeTabIndex) throws Exception{
		// Scans forward from the requested order to the first slot that is free and wide enough,
		// then marks the slots it takes as occupied.
		boolean isOrderAvailable = false;
		while(!isOrderAvailable) {
		    // Even orders yield a span of 2 and odd orders a span of 1, so a two-column field can
		    // only start at an even order.
		    int availableColSpan = ((order+1) % 2)+1;	// layout rows have two columns
			// For example, with colspan 2 and order 3 the span is 1 and the slot is skipped; at
			// order 4 the span is 2, and if 4 and 5 are free, 4 is returned and both are marked.
			if(!occupiedChangeTabIndex.contains(order) && colspan<=availableColSpan) {
				isOrderAvailable = true;
				int tempOrder = order;
				// Every slot after the start that the field would cover must also be free.
				for(int temp=1;temp<colspan;temp++) {
					if(occupiedChangeTabIndex.contains(tempOrder+temp)) {
						isOrderAvailable = false;
						break;
					}
				}
			}
			// The loop ends because only finitely many slots are occupied, so a free even order is
			// always reached.
			if(!isOrderAvailable) {
				order++;
			}
		}
		// Marks colspan slots from the chosen order onward; a colspan of 0 marks none.
		for(int index=0;index<colspan;index++) {
			occupiedChangeTabIndex.add(order+index);
		}
		return order;
	}
	
	/**
	 * Validates one template role entry against its role definition. A null roleLayoutSet means a
	 * standalone role, which is checked against roleLayoutArray and the restricted roles;
	 * otherwise the role id must be in roleLayoutSet. After that the same user, group and label
	 * rules apply to both.
	 */
	public void changeTemplateroleValidation(JSONObject changeTemplateRoleJson, JSONObject roleJson ,HashSet roleLayoutSet, JSONArray roleLayoutArray,Long groupId, Long siteId,Map  diffMap) throws Exception {
		// On add the entry must not carry its own id.
		if(diffMap == null &&  !changeTemplateUtil.isNullForApi(changeTemplateRoleJson.opt("id"))) {
			throw new SDPAPIException("sdp.api.security.exception.json.extrakey", 4001, "id");
		}
		Long roleId = changeTemplateRoleJson.getJSONObject("role").getLong("id");
		String roleInternalName = null;
		String userType =null;
		// Standalone roles must not be one of the built-in cab, requester, owner or manager roles
		// and must not be inactive.
		if(roleLayoutSet == null) {
			roleInternalName = roleJson.getString("internal_name");
			userType = roleJson.getString("user_type");
			if(roleInternalName.equals("cab") || roleInternalName.equals("ChangeRequester") || roleInternalName.equals("ChangeOwner") || roleInternalName.equals("ChangeManager") ||  roleJson.optBoolean("inactive")) {
				throw new SDPAPIException(30004, "change_template_role");
			}
			boolean isLayoutPresent = false;
			for (int index = 0; index < roleLayoutArray.length(); index++) {
				JSONObject layoutJson = roleLayoutArray.optJSONObject(index);
				if (layoutJson != null) {
					// Each role layout entry stores the role id in its "name" key.
					Long roleIdInLayouts = layoutJson.getLong("name");
					if(roleIdInLayouts.equals(roleId)) {
						isLayoutPresent = true;
						break;
					}
				}
			}
			if(!isLayoutPresent){
				throw new SDPAPIException(30003, "roles");
			}
		}
		else {
			// The restricted-role test is not repeated here because verifyCTRoleLayout already
			// rejected those roles while building the set.
			if(!roleLayoutSet.contains(roleId)){
				throw new SDPAPIException(30003, "roles");
			}
			roleInternalName = roleJson.getString("internal_name");
			userType = roleJson.getString("user_type");
		}
		
		Long userId =null;
		Long groupid =null;
		// optLong yields 0 when "label_id" is absent, so a missing label compares equal to 0L
		// below.
		Long labelId = changeTemplateRoleJson.optLong("label_id");
		if(changeTemplateRoleJson.optJSONObject("user") != null) {
			userId = changeTemplateRoleJson.getJSONObject("user").getLong("id");
		}
		else if(changeTemplateRoleJson.optJSONObject("group") != null) {
			// The role's own group goes into groupid; the groupId parameter stays the template
			// group, which the user validation below uses.
			groupid = changeTemplateRoleJson.getJSONObject("group").getLong("id");
		}
		// A role with neither a user nor a group is allowed only for SDSharedRole labelled with
		// the all-technicians id. A user on a SUPGRP role or a group on any other role is
		// rejected, and when one is given the label id must be 0.
		if(userId == null && groupid == null) {
			if(!(roleInternalName.equals("SDSharedRole") && labelId.equals(UserAdminUtil.ALL_TECH_ID))) {
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "roles");
			} 
		}
		else if((userId != null && userType.equals("SUPGRP")) || (groupid != null && !userType.equals("SUPGRP"))) {	// user is added for sgrole
			throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "roles");
		}
		else if (!labelId.equals(0l)) {
			throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "roles");
		}
		// The user is checked against the role's user type and the template's site and group, not
		// the role entry's own group.
		if (userId != null) {
			CMBaseValidator.validateUserForUserType(roleJson.getString("user_type"),
					changeTemplateRoleJson.getJSONObject("user"), roleJson.optString("name"), siteId ,groupId, false);

		}
	}
	
	/**
	 * Method to validate the workflow of change
	 * @param changeTemplateBean
	 * @throws Exception
	 */
	private void verifyWorkflowConfigurationForCT(EntityBeanObject changeTemplateBean) throws Exception {
		// Without a workflow object nothing is checked, even for an emergency template.
		if (changeTemplateBean.optBoolean("is_emergency")) {
			JSONObject workflow =  changeTemplateBean.optJSONObject("workflow");
			if(workflow != null) {
				Long workflowId = workflow.getLong("id");
		    	if (!cmAcc.isEmergencyWorkflow(workflowId)) {
		    		throw new SDPAPIException(30005, "workflow");
		    	}
			}
    	}
	}
	
	/**
	 * To validate Category ,Sub Category and Item  for change template add/update operation
	 * @param categoryJson
	 * @param subCategoryJson
	 * @param itemJson
	 * @throws Exception
	 */
	private void verifyCSIForCT(JSONObject categoryJson, JSONObject subCategoryJson, JSONObject itemJson,Map  diffMap) throws Exception {
		// Runs when any of the three objects was captured in the change presets.
		if(categoryJson != null || subCategoryJson != null || (itemJson != null
				&& (diffMap == null || diffMap.containsKey("category") || diffMap.containsKey("subcategory") || diffMap.containsKey("item")))) { //check diff map if present or not
				Long categoryId = null,subcategoryId = null,itemId = null;
				if(categoryJson != null) {
					// Each resolved id is passed to the next lookup, so a subcategory is checked
					// under the category and an item under both; a null result means the value did
					// not resolve.
					categoryId = CSIUtil.getInstance().validateAndGetCategoryIdForAPI(categoryJson,null);
					if(categoryId == null) {
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "category");
					}
				}
				if(subCategoryJson != null) {
					subcategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCategoryJson, categoryId,null);
					if(subcategoryId == null) {
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
					}
				}
				if(itemJson != null) {
					itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(itemJson, categoryId, subcategoryId,null);
					if(itemId == null) {
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
					}
				}
		}

	}
	
	/**
	 * To validate change manager change owner and change requester fields 
	 * @param cmJson
	 * @param coJson
	 * @param crJson
	 * @param groupId
	 * @param siteId
	 * @param diffMap
	 * @throws Exception
	 */
	private void cmCOCRValidation(JSONObject cmJson, JSONObject coJson, JSONObject crJson, Long groupId, Long siteId,Map  diffMap) throws Exception {
	  	// A template may not preset a change requester at all.
	  	if (crJson != null) {
			throw new SDPAPIException(30004,"change_requester");
		}
		// Both role definitions are fetched so that each user is checked against its role's user
		// type.
		JSONArray cmCoJsons = ChangeAdminODAPIUtil.getInstance().getChangeRoleFromNames(new JSONArray().put("ChangeOwner").put("ChangeManager"));
		for (int index = 0; index < cmCoJsons.length(); index++) {
			JSONObject role = cmCoJsons.getJSONObject(index);
			String roleInternalName = role.getString("internal_name");
			String userType = role.getString("user_type");
			if (roleInternalName.equals("ChangeManager") && cmJson != null && 
								(diffMap == null || diffMap.containsKey("change_manager"))) {
				// The manager is checked without site or group limits, and on update only when
				// "change_manager" changed.
				CMBaseValidator.validateUserForUserType(userType, cmJson,"ChangeManager", null, null, false);

			}
			else if (roleInternalName.equals("ChangeOwner") && coJson != null &&
								(diffMap == null || diffMap.containsKey("change_owner"))) {
				// The owner is checked against the template's site and group, and on update only
				// when "change_owner" changed.
				CMBaseValidator.validateUserForUserType(userType, coJson,"ChangeOwner", siteId, groupId, false);
			}
		}
	}
	
	/**
	 * Method to validate mandatory Change template fields in layout
	 * @param changeLayoutSet
	 * @throws Exception
	 */
    private void checkMandatoryCtFields(HashSet changeLayoutSet) throws Exception {
    	// These fields must all be placed in the submission layout; the checks run in this order,
    	// so the first missing one names the error.
    	if(!changeLayoutSet.contains("description")) {
    		throw new SDPAPIException(30003,"description");
    	}
    	
    	if(!changeLayoutSet.contains("stage")) {
    		throw new SDPAPIException(30003, "stage");
    	}
    	if(!changeLayoutSet.contains("status")) {
    		throw new SDPAPIException(30003,"status");
    	}
    	if(!changeLayoutSet.contains("comment")) {
    		throw new SDPAPIException(30003,"comment");
    	}
		// Site is required in the layout only when sites are enabled.
		if(ServiceDeskUtil.getInstance().isSiteEnabled()) {
			if(!changeLayoutSet.contains("site")) {
				throw new SDPAPIException(30003,"site");
			}
		}
		 if(!changeLayoutSet.contains("title")) {	
			 throw new SDPAPIException(30003,"title");
			}
	    if(!changeLayoutSet.contains("change_manager")) {
	    	throw new SDPAPIException(30003,"change_manager");
		}
		if(!changeLayoutSet.contains("change_requester")) {
	    	throw new SDPAPIException(30003,"change_requester");
		}
		if(!changeLayoutSet.contains("change_owner")) {
	    	throw new SDPAPIException(30003,"change_owner");
		}
		// The category hierarchy must be complete upward: item needs subcategory and subcategory
		// needs category.
		if((changeLayoutSet.contains("item") && !changeLayoutSet.contains("subcategory")) || 
				(changeLayoutSet.contains("subcategory") && !changeLayoutSet.contains("category"))) {  // for CSI
			throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "layouts");
		}
    }
	
	/**
	 * Method to add change template layout to set
	 * @param changeLayout
	 * @param changeLayoutSet
	 * @throws Exception
	 */
	private void addCTLayoutToSet(JSONArray changeLayout, HashSet changeLayoutSet) throws Exception {
		// Used on updates that leave layouts unchanged, so names are collected without any
		// placement or duplicate checks.
		for (int layoutPos = 0; layoutPos < changeLayout.length(); layoutPos++) {
			JSONObject layoutJson = changeLayout.optJSONObject(layoutPos);
			String name = layoutJson.getString("name");
			changeLayoutSet.add(name);
		}
	}
	
	/**
	 * Method to verify layout value of Change template
	 * @param changeLayout
	 * @param changeLayoutSet
	 * @param isLayoutWarningMessageAdded
	 * @throws Exception
	 */
	private void verifyCTLayout(JSONArray changeLayout, HashSet changeLayoutSet,boolean isLayoutWarningMessageAdded) throws Exception{
		// Allowed names are the fields of the change_template entity plus custom fields that have
		// an API-to-display alias.
		Entity changeTemplateEntity = Entity.getByName("change_template");
		HashMap<String,String> udfAPIToAliasName = changeTemplateUtil.getCTUDFAPIToAliasMap("ApiToDisplay",false);
		// Tracks grid slots already taken by earlier entries in this layout, so overlapping
		// placements are moved forward.
		HashSet<Integer> occupiedChangeTabIndex = new HashSet<Integer>();
		Map validFields = changeTemplateEntity.getFieldMap();
		for (int layoutPos = 0; layoutPos < changeLayout.length(); layoutPos++) {
			int field_row =-1;
			int field_col = -1;
			JSONObject layoutJson = changeLayout.optJSONObject(layoutPos);
			// Every entry needs both a name and a position.
			if(layoutJson ==null || ( !layoutJson.has("name") || !layoutJson.has("position") )) {
				throw new SDPAPIException(30003);
			}
			String name = layoutJson.getString("name");
		
			// A name starting with "udf" skips the entity field check but must have an alias
			// below.
			if (!validFields.containsKey(name) && !name.startsWith("udf")) {
				throw new SDPAPIException(30004,name);
			}
			if (name.startsWith("udf") && udfAPIToAliasName.get(name) == null) {
				throw new SDPAPIException(30004,name);
			}
			JSONObject field = layoutJson.getJSONObject("position");
			boolean mandatory = layoutJson.optBoolean("mandatory");
			field_row=field.getInt("row");
			field_col=field.getInt("col");
			int colspan = field.getInt("col_size");
			int rowspan = field.getInt("row_size");
			// Stage and status must be marked mandatory, while site must not be.
			if((name.equals("stage") || name.equals("status")) && !mandatory) { //TO make STAGE and STATUS mandatory
				throw new SDPAPIException(30006, name);
			}
			if(name.equals("site") && mandatory) {
				throw new SDPAPIException(30006,name);	
			}
			
				// Every field occupies exactly one row. Description, title and reason_for_change
				// must span both columns, and every other field spans one.
				if(rowspan != 1) {
					throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30004, name);
				}
				if(name.equals("description") || name.equals("title") || name.equals("reason_for_change")) {
					if(colspan != 2) {
						throw new SDPAPIException(30010,name);
					}
				}
			
				else if(colspan>1) {
					throw new SDPAPIException(30010,name);
				}
				// Entries whose computed order is negative get no index and are not added to the
				// set.
				int order = changeTemplateUtil.getFieldOrder(field_row, field_col);
				if(order >=0) {
					int modifiedOrder = order;
					// A clash moves the field to the next free slot instead of failing.
					modifiedOrder = getAvailableFieldOrder(order, colspan, occupiedChangeTabIndex);
					// The first shift adds a warning (code 30011) to the request's response
					// messages.
					if(order != modifiedOrder && !isLayoutWarningMessageAdded) { 
						EntityMessages messages = new EntityMessages();
						messages.addLocalizedMesasge(MessageType.WARNING,ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(30011));		
						APIContext.getAPIRequest().er.addMessages(messages);
						isLayoutWarningMessageAdded = true;
					}
					// Writes the final slot back into the request's position object.
					field.put("index", modifiedOrder);
					// The same field name placed twice is rejected.
					if(changeLayoutSet.contains(name)) {
						throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "layouts");
					}
					changeLayoutSet.add(name);				
				}
		}
	}
	
	/**
	 * Method to verify layout value of Change template Role
	 * @param roleLayout
	 * @param roleLayoutSet
	 * @param roleJsons
	 * @param isLayoutWarningMessageAdded
	 * @throws Exception
	 */
	private void verifyCTRoleLayout(JSONArray roleLayout, HashSet roleLayoutSet,HashMap<Long,JSONObject> roleJsons,boolean isLayoutWarningMessageAdded) throws Exception{
		// Role slots are tracked separately from field slots, so roles and fields do not collide.
		HashSet<Integer> occupiedRoleTabIndex = new HashSet<Integer>();
		for (int layoutPos = 0; layoutPos < roleLayout.length(); layoutPos++) {
			int field_row =-1;
			int field_col = -1;
			JSONObject layoutJson = roleLayout.optJSONObject(layoutPos);
			if(layoutJson != null) {
				// Each role layout entry names its role by id.
				Long roleId = layoutJson.getLong("name");
				JSONObject changeRoleJSON = null; 
				// Each role id is looked up at most once and kept in roleJsons for the later roles
				// check.
				if(roleJsons.containsKey(roleId)) {
					changeRoleJSON = roleJsons.get(roleId);
				}
				else {
					changeRoleJSON = ChangeAdminODAPIUtil.getInstance().getChangeRolesThroAPI(roleId).optJSONObject("change_role");
					if(changeRoleJSON == null) {
						throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "layouts");
					}
					roleJsons.put(roleId, changeRoleJSON);
				}
				String roleInternalName = changeRoleJSON.getString("internal_name");
				// Built-in roles and inactive roles, with inactive read as the string "true",
				// cannot be placed in the role layout.
				if (roleInternalName.equals("cab") || roleInternalName.equals("ChangeRequester") || roleInternalName.equals("ChangeOwner") || roleInternalName.equals("ChangeManager") ||  changeRoleJSON.getString("inactive").equals("true")) {
					throw new SDPAPIException(30002, "layouts");
				}
				JSONObject field = layoutJson.getJSONObject("position");
				Long changeRoleId = layoutJson.getLong("name");
				field_row=field.getInt("row");
				field_col=field.getInt("col");
				int colspan = field.getInt("col_size");
				int rowspan = field.getInt("row_size");
				int order = changeTemplateUtil.getFieldOrder(field_row, field_col);
				boolean isOrderAvailable = false;
				// Roles may span one or two columns, unlike fields, and must take exactly one row.
				if (colspan > 2) {
					throw new SDPAPIException(30010, "roles");
				}
				
					if(rowspan != 1) {
						throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "roles");
					}
				
				// Entries whose order is negative get no index and are not added to roleLayoutSet.
				if(order >=0) {
					// A clash moves the role to the next free slot and warns once, as for fields.
					int modifiedOrder = getAvailableFieldOrder(order, colspan, occupiedRoleTabIndex);
					if(order != modifiedOrder && !isLayoutWarningMessageAdded) { 
						EntityMessages messages = new EntityMessages();
						messages.addLocalizedMesasge(MessageType.WARNING,ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(30011));		
						APIContext.getAPIRequest().er.addMessages(messages);
						isLayoutWarningMessageAdded = true;
					}
					field.put("index", modifiedOrder);
					// A role placed twice in the role layout is rejected.
					if(roleLayoutSet.contains(changeRoleId)) {
						throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 30002, "layouts");
					}
					roleLayoutSet.add(changeRoleId);
				}
			}
		}
	}

}
