/*
 * Validates the roles given on a change or on a single change-to-role sub-entity, as a lazily
 * created singleton subclass of CMBaseValidator. validateUserGivenData calls validateRoles, which
 * picks the roles array. validateandAddValuesForRoles checks each role's kind and assignee and
 * then calls validateUserForUserType with setTransValue true, so add requests also narrow the
 * allowed sites and queues. preProcessBeanForRefEntityID separately fills a group's site from the
 * parent change.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonValidator extends CMBaseValidator{
    
    private static CMCommonValidator cmCommonValidator = null;
    
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static Logger logger = Logger.getLogger(CMCommonValidator.class.getName());

    static{
        try {
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error getting instance of utils"+ex.getMessage());
        }
    }
    
    private CMCommonValidator(){
        
    }
    /**
     * Created on the first call and reused after that.
     */
    public static CMCommonValidator getInstance(){
        if(cmCommonValidator == null){
            cmCommonValidator = new CMCommonValidator();
        }
        return cmCommonValidator;
    }
    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff,EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
        logger.log(Level.INFO, "Validating Roles.");
        validateRoles(diff, currentBean);
        return true;
    }
    
    /**
     * For a change, the roles default to an empty array. An update returns early unless roles,
     * site or group changed, since the site and group bound which assignees are valid. A
     * change_to_change_role bean is itself the single role entry, and other entity names leave the
     * array null so the loop is skipped.
     */
    private void validateRoles(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception{
       
        JSONArray userGivenRoles = null;
        
        if(bean.getEntityOrRelationName().equals("change")){
            userGivenRoles = bean.optJSONArray("roles")!=null?bean.optJSONArray("roles"):new JSONArray();
            if(APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && !diff.containsKey("roles") && !diff.containsKey("site") && !diff.containsKey("group")){
                return;
            }
        }
        else if(bean.getEntityOrRelationName().equals("change_to_change_role")){
            userGivenRoles = new JSONArray().put(bean);
        }
       validateandAddValuesForRoles(userGivenRoles,bean);
    }
    
    private void validateandAddValuesForRoles(JSONArray userGivenRoles,EntityBeanObject bean) throws Exception{
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The site and group come from the change itself or, for a sub-entity, from the parent
        // change. A missing site or group gives null, and one without an id gives 0.
        JSONObject changeBean = bean.getEntityOrRelationName().equals("change")?bean:ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest);
        Long siteID = changeBean.optJSONObject("site")!=null?(changeBean.optJSONObject("site")).optLong("id"):null;
        Long groupID = changeBean.optJSONObject("group")!=null?(changeBean.optJSONObject("group")).optLong("id"):null;
        // Caches role definitions by role ID string, so each distinct role is fetched once per
        // call.
        JSONObject availableRoles = new JSONObject();
        for(int k=0;userGivenRoles !=null && k<userGivenRoles.length();k++){
            JSONObject singleRole = userGivenRoles.getJSONObject(k);
            JSONObject role = singleRole.getJSONObject("role");
            Long roleID = role.getLong("id");
            JSONObject roleBehavior = new JSONObject();
            if(!availableRoles.has(roleID.toString())){
                roleBehavior = chgAdminOD.getChangeRolesThroAPI(roleID);
                availableRoles.put(roleID.toString(), roleBehavior);
            }
            else{
                roleBehavior = availableRoles.getJSONObject(roleID.toString());
            }
            
            JSONObject user = !singleRole.isNull("user")?singleRole.getJSONObject("user"):null;//isNull also covers an explicit JSON null
            JSONObject group = !singleRole.isNull("group")?singleRole.getJSONObject("group"):null;//isNull also covers an explicit JSON null
            
            
            
            // Built-in roles ChangeRequester, cab, ChangeOwner and ChangeManager and any inactive
            // role are rejected as INVALID_FIELD. An SDSharedRole with no user or group passes
            // only with label_id ALL_TECH_ID, which also skips the user-type check. With a user or
            // group it must have no label_id.
            String internalName =roleBehavior.optJSONObject("change_role").optString("internal_name");
            if(internalName.equals("ChangeRequester") || internalName.equals("cab") || internalName.equals("ChangeOwner") || internalName.equals("ChangeManager") || roleBehavior.optBoolean("inactive")){
                throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD.getCode(), "role");
            }
            else if(internalName.equalsIgnoreCase("SDSharedRole")){
                if(user==null && group==null){
                    if(UserAdminUtil.ALL_TECH_ID.equals(singleRole.optLong("label_id"))){
                        continue;
                    }
                    throw new SDPAPIException(4001, "roles");//no i18n

                }
                if(!singleRole.isNull("label_id")){
                   throw new SDPAPIException(4001, "roles");
                } 
            }
            else if(user==null && group==null || !singleRole.isNull("label_id")){
               throw new SDPAPIException(4001, "roles");//no i18n
            }
            
            String userType = roleBehavior.optJSONObject("change_role").getString("user_type");
            // SUPGRP roles need a group and no user, and other types need a user and no group. For
            // example, a SUPGRP role with a user throws 4001. An accepted group then stands in as
            // the assignee to validate.
            if((userType.equals("SUPGRP") && user!=null) || (!userType.equals("SUPGRP") && group!=null)){
                throw new SDPAPIException(4001, "roles"); //No I18N
            }
            else if(group!=null){
                user=group;
            }
            
            CMBaseValidator.validateUserForUserType(userType, user,roleBehavior.optJSONObject("change_role").getString("name"), siteID, groupID, true);
        }
        
       
    }
    
    public void preProcessBeanForRefEntityID(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)throws Exception{

	// For a change_to_change_role whose group has no site, the group input gets the parent
	// change's site object; putOpt adds nothing when the parent has no site.
	if("change_to_change_role".equals(apiRequest.entity.getName()) && !newBean.isNull("group")){
            JSONObject groupInputJSON=newBean.getJSONObject("group");
            if(newBean.isNull("site")){
                JSONObject parentJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest());
                groupInputJSON.putOpt("site", parentJSON.optJSONObject("site"));
            }
        }	
    }

}
