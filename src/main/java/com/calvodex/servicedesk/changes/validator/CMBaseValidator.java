/*
 * Base class for change-module validators: subclasses implement validateUserGivenData, and this
 * class supplies shared checks for closure rules on status actions, role assignees per user type,
 * template-mandatory fields and roles, and sub-entity deletion. Shared util singletons are fetched
 * once in a static block. validateUserForUserType can narrow per-request sets of allowed site and
 * queue IDs, kept as the "ALLOWED_SG_VALUES" transient value of the current API request, so later
 * calls within the same add request intersect further. validateSubEntityDeletion drops the deleted
 * item and then re-runs checkTemplateMandatory on what remains.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CMBaseValidator {


    private static final Logger LOGGER = Logger.getLogger(CMBaseValidator.class.getName());
    


    
    /**
     * Shared by all subclasses and set in the static block below; if one getInstance call throws,
     * it and the ones after it stay null.
     */
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private static ChangeAdminODAPIUtil chgAdminUtil;
    private static HdUserAdminUtil hdUsrAdminUtil;
    private static ServiceDeskUtil sdUtil;
    
    static{
        try {
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
            chgAdminUtil = ChangeAdminODAPIUtil.getInstance();
            hdUsrAdminUtil = HdUserAdminUtil.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
        } catch (Exception ex) {
            // Only the message is logged, so the class still loads with the remaining fields null.
            LOGGER.log(Level.SEVERE, "Error getting instance of utils"+ex.getMessage());
        }
    }
    /**
     * Subclass hook for checking the request input against the current bean.
     */
    public abstract boolean validateUserGivenData(Map<String, FieldDiff> diff,EntityBeanObject currentBean,APIRequest apiRequest)throws Exception;
    /**
     * Default does nothing; subclasses may override it.
     */
    public void doFieldsValidation(Map<String, FieldDiff> diff,APIRequest apiRequest,EntityBeanObject currentBean)throws Exception{
        

    }
    /**
     * Rebuilds the bean as a "change" entity bean, then runs the closure-mandatory rules when the
     * workflow reports a next-stage status or the change already sits at stage Close with status
     * Completed. It always returns true, so a failed rule shows up only as an exception from the
     * called code.
     */
    public Boolean validateForStatusAction(Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws Exception{
        LOGGER.log(Level.INFO, "Checking Closure Mandatory Rules");
        currentBean = EntityBeanObject.getNewBeanObject(Entity.getByName("change"),currentBean);
        JSONObject wfJSON = currentBean.optJSONObject("workflow");
        Long statusOfNextStage=null;
        // The ternary boxes to Long, so wfID is null only when there is no workflow object; a
        // workflow without an id gives 0.
        Long wfID = wfJSON!=null?wfJSON.optLong("id"):null;
        // getJSONObject and getString throw if stage, status or their internal_name are absent.
        JSONObject stageJson = currentBean.getJSONObject("stage"); 
        JSONObject statusJson = currentBean.getJSONObject("status"); 
        String currStatusName = statusJson.getString("internal_name");
        String currStageName = stageJson.getString("internal_name");
        if(wfID!=null){
            statusOfNextStage = WorkflowProcessor.getInstance().closureRuleCheck("change",currentBean.getId() , currentBean);	
        }
        if(statusOfNextStage!=null||("Close".equals(currStageName) && "Completed".equals(currStatusName))){
            // The third argument is true when the current request carries the
            // "invokedFromApprovalAction" transient value.
            ChangeODAPIUtil.getInstance().checkForClosureMandatoryRules(currentBean, statusOfNextStage,APIContext.getAPIRequest().getTransientValue("invokedFromApprovalAction")!=null);	
        }
        return true;
    }
    
    /**
     * "ALL" accepts anyone. TECH validates a technician within the site, COTECH also within the
     * group, and SUPGRP resolves a support group and writes its ID into user when it has none. Any
     * other type leaves techCheck null, so an unknown type such as "REQ" throws 4001 with the role
     * name.
     */
    public static void validateUserForUserType(String userType, JSONObject user, String roleName, Long siteID, Long groupID, boolean setTransValue) throws Exception {        
        Long techCheck =null;
        if("ALL".equalsIgnoreCase(userType)){
            return;
        }
        if("TECH".equalsIgnoreCase(userType)){
            techCheck = hdUsrAdminUtil.validateAndGetTechIdForAPI(user, siteID, null,null);
        }
        else if("COTECH".equalsIgnoreCase(userType)){
            techCheck = hdUsrAdminUtil.validateAndGetTechIdForAPI(user, siteID, groupID,null);
        }
        else if("SUPGRP".equalsIgnoreCase(userType)){
            techCheck = QueueUtil.getInstance().validateAndGetGroupIdForAPI(user, siteID, null);
            if(!user.has("id")){
                user.put("id", techCheck);
            }
        }
        if(techCheck == null){
            throw new SDPAPIException(4001, roleName);              
        }
        // Only callers passing true narrow the request's allowed site and queue sets.
        if(setTransValue){
            setAllowedSGAsTrans(userType, techCheck);
        }
    }
    /**
     * Acts only on ADD requests. The first call seeds the site set with every site ID plus 0 and
     * the queue set with every queue ID. Each call then keeps only the sites returned for this ID
     * under "Change", and COTECH also keeps only its queues. Example: sites {0,1,2,3}, first user
     * has {2,3} giving {2,3}, next user has {3} giving {3}.
     */
    private static void setAllowedSGAsTrans(String userType,Long techCheck) throws Exception{
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(!apiRequest.operation.equals(EntityOperation.ADD)){
            return;
        }
        Object[] sgArray = (Object[]) apiRequest.getTransientValue("ALLOWED_SG_VALUES");
        
        Set<Long> siteSet ;
        Set<Long> queueSet;
        if(sgArray==null){
            siteSet = new HashSet<>(sdUtil.getAllSite().keySet());
	    queueSet = new HashSet<>(QueueUtil.getInstance().getAllQueues().keySet());
            siteSet.add(0L); // To check ALL tech
            sgArray = new Object[]{siteSet,queueSet};
            apiRequest.setTransientValue("ALLOWED_SG_VALUES", sgArray);
        }
        else{
            // Unchecked casts that rely on the {siteSet, queueSet} layout built in the branch
            // above.
            siteSet = (Set<Long>)sgArray[0];
            queueSet = (Set<Long>)sgArray[1];
        }
        siteSet.retainAll(SiteUtil.getInstance().getUserSites(techCheck, "Change").keySet());
        if("COTECH".equalsIgnoreCase(userType)){
            queueSet.retainAll(Arrays.asList(hdUsrAdminUtil.getUserQueueIDs(techCheck)));
           
        }
    }
      
    /**
     * Reads the MANDATORY_FIELDS and MANDATORY_ROLES sets from templateProperties. For a change it
     * collects missing fields, then checks the roles, describes every mandatory role still unmet,
     * and throws 4012 naming all missing fields and roles at once.
     */
    public void checkTemplateMandatory(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest	apiRequest, HashMap templateProperties,JSONObject subEntityData) throws SDPAPIException {
	Set mandatoryFieldsList =(Set) templateProperties.get("MANDATORY_FIELDS");	
        Set mandatoryRolesList=(Set) templateProperties.get("MANDATORY_ROLES");
        // Works on a copy because satisfied roles are removed below, which leaves the template's
        // own set untouched.
        Set<String> mandatoryRolesCopy = new HashSet<>(mandatoryRolesList);
        Set userFields = null;
        String entityName = apiRequest.entity.getName();
        ArrayList<String> errorFields = new ArrayList<>();
        if(entityName.equals("change")){
            userFields = new HashSet<>(currentBean.keySet());
            Iterator mandatoryFieldsItr = mandatoryFieldsList.iterator();
            	//On update, a mandatory field is checked only if the template is changed or the field is specified in the input
            	while(mandatoryFieldsItr.hasNext()){
			String fieldName=(String) mandatoryFieldsItr.next();
                        Object value=currentBean.opt(fieldName);
                        // Fields named udf... are read from the nested "udf_fields" object rather
                        // than from the bean's top level.
                        if(fieldName.startsWith("udf")){
                            value = currentBean.optJSONObject("udf_fields")!=null?(currentBean.optJSONObject("udf_fields")).opt(fieldName):null;
                        }
                        // The field is skipped when it has a value, or on update when it is out of
                        // scope. A non-comment field is in scope if the template changed or the
                        // field is in the diff. "comment" is in scope only if it or "status" is in
                        // the diff. Example: an update whose diff holds only "status" with an
                        // empty comment reports "comment" and skips the other fields.
                        if(apiRequest.operation.equals(EntityOperation.UPDATE) &&((!diff.containsKey("template") || fieldName.equals("comment")) && !diff.containsKey(fieldName) && (!fieldName.equals("comment")||!diff.containsKey("status")))||(!(value==null || value==JSONObject.NULL) || !mandatoryFieldsList.contains(fieldName))){
				continue;
			}
			errorFields.add(fieldName);
		}
        }
        
		// The role check runs for change_to_change_role requests, or a change bean holding roles,
		// while mandatory roles remain.
		if((entityName.equals("change_to_change_role") || userFields.contains("roles")) && mandatoryRolesCopy.size()>0){
                    JSONArray roles=entityName.equals("change_to_change_role")?subEntityData.optJSONArray("roles"):currentBean.optJSONArray("roles");
                    for(int k=0;k<roles.length();k++){
                        JSONObject role=roles.getJSONObject(k).getJSONObject("role");
                        Long roleID=role.optLong("id");
                        if(mandatoryRolesCopy.contains(role.opt("id"))){
                            JSONObject user=roles.getJSONObject(k).optJSONObject("user");
                            JSONObject group=roles.getJSONObject(k).optJSONObject("group");	
                            // A mandatory role with neither user nor group passes only as
                            // SDSharedRole with label_id equal to ALL_TECH_ID; otherwise it throws
                            // 4012 at once with that role ID. A role with a user or group counts
                            // as filled.
                            if(user == null || user == JSONObject.NULL){
                                if(group == null || group == JSONObject.NULL){
                                    String internalName=roles.getJSONObject(k).getJSONObject("role").optString("internal_name");
                                    long labelId=roles.getJSONObject(k).optLong("label_id");
                                    if(!("SDSharedRole").equals(internalName) || labelId!=UserAdminUtil.ALL_TECH_ID ){
                                        throw new SDPAPIException(4012, roleID.toString());
                                    }
                                }    
                            } 
                            mandatoryRolesCopy.remove(role.opt("id")); 
                        }
                    }

                }
                // Each unmet role is described as [ID, Name], or only [ID] when the lookup or
                // Long.parseLong fails.
                ArrayList<List<String>> mandatoryRolesNames = new ArrayList<>();				
		if(mandatoryRolesCopy.size()>0){
                    for(String roleId:mandatoryRolesCopy){
                        ArrayList<String> innerArr;
                        try{
                            JSONObject roleJSON = chgAdminUtil.getChangeRolesThroAPI(Long.parseLong(roleId));                    
                            innerArr = new ArrayList(Arrays.asList(new String[]{"ID: "+roleId,"Name: "+roleJSON.getJSONObject("change_role").getString("name")}));
                        }
                        catch(Exception ex){
                            LOGGER.log(Level.INFO, "Error while getting Change Roles");
                            innerArr = new ArrayList(Arrays.asList(new String[]{"ID: "+roleId}));
                        }
                        mandatoryRolesNames.add(innerArr);
                    }
		}                
		if(errorFields.size()>0 || mandatoryRolesNames.size()>0){	
                        // Produces a message such as "Fields: [description], Roles: [[ID: 5, Name:
                        // Reviewer]]".
                        String errorMsg = "Fields: "+errorFields.toString()+", Roles: "+mandatoryRolesNames.toString();
			throw new SDPAPIException(4012,  errorMsg);//NO I18N
		}         
    }
	/**
	 * Removes the first item whose id equals deletedId, wraps the rest under the collection name,
	 * and runs the mandatory check with no diff or bean. The role branch reads the key "roles", so
	 * the collection name must be "roles" for these items to be checked. getLong throws for an
	 * item without an id.
	 */
	public void validateSubEntityDeletion(String subEntityCollectionName,JSONArray subEntityData,Long deletedId,HashMap templateProperties) throws SDPAPIException{
		LOGGER.log(Level.INFO, "Validating sub entity deletion >>> Sub entity name: "+subEntityCollectionName);
		for(int index=0;index<subEntityData.length();index++){
			JSONObject singleJson = subEntityData.getJSONObject(index);
			Long id = singleJson.getLong("id");
			if(id.equals(deletedId)){
				subEntityData.remove(index);//Drop the deleted sub entity before the mandatory check
				break;
			}
		}
                JSONObject subEntityJson = new JSONObject().put(subEntityCollectionName, subEntityData);
                checkTemplateMandatory(null, null, APIContext.getAPIRequest(), templateProperties, subEntityJson);
	}
}
