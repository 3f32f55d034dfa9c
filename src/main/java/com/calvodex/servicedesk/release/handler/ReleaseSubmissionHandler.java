/*
 * Implements the assign and pickup operations on releases and the release's field rules. Assign
 * and pickup change the release engineer entry in each target release's role list, then send all
 * the releases in one bulk update. The other methods narrow the site choices to the caller's site
 * access and lock asset and configuration item fields for users without the matching roles. They
 * also add fields to the non-editable list used when a release is edited. getInstance hands out
 * one shared instance, and its constructor sets the static releaseUtil that these methods use.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseSubmissionHandler extends ReleaseBaseHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseSubmissionHandler.class.getName());
	
	private static ReleaseSubmissionHandler submissionHandler=null;
	/**
	 * Set by the constructor, so it is non-null only after the first getInstance call; the
	 * convenience operation and the edit-time field rules both depend on it.
	 */
	private static ReleaseUtil releaseUtil = null;
	
	ReleaseSubmissionHandler()
	{
		releaseUtil = ReleaseUtil.getInstance();
	}
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards; creating it
	 * also fills releaseUtil.
	 */
	public static ReleaseSubmissionHandler getInstance()  throws Exception
	{
		if(submissionHandler == null)
		{
			submissionHandler = new ReleaseSubmissionHandler();
		}
		return submissionHandler;
	}
	/**
	 * Only "assign" and "pickup" are handled, and any other operation name returns null. For each
	 * target id it loads the release's current roles, puts the new release engineer in them
	 * through replaceREinRoleArray, and collects {id, roles} objects that are sent as one bulk
	 * update.
	 */
	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception 
	{
		APIResult apiResult=null;
		if("assign".equals(convenienceOperatiton) || "pickup".equals(convenienceOperatiton))
		{
			boolean isPickUp = "pickup".equals(convenienceOperatiton);
			JSONObject user_input_data= EntityBeanObject.getNewBeanObject(Entity.getByName("release"));
			JSONArray techarray = new JSONArray();
			// In pickup, roleObj and userobj are created once and reused on every pass, so every
			// release's new engineer entry holds these same objects.
			JSONObject roleObj = new JSONObject();
			JSONObject userobj = new JSONObject(); 
			// A single entity id takes precedence over the id list; for example, entity id 5 gives
			// ids [5] even when an id list is also present.
			Long[] ids = (apiRequest.inputData.getEntityId() != null) ? new Long[] {apiRequest.inputData.getEntityId()} : apiRequest.inputData.getEntityIDs();
			Long releaseId = null;
			for(int i = 0; i<ids.length; i++)
			{
				JSONObject inputData = new JSONObject();
				releaseId = ids[i];
				JSONArray roleArray = releaseUtil.getAllRolesOfARelease(releaseId);
				// Pickup makes the calling user the release engineer of every target release.
				if(isPickUp)
				{
					roleObj.put("internal_name", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
					userobj.put("id", apiRequest.userId.toString());
					replaceREinRoleArray(roleArray, new JSONObject().put("role",roleObj).put("user",userobj));
					inputData.put("roles",roleArray);
				}
				else
				{
					// Assign takes the engineer from the request's release object; if that key is
					// absent, the release is sent with only its id and its roles are left as they
					// are.
					user_input_data = apiRequest.inputData.getInputJSON().getJSONObject("release");
					if(user_input_data.has(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()))
					{
						roleObj.put("internal_name", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
						userobj = user_input_data.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
						EntityBeanObject tempUserObj = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
						tempUserObj.merge(userobj);
						// A null engineer in the input skips the id lookup, and the put then
						// leaves the wrapper without a user key, so replaceREinRoleArray removes
						// the existing engineer entry.
						if(userobj != null)
						{
							// Checks the given user against the allowed values of the release
							// engineer field and writes the resolved id over any id that was sent.
							Long userId = APIFrameworkUtil.checkAllowedValueAndGetId(apiRequest.entity, EntityFields.getFieldByName(apiRequest.entity, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()), apiRequest.entityId, tempUserObj, null);
							userobj.put("id", userId.toString());
						}
						replaceREinRoleArray(roleArray, new JSONObject().put("role",roleObj).put("user",userobj));
						inputData.put("roles",roleArray);
					}
				}
				// The id is added on every path, so each release in the batch is addressed even
				// when its roles are unchanged.
				inputData.put("id", releaseId.toString());
				techarray.put(inputData);
			}

	      
			HashMap transientMap=new HashMap();
			// Passed as a transient value so that the roles-only update is not held to
			// mandatory-field validation.
			transientMap.put("skip_mandatory_validation",Boolean.TRUE);  
			APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("release", null, techarray, apiRequest.userId, false, false, true, false, transientMap, false, Boolean.FALSE);
			apiResult=apiRed.result;
		}
		return apiResult;
	}
	
    /**
     * Only the site field is narrowed; for any other field baseCrit comes back unchanged.
     * Technicians without a site restriction see all sites.
     */
    @Override
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        String entityField=referringField.getName();
        if("site".equals(entityField))
        {
        	if(!HdServiceDeskUtil.getInstance().isTechnician())
        	{
        		Long userSiteID=HdServiceDeskUtil.getInstance().getRequesterSite(apiRequest.userId);
        		Criteria criteria = null;
        		// A requester whose site lookup returns -1 gets a criteria comparing SITEID with
        		// null instead of with a site id.
        		if(userSiteID != -1)
        		{
        			criteria =new Criteria(Column.getColumn("SiteDefinition", "SITEID"), userSiteID,QueryConstants.EQUAL);
        		}
        		else
        		{
        			criteria =new Criteria (Column.getColumn("SiteDefinition", "SITEID"),null,QueryConstants.EQUAL);
        		}
        		baseCrit = baseCrit.and(criteria);
        	}
        	else if(HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction())//site-restricted technicians only see the sites mapped to them
        	{
        		// The left join to UserSiteMapping lets the following criteria keep only sites
        		// mapped to this user.
        		joins.add(new Join("SiteDefinition","UserSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.LEFT_JOIN));
        		Criteria criteria=new Criteria(Column.getColumn("UserSiteMapping","USERID"), apiRequest.userId, QueryConstants.EQUAL);
        		baseCrit = baseCrit.and(criteria);
        	}
        	LOGGER.log(Level.FINE, "Release Site Criteria : {0}", baseCrit);
        }
		return baseCrit;
    }
    
    /**
     * Acts only when the user lacks the EnableCMDB role: configuration_items then becomes
     * non-editable, and assets does too unless the user has ViewInventoryWS. Fields missing from
     * metainfoFields are skipped.
     */
    @Override
    public void setNonEditableForFields(JSONObject metainfoFields, APIRequest apiRequest) throws Exception 
	{
    	String[] role_fields = null;
    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
    	{
    		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
    		{
    			role_fields = new String[]{"configuration_items"};
    		}
    		else
    		{
    			role_fields = new String[]{"assets", "configuration_items"};
    		}
    		for(String field :role_fields)
    		{
    			if (metainfoFields.has(field)) 
        		{
    				JSONObject data=metainfoFields.getJSONObject(field);
    				data.put("editable", false);
    				metainfoFields.put(field, data);
        		}
    		}
    	}
	}
    
    /**
     * Applies only to the edit operation with a non-null bean; the given array is appended to and
     * returned. If any check throws, stage and status are both added, so an error leaves them
     * locked.
     */
    @Override
    public JSONArray getStageWiseNonEditableFields(Long eid, EntityBeanObject releaseBean, String oper, JSONArray nonEditableFields) {       
        if (oper.equals("edit")) {
            if (releaseBean != null) {
                try {
                    Long userID = APIContext.getLoggedInUserId();
                    // After the submission stage is crossed, users who can edit that stage lose
                    // workflow and template.
                    if (releaseUtil.isStageCrossed(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
                        if (ReleaseAuthUtil.getInstance().canEditStage(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), userID)) {
                            nonEditableFields.put("workflow").put("template");
                        }
                    }
                    // Only a release manager of this release may change its stage.
                    if(!releaseUtil.isRM(releaseBean, userID)){
                    	nonEditableFields.put("stage");
                    }
                    // Status stays editable for anyone who can approve or edit the release's
                    // current stage, which is read from the stage on the bean.
                    if(!ReleaseAuthUtil.getInstance().canApprove(releaseBean, userID, releaseBean.getEntityBeanObject("stage").getId()) &&
                            !ReleaseAuthUtil.getInstance().canEditStage(releaseBean, releaseBean.getEntityBeanObject("stage").getId(), userID)){
                    	nonEditableFields.put("status");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    nonEditableFields.put("stage").put("status");
                }
            }
        }
        return nonEditableFields;
    }
    
    /**
     * Looks for the first role entry named as release engineer. It removes that entry when the new
     * user is missing or null, swaps it when the user id differs and leaves it when the id
     * matches. With no such entry the new entry is appended; for example, roles [approver] with
     * user 7 become [approver, engineer 7].
     */
    private void replaceREinRoleArray(JSONArray roleArray, JSONObject roleUserJSON)
    {
    	for(int k = 0; k<roleArray.length(); k++)
		{
			JSONObject roleJson = roleArray.getJSONObject(k);
			if(roleJson.getJSONObject("role").optString("internal_name").equals(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()))
			{
				if(roleUserJSON.isNull("user"))
				{
					roleArray.remove(k);
					return;
				}
				else if(!roleJson.getJSONObject("user").optString("id").equals(roleUserJSON.getJSONObject("user").optString("id")))
				{
					// The replacement goes to the end of the array, so the engineer's position in
					// the role list changes.
					roleArray.remove(k);
					roleArray.put(roleUserJSON);
					return;
				}
				return;
			}
		}
    	if(roleArray != null)roleArray.put(roleUserJSON);
    }
}
