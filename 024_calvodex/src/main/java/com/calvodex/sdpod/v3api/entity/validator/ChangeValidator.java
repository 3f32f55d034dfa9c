/*
 * Validates change API requests, covering the change itself and its role and downtime
 * sub-entities, before they are saved. validate runs the base checks first. For an add, or an
 * update that has changes, it then finds the change template and rejects fields that the template
 * does not allow. On an add it also fills in a missing site, and it runs a stage validator for
 * each stage name stored on the request. doFieldValidation runs every stage validator's field
 * checks and clears empty "udf_pick" values before the base checks. checkAndFillRefEntityIDs wraps
 * the base reference filling with change-specific pre-processing and a guard on role assignment.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ChangeValidator extends DefaultEntityValidator
{
	 /**
	  * Stage validators keyed by stage name, fetched when the instance is built; validate falls
	  * back to the common validator for any stage name not in this map.
	  */
	 private final HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
	private static final Logger LOGGER = Logger.getLogger(ChangeValidator.class.getName());

    public ChangeValidator(Entity entity) throws Exception
    {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        if (apiRequest.requestPolicy.skipBasicValidation){
            return  true;
        }

        // Template and stage checks only run when base validation passes; a false result is
        // returned as is.
        Boolean isValidated = super.validate(diff, currentBean, apiRequest);
        if (!isValidated)
        {
            return false;
        }
        
        // An update with an empty diff skips the template and stage checks and returns the base
        // result, which is true at this point.
        if(apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && diff.size() > 0)){
	    	 ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
	         Long templateId = null;
	    	 String entityName = apiRequest.entity.getName();
	         // For sub-entities the template comes from the parent change, but a sub-request
	         // returns true at once without template or stage checks.
	         if (!entityName.equals("change")){
	             if(apiRequest.isSubRequest()){
	                 return true;
	             }else{
	                 JSONObject changeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
	                 templateId = changeJson.optJSONObject("template").getLong("id");
	             }
	         }else{
	             // For a change the template id is read from the bean itself; optLong yields 0
	             // when the template has no id.
	             templateId = currentBean.optJSONObject("template").optLong("id");
	         }
	  		// The returned map supplies the "FIELDS", "ROLES", "STAGE_DEFINITION" and
	  		// "STAGE_WISE_FIELDS" entries that validateFields reads.
	  		HashMap templateProperties =  ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
			  validateFields(diff, currentBean,apiRequest, templateProperties); 
	  		// On add, this runs after validateFields collects the bean's keys. So a filled-in
	  		// site is not checked against the template like a user-given field.
	  		setSiteIfNotPresent(apiRequest, currentBean); 
			  // Stage names stored on the request under this transient key are checked in list
			  // order, and the first false result stops the loop and becomes the return value.
			  ArrayList stageList = (ArrayList)apiRequest.getTransientValue("USER_GIVEN_STAGES");
				if(stageList != null ) {
					Iterator stageListItr = stageList.iterator();
					while(stageListItr.hasNext()) {
						String stageName = (String)stageListItr.next();
						CMBaseValidator stageInstance = this.stageValidatorMap.getOrDefault(stageName, CMCommonValidator.getInstance());
						isValidated = stageInstance.validateUserGivenData(diff, currentBean, apiRequest);
						if(!isValidated) {
							break;
						}
					} 
				}
    	}
        return isValidated;
    }
    
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBeanObj ) throws Exception {
    
        // Every registered stage validator checks the diff, whatever stages the input touched.
        HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
        Set diffSet = null;
        if(diff != null) {
    	    // Validate the fields under stage to share common validator instance
        	 Iterator<String> validatorItr = stageValidatorMap.keySet().iterator();
        	 while(validatorItr.hasNext()) {
        		 String stageName = validatorItr.next();
        		 CMBaseValidator validatorInstance = stageValidatorMap.get(stageName);
        		 validatorInstance.doFieldsValidation(diff, apiRequest, currentBeanObj);
        	 }
        	
	        // Drop picklist UDFs with empty values from the diff
	        diffSet =   diff.keySet().stream()
	         .filter( s-> s.startsWith("udf_pick"))                	 
	         .collect(Collectors.toSet());
	        if(!diffSet.isEmpty())
	        {
	        	// The keys are collected into a separate set first, so entries are removed from
	        	// the diff map only after the key stream is finished.
	        	validateAndRemoveUDfPickFromDiff(diff,diffSet);
	        }
    	}
        
        // Replace empty picklist UDF values in the current bean with null
    	  JSONObject udfFieldsObj = null;
        // A null bean, or a bean whose udf_fields is absent or null, skips the clean-up.
        if(currentBeanObj != null && !currentBeanObj.isNull("udf_fields") ) {
        	udfFieldsObj = currentBeanObj.getJSONObject("udf_fields");
        }
        if(udfFieldsObj != null) {
    	//modifying the object
        diffSet =   udfFieldsObj.keySet().stream()
        .filter( s-> s.startsWith("udf_pick"))                	 
        .collect(Collectors.toSet());
        if(!diffSet.isEmpty())
        {
        	modifyUDfPickFromCurrentBean(udfFieldsObj,diffSet);
        }
        }
        return super.doFieldValidation(diff, apiRequest,currentBeanObj);
    }
    
    /**
     * Replaces each listed key whose value equals the empty string with JSONObject.NULL in place;
     * for example {"udf_pick_1":"", "udf_pick_2":"A"} becomes {"udf_pick_1":null,
     * "udf_pick_2":"A"}.
     */
    private void modifyUDfPickFromCurrentBean(JSONObject diff, Set diffSet) throws Exception {
    	for(Object field: diffSet) {
    		String pickField = (String)field;
    		if(diff.get(pickField).equals("")) {
    			diff.put(pickField, JSONObject.NULL);
    		}
    	}
    }
    
    /**
     * Removes from the caller's diff each listed key whose new value equals the empty string; keys
     * with any other new value stay.
     */
    private void validateAndRemoveUDfPickFromDiff(Map<String, FieldDiff> iteratorObj,Set diffSet) throws Exception{
    	for(Object field: diffSet) {
    		if(iteratorObj.get(field).getNewValue().equals("")){
    			iteratorObj.remove(field);
    		}
    	}
    } 
    
    /**
     * Collects the field names the caller supplied and throws when any of them are outside the
     * template. Change updates use the diff keys, change adds use every bean key, and "images" is
     * ignored. Role and downtime sub-entities count as the single field "roles" or "downtimes",
     * and udf_fields is expanded into its individual UDF keys.
     */
    private void validateFields(Map<String, FieldDiff> iteratorObj, EntityBeanObject currentBeanObj, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        Set fieldsList = (Set)templateProperties.get("FIELDS");
        Set rolesList = (Set)templateProperties.get("ROLES");
        String entityName = apiRequest.entity.getName();
        Set userFields = new HashSet();
        if(entityName.equals("change")){
        	if(apiRequest.operation.equals(EntityOperation.UPDATE)){
        		userFields.addAll(iteratorObj.keySet());
        	}
        	else{
        		userFields.addAll(currentBeanObj.keySet()); 
        	}
        	userFields.remove("images");
        }else if(entityName.equals("change_to_change_role")){
            userFields.add("roles");
        }else if(entityName.equals("downtime")){
            userFields.add("downtimes");
        }
        if(userFields.contains("udf_fields")){
        	JSONObject udfValue = currentBeanObj.optJSONObject("udf_fields");
        	userFields.remove("udf_fields");
        	if(udfValue != null){
        		userFields.addAll(udfValue.keySet());
        	}
        }
        
        // On a change add with workflow-driven stages, a field from a non-common stage that does
        // not take part in the workflow is rejected with 4002, naming the first such field in
        // stage order.
        if(entityName.equals("change") && apiRequest.operation.equals(EntityOperation.ADD) && !userFields.isEmpty() && ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBeanObj) ) {
        	// Reject fields of stages that do not take part in the workflow
        	 HashMap stageMap = (HashMap)templateProperties.get("STAGE_DEFINITION");
        	 HashMap stageWiseList = (HashMap)templateProperties.get("STAGE_WISE_FIELDS");
        	 for(Object key: stageMap.keySet()) {
        		 String stageName = (String) key;
        		 if(!stageName.equals("common")) {
        			 ArrayList stageF = (ArrayList)stageWiseList.get(stageName);
        			 // Copied so that the removeAll below leaves the template's own list
        			 // unchanged; the two Release schedule fields are exempt from this stage
        			 // check.
        			 ArrayList stageFields = new ArrayList(stageF);
        			 if(stageName.equals("Release")) {
        				  stageFields.removeAll(Arrays.asList("release_scheduled_start","release_scheduled_end"));
        			 }
        			 if(!Collections.disjoint(stageFields, userFields) && !ChangeWorkflowUtil.getInstance().isStageParticipating(null, stageName, currentBeanObj)) {
        				 String errorField = null;
        				 for(Object element: stageFields) {
        					 if(userFields.contains(element)){
        						 errorField = (String)element;
        						 break;
        					 }
        				 }
        				 throw new SDPAPIException(SDPAPIUtil.getI18NString("change.invalid.field.msg"), 4002,errorField );
        			 }
        		 }
        	 }
        	 
         }
        // A field missing from FIELDS is still accepted when its change field group name is in
        // FIELDS; for example, with FIELDS {subject, grp}, a supplied field x whose group is grp
        // is dropped from the leftovers and raises no error.
        if(!fieldsList.containsAll(userFields)){
           userFields.removeAll(fieldsList);
           Iterator remanin = userFields.iterator();
           Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change")); 
           while(remanin.hasNext() ){
        	   String s = (String)remanin.next();
        	   Field ss_ = EntityFields.getFieldByName(Entity.getByName("change"), s);
        
        	   if(ss_ != null ){
        		   String groupName = ss_.getGroup();
        		   ArrayList grList = groupFields.get(groupName);
        			if(grList != null && grList.contains(ss_) && fieldsList.contains(groupName) ){
        				 userFields.remove(s);
        			 }
        	   }
           }
           // "account" is always accepted under an MSP license, and "site" is accepted whenever
           // sites are disabled.
           if(ServiceDeskUtil.isMSPLicense()){
        	   userFields.remove("account");
           }
           if(!ServiceDeskUtil.getInstance().isSiteEnabled()){
        	   userFields.remove("site");
           }
           // Any leftover names are listed in the 4011 message.
           if(userFields.size()>0){
        	   throw new SDPAPIException(4011, "Fields not in template" +  userFields);
           }
        }
    }
    
    /**
     * Requires a role with an id (4012 otherwise) and a non-empty internal name from the role
     * lookup (4001 otherwise). It then rejects, with 4001, any of the four listed internal names,
     * matched without regard to case, using the role's display name in the message when it has
     * one.
     */
    private void validateRoleIsNotCritical(EntityBeanObject currentBean) throws Exception {
        if (currentBean == null || currentBean.isNull("role") || currentBean.getEntityBeanObject("role").getId() == null) {
            throw new SDPAPIException(4012, "role");
        }
        Long roleID = currentBean.getEntityBeanObject("role").getId();
        JSONObject roleJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("change_role"), roleID);
        // A failed lookup gives an empty name and so the 4001 error.
        String internalName = roleJSON == null ? "" : roleJSON.optString("internal_name");
        if (internalName.isEmpty()) {
            throw new SDPAPIException(4001, "role");
        }
        String[] criticalRoleInternalNames = new String[] {
            "ChangeManager",
            "ChangeOwner",
            "ChangeRequester",
            "CAB"
        };
        for (String criticalRoleInternalName : criticalRoleInternalNames) {
            if (criticalRoleInternalName.equalsIgnoreCase(internalName)) {
                String roleName = roleJSON.optString("name", internalName);
                throw new SDPAPIException(
                    roleName + " is a system-managed role and cannot be assigned through this operation.",
                    4001,
                    "role",
                    true
                );
            }
        }
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        CMCommonValidator.getInstance().preProcessBeanForRefEntityID(oldBean, newBean, apiRequest);
        // With "COPY_CHANGE" set, assets are taken off the new bean before the base reference
        // filling and put back afterwards, so the base call never sees them.
        Object assets = apiRequest.getTransientValue("COPY_CHANGE") != null ? newBean.remove("assets") : null;
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        if (assets != null) {
            newBean.put("assets", assets);
        }
        // System-managed roles cannot be added through the change role API
        if ("change_to_change_role".equals(apiRequest.entity.getName()) && EntityOperation.ADD.equals(apiRequest.operation)) {
            validateRoleIsNotCritical(newBean);
        }
        }

    @Override
    public void fillUdfDefaultValues(EntityBeanObject bean) {
        // Don't add any default values of UDFs during Change add
    }

    /**
     * Sets the site on the change bean if site is not already present.
     * The site is taken from the template first, then falls back to the default site.
     * 
     * @param apiRequest the API request
     * @param currentBean the current change being created
     * @throws Exception if there's an error setting the site
     */
    private void setSiteIfNotPresent(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // Only adds get a default site; updates keep whatever site they have.
        if (!apiRequest.operation.equals(EntityOperation.ADD)) {
            return;
        }
        
        // Check if site is already present
        if (currentBean.has("site") && !currentBean.isNull("site")) {
            return;
        }

        Long siteId = getSiteId(apiRequest);

        // Add site to change bean
        EntityBeanObject siteObj = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
        // The site bean carries only the id.
        siteObj.put("id", siteId);
        currentBean.put("site", siteObj);
        LOGGER.log(Level.INFO, "Site set to: {0}", siteId);
    }
    
    /**
     * Retrieves the site ID from the change template.
     * 
     * @param apiRequest the API request
     * @return the template's site ID, or the default site ID if the template has none
     */
    private Long getSiteId(APIRequest apiRequest) throws Exception {
        // Try to get site from template
        try {
            // Any exception while reading the template is logged as a warning and leads to the
            // default site.
            JSONObject templateJSON = ChangeTemplateODAPIUtil.getInstance().getTemplateJson(null, apiRequest);
            if (templateJSON != null) {
                JSONObject changeTemplateObj = templateJSON.optJSONObject("change_template");
                if (changeTemplateObj != null) {
                    JSONObject changeObj = changeTemplateObj.optJSONObject("change");
                    if (changeObj != null) {
                        JSONObject templateSite = changeObj.optJSONObject("site");
                        // The template's site is used only when its id is present and not null;
                        // otherwise the default site id is returned.
                        if (templateSite != null && !templateSite.isNull("id")) {
                            Long siteId = templateSite.optLong("id");
                            LOGGER.log(Level.FINE, "Found site in template: {0}", siteId);
                            return siteId;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error getting site from template, using base site: {0}", ex.getMessage());
        }
        
        // Fall back to default site ID
        return ServiceDeskUtil.getInstance().getDefaultSiteId();
    }
 }
